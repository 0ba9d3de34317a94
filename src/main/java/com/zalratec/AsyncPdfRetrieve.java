/*
 * Downloads a file for an Asset in the background into a temporary ".new" file, reporting
 * percentage progress to the asset and a Handler, then copies it to its final name only if its
 * size matches the expected length. The expected length is the response's content length, or the
 * bytes actually received when the server announces none. Progress and completion messages both
 * carry the asset id under the key "issuePdf"; completion shows as progressDownload reaching 100,
 * which in this class only onPostExecute sets.
 */
package com.zalratec;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solvaza.Asset;
import com.solvaza.GeneralScopeVariable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import util.UtilFunction;

public class AsyncPdfRetrieve extends AsyncTask<String, Integer, File> {

    private String nomeFile = "";
    private Asset asset = null;
    /**
     * Expected size in bytes, used both as the divisor for progress percentages and for the final
     * size check in onPostExecute.
     */
    private long byteLenght = 0;

    private final Handler handler;

    public AsyncPdfRetrieve(Handler handler, Asset asset){
        this.handler = handler;
        this.asset = asset;
    }

    @Override
    protected File doInBackground(String... params) {

        if (asset == null)
            return null;

        // params must hold the URL at index 0 and the final file name at index 1.
        String url = params[0];
        nomeFile = params[1];

        // An existing .new file, left by an earlier run, is deleted and downloaded again; only if it
        // cannot be deleted is it returned, and then byteLenght stays 0.
        File f = new File(GeneralScopeVariable.dirLavoro, nomeFile + ".new");

        if (!f.exists() || f.delete()) {

            if (url.startsWith("https")) {
                UtilFunction.setupSSLContext();
            }

            try {
                URLConnection conex = new URL( url ).openConnection();
                byteLenght = conex.getContentLength();

                // 12000000 serves only as a divisor for progress when no length is announced; e.g.
                // 3000000 bytes received shows 25 percent, and past 12000000 bytes the percent
                // exceeds 100.
                if (byteLenght == -1)
                    byteLenght = 12000000;

                InputStream input = conex.getInputStream();

                FileOutputStream out = new FileOutputStream(f);

                byte[] buffer = new byte[50000];

                int downloadedLength = 0;
                int readLength = 0;

                // isCancelled is checked after each read, so a chunk read just as the task is
                // cancelled is dropped without being written.
                while ( (readLength = input.read(buffer)) > 0 && !isCancelled() ) {
                    out.write(buffer, 0, readLength);
                    downloadedLength = downloadedLength + readLength ;
                    // The percent is truncated, e.g. 1500 of 4000 bytes gives 37.5 and publishes
                    // 37.
                    publishProgress((int) ((float)downloadedLength / (float)byteLenght * 100));
                    if (isCancelled()){
                        break;
                    }
                }

                out.close();
                input.close();
                // With no length announced, the whole stream is the file.
                if (conex.getContentLength() == -1)
                    byteLenght = downloadedLength;

                if (isCancelled()){
                    f.delete();
                    return null;
                }

                return f;
            } catch (IOException e) {
                // a partial download must not be taken for a finished one by the next run
                f.delete();
                return null;
            }
        }
        else{
            return f;
        }
    }

    /**
     * Extracts each entry of zipFile into targetDirectory, rejecting any entry whose canonical
     * path falls outside it, such as a name starting with "../". Returns true and deletes the zip
     * only after all entries are written; any exception returns false, leaving the entries
     * extracted so far and the zip in place.
     */
    private Boolean UnzipPdf(File zipFile, File targetDirectory) {
        try {
            FileInputStream fileInputStream = new FileInputStream(zipFile);

            ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);

            ZipEntry zipEntry = null;

            byte[] buffer = new byte[65536];

            int size = 0;

            String targetPath = targetDirectory.getCanonicalPath() + File.separator;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                File outFile = new File(targetDirectory.getPath() + "/" + zipEntry.getName());
                if (!outFile.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
                }

                FileOutputStream fileoutputstream = new FileOutputStream(outFile);

                BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(
                        fileoutputstream, 65536);

                while ((size = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                    bufferedoutputstream.write(buffer, 0, size);
                }

                bufferedoutputstream.flush();
                bufferedoutputstream.close();
                fileoutputstream.flush();
                fileoutputstream.close();
                zipInputStream.closeEntry();
            }

            zipInputStream.close();
            fileInputStream.close();
            zipFile.delete();
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Values of 100 or more are ignored here, so the asset only reads 100 once onPostExecute
        // has finished the copy.
        if (values[0] < 100) {
            asset.progressDownload = values[0];

            if (handler != null){
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("issuePdf", asset.assetId);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
    }

    @Override
    protected void onPostExecute(File f){

        if (isCancelled()){
            f = null;
        }

        // onPostExecute runs on the main thread, so the copy below happens there.
        File pdfFile = new File(GeneralScopeVariable.dirLavoro , nomeFile);

        // A stream that ended early without an exception fails this check, leaving the .new file
        // for the next run to delete and fetch again; when the .new file could not be deleted,
        // byteLenght is 0 and only an empty file passes.
        if (f != null && f.length() == byteLenght) {
            try {
                FileInputStream is = new FileInputStream(f);

                FileOutputStream os = new FileOutputStream(pdfFile);

                byte[] buffer = new byte[50000];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }

                os.close();
                is.close();
                // The temporary file is removed only after a complete copy; an IOException before
                // this point leaves it in place, with progress unchanged and no completion message
                // sent.
                f.delete();

                asset.progressDownload = 100;

                if (handler != null){
                    Message message = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putInt("issuePdf", asset.assetId);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
            catch (IOException e){}
        }
    }
}
