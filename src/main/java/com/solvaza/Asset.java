/*
 * Describes one downloadable file, image or PDF, by id, type, name and remote url, and starts
 * background tasks that save it under its name in GeneralScopeVariable.dirLavoro. Each fetch
 * method reuses its stored task while that task is RUNNING and otherwise starts a new one, and the
 * cancel methods reach whichever task is stored. getUrlFromApi passes the id and type to a
 * GetDownloadUrlApi task that reports through the Handler.
 */
package com.solvaza;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorbeRix.GetDownloadUrlApi;
import com.zalratec.AsyncImageRetrieve;
import com.zalratec.AsyncPdfRetrieve;

import java.io.File;
import java.io.IOException;

public class Asset {

    public int progressDownload = 0;
    /**
     * getAssetImageFromUrl downloads nothing while this is false; Catalog sets it for issue covers
     * at small resolution, and Issue.setAssetPdf sets it for the PDF.
     */
    public Boolean urlHasCorrectResolution = false; // indica se la url sta gia puntando ad una risorsa alla risoluzione dell'app

    public enum AssetType {adv, publication, issue_cover, issue_pdf, overlay_gallery, overlay_video_image, overlay_video_offline, overlay_link_image}

    public AssetType assetType = AssetType.adv;

    public int assetId = 0;
    public String name = "";
    public String storageType = "";
    public String paidStatus = "";
    public String url = "";
    public String token = "";

    public AsyncPdfRetrieve asyncPdfRetrieve = null;
    public AsyncImageRetrieve asyncImageRetrieve = null;

    public void cancelAsyncPdfRetrieve() {
        if (asyncPdfRetrieve == null) return;
        // cancel(true) may interrupt a running worker; the field still holds the cancelled task.
        asyncPdfRetrieve.cancel(true);
    }

    public void cancelAsyncImageRetrieve() {
        if (asyncImageRetrieve == null) return;
        asyncImageRetrieve.cancel(true);
    }

    public void getUrlFromApi(Context c, Handler handler) {
        GetDownloadUrlApi getDownloadUrlApi = new GetDownloadUrlApi(handler, c);
        // enum toString gives the constant name, e.g. issue_pdf; a new task is created on each
        // call.
        getDownloadUrlApi.execute(String.valueOf(assetId), assetType.toString());
    }

    //scarica una immagini dall'url controllando se ha gia in locale una versione nella cartella di lavoro
    public Boolean getAssetImageFromUrl(Handler handler) {

        // Names resolving outside the working directory, such as ../x, are refused; an existing
        // file posts assetId under key issueImage and returns true without downloading.
        if (!isInsideDir(GeneralScopeVariable.dirLavoro, name)) return false;
        File f = new File(GeneralScopeVariable.dirLavoro, name);
        if (f.exists()) {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("issueImage", assetId);
                msg.setData(b);
                handler.sendMessage(msg);
            }
            return true;
        }

        // Only a url known to match the app resolution is fetched, and PDFs are left to
        // getAssetPdfFromUrl.
        if (url.isEmpty() || !urlHasCorrectResolution) return false;
        if (assetType == AssetType.issue_pdf) return false;

        if (asyncImageRetrieve != null && asyncImageRetrieve.getStatus() == AsyncTask.Status.RUNNING) {
            return true;
        }
        asyncImageRetrieve = new AsyncImageRetrieve(handler, assetId);
        asyncImageRetrieve.execute(url, name);
        return true;
    }

    //avvia il download del pdf se non è gia in corso
    public Boolean getAssetPdfFromUrl(Handler handler) {
        if (url.isEmpty()) return false;
        if (assetType != AssetType.issue_pdf) return false;
        if (!isInsideDir(GeneralScopeVariable.dirLavoro, name)) return false;
        if (asyncPdfRetrieve != null && asyncPdfRetrieve.getStatus() == AsyncTask.Status.RUNNING) {
            return true;
        }
        asyncPdfRetrieve = new AsyncPdfRetrieve(handler, this);
        asyncPdfRetrieve.execute(url, name);
        return true;
    }

    /**
     * Canonical paths resolve .. and links: with base /w, a/b.jpg gives /w/a/b.jpg and passes
     * while ../x fails, and the appended separator stops /w2/x from matching /w.
     */
    private static boolean isInsideDir(File base, String fileName) {
        try {
            File baseDir = base != null ? base : new File("");
            String basePath = baseDir.getCanonicalPath();
            String path = new File(base, fileName).getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
