// Part of the Robolectric host stand-in: Android's ResultReceiver hands each result to the
// Handler it was built with, so the app's receivers run on the main thread. Robolectric's own
// shadow calls onReceiveResult on the sender's thread (an IntentService's worker), where the
// app's views may not be touched. This shadow, empty, replaces it and leaves Android's code in
// place. robolectric.properties names it.
package host;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

@Implements(ResultReceiver.class)
public class HandlerResultReceiver {
}
