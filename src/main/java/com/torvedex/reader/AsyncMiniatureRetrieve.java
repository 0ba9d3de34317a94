package com.torvedex.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Permette di recuperare il thumbnail di una bitmap aschincronamente
 */
public class AsyncMiniatureRetrieve extends AsyncTask<Integer, Void, Bitmap> {

	private MuPDFCore MuCore = null;
	private File dirCache = null;

	private final WeakReference<View> imageViewReference; 		// Riferimento debole: la vista può essere liberata dal garbage collector.

	public AsyncMiniatureRetrieve( View viewImage, MuPDFCore MuCore, File dirCache ) {
		this.imageViewReference = new WeakReference<View>(viewImage);
		this.MuCore = MuCore;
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

		if(!dirCache.exists() || !dirCache.isDirectory())
			dirCache.mkdir();			

		int currentPageNumber = params[0];

		// The key is only the page number, so a cached thumbnail is returned whatever size is
		// asked for. The name is the same as in AsyncAllMiniatureRetrieve, so they share files in
		// the same directory.
		File myFile = new File(dirCache + File.separator + currentPageNumber + ".jpg");			

		if(!myFile.exists()){  			

			// Patch parameters are read only on a cache miss, so a cached load succeeds even if
			// only the page number is passed.
			int width = params[1];
			int height = params[2];
			int xPatch = params[3];
			int yPatch = params[4];
			int wPatch = params[5];
			int hPatch = params[6];

			//serve fare così perchè l'oggetto cookie non si riesce ad istanziare all'esterno
			MuPDFCore.Cookie cookie = MuCore.new Cookie();

			// createBitmap rejects a zero width or height, so an empty patch gives no thumbnail.
			if(wPatch == 0 || hPatch == 0)
				return null;

			Bitmap pixMap = Bitmap.createBitmap(wPatch, hPatch, Bitmap.Config.ARGB_8888);	
			try{
				MuCore.drawPage(pixMap, currentPageNumber, width, height, xPatch, yPatch, wPatch, hPatch, cookie);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				pixMap.compress(Bitmap.CompressFormat.JPEG, 30, out);

				//cache bitmap			
				myFile.createNewFile();
				try (FileOutputStream fos = new FileOutputStream(myFile)) {
					fos.write(out.toByteArray());
				}
			} catch (Exception e) {
				// a partly written thumbnail must not be loaded as cached later
				myFile.delete();
				e.printStackTrace();
				return null;
			}		

			// Returns the full-quality render; later loads from disk show the quality-30 JPEG.
			return pixMap;
		}else{ //se ho trovato cacheata l'immagine la carico da disco

			Bitmap pixMap;
			try (FileInputStream isPng = new FileInputStream(myFile)) {
				// decodeStream returns null for an undecodable file, which then clears the
				// ImageView.
				pixMap = BitmapFactory.decodeStream(isPng);
			} catch (IOException e) {
				return null;
			}			
			return pixMap;
		}
	}

	// Once the image is processed, associates it to the imageView
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap = null;
		}

		// A null bitmap from cancellation or failure is still set, clearing the image. A collected
		// view or a non-ImageView throws here and is swallowed.
		try{
			ImageView imageView = (ImageView)imageViewReference.get();
			imageView.setImageBitmap(bitmap);    
			imageView.invalidate();
		}catch(Exception e){
			// la vista non è più disponibile
		}
	}	
}
