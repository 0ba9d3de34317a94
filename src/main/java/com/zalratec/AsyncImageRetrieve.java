/*
 * Loads a bitmap in the background, decoding a cached file in the working directory when present
 * and otherwise downloading the URL into that file first. The result goes either to a weakly held
 * view or, as a message carrying the asset id, to a Handler, depending on which constructor was
 * used. Cancellation is checked before and during the download, and a download that fails with an
 * exception or is cancelled has its file deleted.
 */
package com.zalratec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.solvaza.GeneralScopeVariable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import util.UtilFunction;

public class AsyncImageRetrieve extends AsyncTask<String, Void, Bitmap> {

    private int assetId = 0;
    private Handler imageHandler = null;
    private WeakReference<View> imageViewReference = null;

    /**
     * Handler mode: onPostExecute sends a message with the asset id under the key "issueImage" and
     * has no view to update.
     */
    public AsyncImageRetrieve(Handler imageHandler, int assetId){
        this.imageHandler = imageHandler;
        this.assetId = assetId;
    }

    /**
     * View mode: the view must be an ImageView, since onPostExecute casts it; the weak reference
     * lets the view be collected if the task outlives it.
     */
    public AsyncImageRetrieve(View ivViewReference){
        imageViewReference = new WeakReference<View>(ivViewReference);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // params must hold the URL at index 0 and the cache file name at index 1; the existence of
        // that file alone decides whether the network is used.
        String url = params[0];
        String nomeFile = params[1];

        File f = new File(GeneralScopeVariable.dirLavoro, nomeFile);

        if (!f.exists()) {

            if (isCancelled()){
                return null;
            }

            if (url.startsWith("https")) {
                UtilFunction.setupSSLContext();
            }

            if (isCancelled()){
                return null;
            }

            try {
                URLConnection conex = new URL( url ).openConnection();
                InputStream input = conex.getInputStream();

                FileOutputStream out = new FileOutputStream(f);

                byte[] buffer = new byte[8196];

                while (true) {
                    int bufferLength = input.read(buffer);
                    // A read returning no bytes or -1 ends the loop as end of stream.
                    if( bufferLength > 0 ){
                        if (isCancelled())
                        {
                            Log.d("Lavoro","cancelled download " + f.getAbsolutePath());
                            break;
                        } else {
                            out.write(buffer, 0, bufferLength);
                        }
                    } else {
                        break;
                    }
                }

                out.close();
                input.close();

                if (isCancelled()){
                    // a partial download must not be taken for a cached image later
                    f.delete();
                    return null;
                }

                // The image is decoded from the file just written, so a response BitmapFactory
                // cannot decode yields null while the file stays cached for later runs.
                return BitmapFactory.decodeFile(GeneralScopeVariable.dirLavoro + "/" + nomeFile);
            } catch (MalformedURLException e) {
                if (f.exists())
                    f.delete();
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                if (f.exists())
                    f.delete();
                e.printStackTrace();
                return null;
            }
        } else
        {
            // Decode errors and read failures on a cached file both lead to a null result; the
            // file itself is not removed.
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in);
            }
            catch (IOException fe){}
        }

        return null;
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        super.onCancelled(bitmap);
        Log.d("Lavoro","Task cancelled");
    }

    @Override
    protected void onPostExecute(Bitmap bitmap){

        // A null bitmap is still passed to the view, which clears its image.
        if (isCancelled()){
            return;
        }

        if (imageViewReference != null){
            ImageView imageView = (ImageView) imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
                imageView.invalidate();
            }
        }

        if (imageHandler != null){
            Message message = imageHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("issueImage",assetId);
            message.setData(bundle);
            imageHandler.sendMessage(message);
        }
    }
}
