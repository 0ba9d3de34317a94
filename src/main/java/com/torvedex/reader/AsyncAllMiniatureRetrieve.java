/*
 * Renders a thumbnail of every PDF page into the issue's miniature folder in the background,
 * marking the issue as downloading while it runs. When it finishes or is cancelled, it sends
 * "indeterminateClose" under the key "risposta" to the given Handler so the caller can close its
 * dialog.
 */
package com.torvedex.reader;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.artifex.mupdfdemo.MuPDFCore;
import com.solvaza.Issue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class AsyncAllMiniatureRetrieve extends AsyncTask<Integer, Integer, Boolean>{

	private MuPDFCore MuCore = null;
	private File dirCache = null;
	private int width = 0;
	private int height = 0;
	private final Issue issue;
	private final Handler myHandler;
	
	public AsyncAllMiniatureRetrieve( MuPDFCore MuCore, int width, int height, Issue issue, Handler myHandler ) {
		this.MuCore = MuCore;
		this.width = width;
		this.height = height;
		this.issue =issue;
		if(this.issue!=null)
			dirCache = this.issue.getDirMiniature();
		this.myHandler=myHandler;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {		
		// A cancelled task closes the dialog in onCancelled.
		if (isCancelled()) {
			return false;
		}		
		
		// Cleared again in onPostExecute, or in onCancelled.
		issue.isDownloading=true;
		
		// mkdir creates only the last folder level, so the parent of the miniature folder must
		// already exist.
		if(!dirCache.exists() || !dirCache.isDirectory())
			dirCache.mkdir();		
	
		for(int k = 0; k < MuCore.countPages(); k++) { 

			File file=new File(dirCache + File.separator + k + ".jpg");
			// A page whose file is already present is skipped, so a later run renders only the
			// pages still missing.
			if(file.exists())
				continue;

			//serve fare così perchè l'oggetto cookie non si riesce ad istanziare all'esterno
			MuPDFCore.Cookie cookie = MuCore.new Cookie();

			try{
				// The whole page is drawn at width by height into a patch of the same size at the
				// origin, then stored as JPEG at quality 30.
				Bitmap pixMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				MuCore.drawPage(pixMap, k, width, height, 0, 0, width, height, cookie);	
				ByteArrayOutputStream out = new ByteArrayOutputStream();  
				pixMap.compress(Bitmap.CompressFormat.JPEG, 30, out);			

				//cache bitmap
				file.createNewFile();
				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(out.toByteArray());
				}

			}catch(Exception e){
				// The first page that fails ends the loop, and the files already written stay on
				// disk.
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The result is ignored: success and failure both clear the flag and send the same
		// message.
		issue.isDownloading=false;
		showMessageOnOutput("indeterminateClose");
	}

	// A cancelled task ends here instead of in onPostExecute.
	@Override
	protected void onCancelled(Boolean result) {
		onPostExecute(result);
	}

	private void showMessageOnOutput(String risposta){
		// Without a handler, no one is notified.
		if(myHandler!=null){
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("risposta",risposta);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}
}
