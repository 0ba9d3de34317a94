package com.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.solvaza.GeneralScopeVariable;

import java.io.File;
import java.io.IOException;

/**
 * Downloads an issue's overlay JSON into the working folder as "<name>.new" and renames it over
 * the name once whole, so that a re-fetch never truncates a file being parsed. Results: 0
 * started, 1 done with the saved file's name under "jsonOverlayFile", 2 failed with the error
 * under EXTRA_TEXT.
 */
public class IntentServiceJsonOverlay extends IntentService {

    public IntentServiceJsonOverlay() {
        super("IntentServiceJsonOverlay");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        String url = intent.getStringExtra("url");
        receiver.send(0, Bundle.EMPTY);
        Bundle b = new Bundle();
        try {
            String name = Uri.parse(url).getLastPathSegment();
            File part = new File(GeneralScopeVariable.dirLavoro, name + ".new");
            IntentServiceFileOverlay.download(url, part);
            if (!part.renameTo(new File(GeneralScopeVariable.dirLavoro, name))) {
                throw new IOException("cannot rename " + part);
            }
            b.putString("jsonOverlayFile", name);
            receiver.send(1, b);
        } catch (IOException | RuntimeException e) {
            b.putString(Intent.EXTRA_TEXT, e.toString());
            receiver.send(2, b);
        }
    }
}
