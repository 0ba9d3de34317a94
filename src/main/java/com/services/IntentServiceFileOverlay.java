/*
 * Handles one intent at a time on IntentService's worker thread. It reports 0, fetches a body from
 * GetDownloadUrlApi using the extras "assetId" and "assetType", turns it into an answer with
 * examineResult, then streams each link to a file with download. Any IOException, JSONException or
 * RuntimeException ends the loop and is reported as 2. Files saved before the failure stay on
 * disk. IntentServiceJsonOverlay reuses download.
 */
package com.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.lorbeRix.GetDownloadUrlApi;
import com.lorbeRix.jsonAnswer.GetDownloadUrlsAnswer;
import com.lorbeRix.jsonAnswer.Link;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import util.UtilFunction;

/**
 * Asks the server for an overlay's download links and saves link i into "dirSave" as
 * "nomeFile"[i]. Results: 0 started, 1 done, 2 failed with the error under EXTRA_TEXT.
 */
public class IntentServiceFileOverlay extends IntentService {

    public IntentServiceFileOverlay() {
        super("IntentServiceFileOverlay");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The caller must supply a ResultReceiver under "receiver". This line and the next run
        // outside the try, so without it no result code is sent.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        receiver.send(0, Bundle.EMPTY);
        Bundle b = new Bundle();
        try {
            String body = new GetDownloadUrlApi(null, this)
                    .callApi(intent.getIntExtra("assetId", 0), intent.getStringExtra("assetType"));
            GetDownloadUrlsAnswer answer = examineResult(body);
            // The error shape is the only one that leaves links null. For example, status "404"
            // and message "not found" become the IOException text "404 not found".
            if (answer.links == null) {
                throw new IOException(answer.status + " " + answer.message);
            }
            String[] nomeFile = intent.getStringArrayExtra("nomeFile");
            File dirSave = new File(intent.getStringExtra("dirSave"));
            // Names and links are paired by index, and the loop stops at the shorter list: 3 names
            // with 2 links save 2 files. A missing "nomeFile" or "dirSave" extra fails with
            // NullPointerException, which is reported as 2.
            for (int i = 0; i < nomeFile.length && i < answer.links.size(); i++) {
                download(answer.links.get(i).url, new File(dirSave, nomeFile[i]));
            }
            receiver.send(1, b);
        } catch (IOException | JSONException | RuntimeException e) {
            b.putString(Intent.EXTRA_TEXT, e.toString());
            receiver.send(2, b);
        }
    }

    // A body with "links" is the 200 answer; any other is the error shape.
    private static GetDownloadUrlsAnswer examineResult(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        if (!json.has("links")) {
            // Status arrives as a string and is parsed. A non-numeric value throws
            // NumberFormatException, and a missing key throws JSONException, so both end as result
            // 2.
            return new GetDownloadUrlsAnswer(Integer.parseInt(json.getString("status")),
                    json.getString("code"), json.getString("message"));
        }
        JSONArray jsonLinks = json.getJSONArray("links");
        ArrayList<Link> links = new ArrayList<>();
        // Each element needs both "url" and "token", or getString throws. An empty array yields an
        // empty list: nothing is downloaded, yet result 1 is still sent.
        for (int i = 0; i < jsonLinks.length(); i++) {
            links.add(new Link(jsonLinks.getJSONObject(i).getString("url"),
                    jsonLinks.getJSONObject(i).getString("token")));
        }
        // Status 200 is set here, not read from the body. Both "code" and "service" must be
        // present.
        return new GetDownloadUrlsAnswer(200, json.getString("code"), json.getString("service"), links);
    }

    /**
     * FileOutputStream creates or truncates the target before any byte arrives, so a failed
     * transfer leaves a partial file. Try-with-resources closes both streams on every path.
     */
    static void download(String url, File file) throws IOException {
        // The prefix test is case-sensitive. Only URLs starting with "https" pass through
        // UtilFunction.setupSSLContext first.
        if (url.startsWith("https")) {
            UtilFunction.setupSSLContext();
        }
        try (InputStream in = new URL(url).openConnection().getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8192-byte chunks until read returns -1, and writes only the bytes actually
            // read in each pass.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
