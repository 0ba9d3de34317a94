package com.torvedex.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Permette di creare le pagine al volo
 */
public class AsyncImageRetrieve extends AsyncTask<Integer, Void, Bitmap> {

	private MuPDFCore MuCore = null;
	private Tipo TipoPagina = Tipo.neutra;
	private float scaleFactor = 1;
	private File dirCache = null;

	private final WeakReference<View> imageViewReference; 		// Riferimento debole: la vista può essere liberata dal garbage collector.

	/**
	 * neutra is cached as PORT; dx and sx both map to the same page LAND file, so they share a
	 * cache entry for the same page number.
	 */
	public static enum Tipo{neutra, dx, sx}
	
	AsyncImageRetrieve(View pdfPage, MuPDFCore MuCore, Tipo TipoPagina, float scaleFactor, File dirCache) {
		this.imageViewReference = new WeakReference<View>(pdfPage);

		this.MuCore = MuCore;
		this.TipoPagina = TipoPagina;
		this.scaleFactor = scaleFactor;
		this.dirCache = dirCache;
	}

	// Actual rendering method, run in the task thread
	@Override
	protected Bitmap doInBackground(Integer... params) {
		// params comes from the execute() call: params[0] is the page number;
		//                                       params[1] is the page width
		//                                       params[2] is the page height
		//                                       params[3] is the patch x
		//                                       params[4] is the patch y
		//                                       params[5] is the patch width
		//                                       params[6] is the patch height

		if (isCancelled()) {
			return null;
		}			

		// mkdir creates only the last level; if the parent is missing, the later write fails and
		// ends in the catch.
		if(!dirCache.exists() || !dirCache.isDirectory())
			dirCache.mkdir();			

		int currentPageNumber = params[0];
		int width = params[1];
		int height = params[2];
		int xPatch = params[3];
		int yPatch = params[4];
		int wPatch = params[5];
		int hPatch = params[6];

		//serve fare così perchè l'oggetto cookie non si riesce ad istanziare all'esterno
		MuPDFCore.Cookie cookie = MuCore.new Cookie();

		// Bitmap.createBitmap rejects zero sizes. This check runs before the cache lookup, so
		// an empty patch gives null even for a cached page, and for a zoomed render.
		if(wPatch == 0 || hPatch == 0)
			return null;

		// Exact float comparison: any scaleFactor other than exactly 1 bypasses the disk cache.
		if(scaleFactor==1){ //gestione bitmap su disco

			File myFile = null;
			// The cache key is only page number and orientation; a cached file is returned
			// whatever width, height or patch is requested.
			if(TipoPagina==AsyncImageRetrieve.Tipo.neutra)
				myFile = new File(dirCache + File.separator + currentPageNumber + "PORT.jpg");
			else
				myFile = new File(dirCache + File.separator + currentPageNumber + "LAND.jpg");


			if(!myFile.exists()){  			

				Bitmap pixMap = Bitmap.createBitmap(wPatch, hPatch, Bitmap.Config.ARGB_8888);
				try{					
					MuCore.drawPage(pixMap, currentPageNumber, width, height, xPatch, yPatch, wPatch, hPatch, cookie);

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					pixMap.compress(Bitmap.CompressFormat.JPEG, 60, out);

					//cache bitmap					
					myFile.createNewFile();
					try (FileOutputStream fos = new FileOutputStream(myFile)) {
						fos.write(out.toByteArray());
					}
				}catch (Exception e){
					// Frees the bitmap's pixel memory at once, since it will never be shown.
					pixMap.recycle();
					e.printStackTrace();
					return null; 
				}

				// The first view gets the full-quality render; later loads from disk show the
				// quality-60 JPEG.
				return pixMap;
			}else{ //se ho trovato cacheata l'immagine la carico da disco

				Bitmap pixMap;
				try (FileInputStream isPng = new FileInputStream(myFile)) {
					// decodeStream returns null for an undecodable file, which onPostExecute then
					// ignores.
					pixMap = BitmapFactory.decodeStream(isPng);
				} catch (IOException e) {
					return null;
				}			
				return pixMap;
			}
		}else{ //NO gestione bitmap su disco: solo con scaleFactor = 1 la pagina viene salvata su disco

			Bitmap pixMap = Bitmap.createBitmap(wPatch, hPatch, Bitmap.Config.ARGB_8888);
			try {					
				MuCore.drawPage(pixMap, currentPageNumber, width, height, xPatch, yPatch, wPatch, hPatch, cookie);
			} catch (Exception e) {
				pixMap.recycle();
				e.printStackTrace();
				return null;
			}
			return pixMap;
		}		
	}

	// Once the image is processed, associates it to the imageView
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task drops its bitmap so a stale page never reaches the view.
		if (isCancelled()) {
			bitmap = null;
		}
		
		if (bitmap != null) {
			// The referenced view must be a ViewPDFPage; any other View type throws
			// ClassCastException here.
			ViewPDFPage pdfPageView = (ViewPDFPage)imageViewReference.get();

			if (pdfPageView == null) {
				return;
			}						
			
			pdfPageView.setInvalid(false);
			pdfPageView.rendering();		// attivo la visualizzazione dell'icona di rendering/
			
			if(TipoPagina==Tipo.neutra){
				pdfPageView.setPdfBitmapPortrait(bitmap);
			}
			else if(TipoPagina==Tipo.dx){			
				pdfPageView.setPdfBitmapLandscapeDX(bitmap);
			}
			else{
				pdfPageView.setPdfBitmapLandscapeSX(bitmap);
			}
			
			if(TipoPagina!=Tipo.sx)
				pdfPageView.invalidate(); // tratto il caso di aspetto landscape in cui mi arriva due volte il onPostExecute()
		}						
	}	
}
