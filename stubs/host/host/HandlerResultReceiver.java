// Part of the Robolectric host stand-in: Android's ResultReceiver hands each result to the
// Handler it was built with, so the app's receivers run on the main thread. Robolectric's own
// shadow calls onReceiveResult on the sender's thread (an IntentService's worker), where the
// app's views may not be touched. This shadow posts the result to the Handler as Android does,
// and drops it when the app that built the receiver is gone (an earlier test's app), as a device
// drops results meant for a process that has died. robolectric.properties names it.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(ResultReceiver.class)
public class HandlerResultReceiver {
    @RealObject
    private ResultReceiver real;
    private final Application app = RuntimeEnvironment.getApplication();

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(real, "mHandler");
        if (handler == null) {
            reflector(Receiver.class, real).send(resultCode, resultData);
            return;
        }
        handler.post(() -> {
            if (RuntimeEnvironment.getApplication() == app) {
                reflector(Receiver.class, real).onReceiveResult(resultCode, resultData);
            }
        });
    }

    @ForType(ResultReceiver.class)
    interface Receiver {
        @Direct
        void send(int resultCode, Bundle resultData);

        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
