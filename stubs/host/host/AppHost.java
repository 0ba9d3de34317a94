// Stand-in for the Android device that hosts the app: under Robolectric it starts the
// publisher's server stand-in (stubs/server) and then the app from its launcher activity, does
// what Android would do while the app works (runs the main looper, runs each service that the
// app starts, which Robolectric only records, in one instance that takes each intent, opens each
// activity it starts, and lets a media player prepare and play any source, a minute long), and
// writes a screenshot of the window.
// `mvn test -Dtest=AppHost` starts the app this way.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import cloud.jalvera.novavision.R;
import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static PublisherServer server;
    private static Application servicesApp;
    private static final Map<Class<?>, ServiceController<Service>> services = new HashMap<>();
    private static int startId;

    /** The server stand-in, started once at the address of the app's settings. */
    public static PublisherServer server() throws Exception {
        if (server == null) {
            Application app = RuntimeEnvironment.getApplication();
            server = new PublisherServer(Uri.parse(app.getString(R.string.server_url)).getPort());
        }
        return server;
    }

    /**
     * Starts the app on a device with its own ANDROID_ID: the launcher activity of the
     * manifest, created, started and resumed.
     */
    public static Activity start() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the activity an intent names, as Android does for startActivity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper and the started services until done holds or the time is up; says
     * whether it held. As on a device, each service has one instance, which takes every intent
     * sent to it (an IntentService handles them one at a time), and an earlier test's services
     * stop with their app.
     */
    @SuppressWarnings("unchecked")
    public static boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesApp != app) {
            for (ServiceController<Service> running : services.values()) running.get().onDestroy();
            services.clear();
            servicesApp = app;
        }
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Class<Service> type = (Class<Service>) Class.forName(service.getComponent().getClassName());
                ServiceController<Service> running = services.get(type);
                if (running == null) {
                    services.put(type, running = Robolectric.buildService(type).create());
                }
                running.withIntent(service).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /**
     * Lets the app's background tasks end and hands their results over, as a device would before
     * its next start: else a result lands in the next test, whose app is not yet set up.
     */
    public static void quiet() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        runUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle(), 30000);
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("host.out", "target"), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The texts of the shown TextViews and Buttons, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Starts the app and shows its home screen once the catalog and its covers are in. */
    @Test
    public void run() throws Exception {
        Activity home = start();
        RecyclerView gallery = home.findViewById(cloud.jalvera.novavision.R.id.galleryIssues);
        ImageView cover = home.findViewById(cloud.jalvera.novavision.R.id.imageViewCopertina);
        runUntil(() -> cover.getDrawable() != null && gallery.getChildCount() > 0, 60000);
        runUntil(() -> false, 3000);
        System.out.println("Home screen: " + screenshot(home, "home").getAbsolutePath());
        System.out.println("On screen: " + texts(home.getWindow().getDecorView()));
    }
}
