/*
 * Forwards results to a JsonReceiver that is attached later through setReceiver. With a Handler
 * given, onReceiveResult runs on that handler's thread.
 */
package com.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands the results of IntentServiceJsonOverlay on to its receiver, on the handler's thread.
 */
public class OverlayJsonResultReceiver extends ResultReceiver {
    private JsonReceiver mReceiver;

    public OverlayJsonResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(JsonReceiver receiver) {
        mReceiver = receiver;
    }

    public interface JsonReceiver {
        void onReceiveJsonResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // While mReceiver is null, results are dropped rather than kept for a receiver set later.
        if (mReceiver != null) {
            mReceiver.onReceiveJsonResult(resultCode, resultData);
        }
    }
}
