/*
 * Forwards results to a FileReceiver that is attached later through setReceiver. With a Handler
 * given, onReceiveResult runs on that handler's thread.
 */
package com.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands the results of IntentServiceFileOverlay on to its receiver, on the handler's thread.
 */
public class OverlayFileResultReceiver extends ResultReceiver {
    private FileReceiver mReceiver;

    public OverlayFileResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(FileReceiver receiver) {
        mReceiver = receiver;
    }

    public interface FileReceiver {
        void onReceiveFileResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // While mReceiver is null, results are dropped rather than kept for a receiver set later.
        if (mReceiver != null) {
            mReceiver.onReceiveFileResult(resultCode, resultData);
        }
    }
}
