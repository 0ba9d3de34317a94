/*
 * Drives each server API task against the host's local test server and checks the Bundle that each
 * task posts to its Handler: the status, the code, the message and the fields that a success
 * carries. Before each test a device with a fresh, unique id is registered, so the server knows
 * the device that the other calls name. The call helper turns each asynchronous task into a
 * blocking step by running the main looper until the handler has received an answer. Each test
 * then changes one input (a wrong API key, an unknown asset or device, answers that are not JSON,
 * or no active network) and checks the status that every task reports.
 */
package com.lorbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solvaza.ConfigEditorial;
import com.solvaza.GeneralScopeVariable;
import com.zalratec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import host.AppHost;

/** What each API call of the publisher's server hands its handler, for each kind of answer. */
@RunWith(RobolectricTestRunner.class)
public class ApiAnswerTest {
    /**
     * The application context that every API task is built with; it is also read for string
     * resources.
     */
    private Application app;

    /**
     * Runs before every test, so each test starts with a device that the server has just
     * registered.
     */
    @Before
    public void registeredDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Obtains the host's test server before any call; the same object is read later for the
        // push tokens it stored.
        AppHost.server();
        // The nanoTime suffix gives every test its own device id, so a registration left over from
        // one test never stands in for another test's device.
        GeneralScopeVariable.deviceId = "api-device-" + System.nanoTime();
        // Registration has to succeed first, because the server refuses calls from a device it
        // does not know, as the 403 case in the error test shows.
        assertEquals(200, call(h -> new RegisterApi(h, app)).getInt("status"));
    }

    /**
     * Builds the task through api with a handler on the main looper, runs it with params, and
     * blocks until the handler has stored an answer. The test fails if no answer arrives within 20
     * seconds.
     */
    private static Bundle call(Function<Handler, AsyncTask<String, String, String>> api, String... params) throws Exception {
        // A one-element array lets the anonymous handler write the answer that this method then
        // reads and returns.
        Bundle[] answer = new Bundle[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Only the message's data Bundle is kept, and the wait below ends as soon as it is
                // set, so no later message is awaited.
                answer[0] = msg.getData();
            }
        };
        api.apply(handler).execute(params);
        // runUntil advances the host until the condition holds or 20000 ms have passed; a false
        // result fails the test here instead of returning null.
        assertTrue(AppHost.runUntil(() -> answer[0] != null, 20000));
        return answer[0];
    }

    /** Every call, in the order the app makes them. */
    private Map<String, Bundle> callAll() throws Exception {
        // A LinkedHashMap keeps insertion order, so the loops go through the calls in app order
        // and each failure names its call by the key.
        Map<String, Bundle> answers = new LinkedHashMap<>();
        answers.put("register", call(h -> new RegisterApi(h, app)));
        answers.put("config", call(h -> new GetConfigApi(h, app)));
        answers.put("version", call(h -> new CatalogVersionApi(h, app)));
        answers.put("catalog", call(h -> new CatalogApi(h, app)));
        // Asks for asset 1104 of type issue_cover; the success test expects this id back and a url
        // ending in cover_104.png below the resolution folder.
        answers.put("downloadUrl", call(h -> new GetDownloadUrlApi(h, app), "1104", "issue_cover"));
        // The server stores this token under the device id, which the success test reads back from
        // pushTokens.
        answers.put("registerPush", call(h -> new RegisterPushApi(h, app), "token-1"));
        answers.put("subscribePush", call(h -> new PushGeneralSubscriptionApi(h, app)));
        return answers;
    }

    @Test
    public void successAnswersCarryTheirFields() throws Exception {
        Map<String, Bundle> answers = callAll();
        for (Map.Entry<String, Bundle> a : answers.entrySet()) {
            assertEquals(a.getKey(), 200, a.getValue().getInt("status"));
            assertEquals(a.getKey(), "OK", a.getValue().getString("code"));
        }
        // A successful registration echoes the device id that was sent.
        assertEquals(GeneralScopeVariable.deviceId, answers.get("register").getString("deviceId"));
        // The config call leaves its effect in ConfigEditorial.publisherURL rather than only in
        // the Bundle.
        assertEquals("https://www.novavision.example", ConfigEditorial.publisherURL);
        assertEquals(3, answers.get("version").getInt("version"));
        // The catalog call writes riviste.json into the working folder and fills the shared
        // catalog, 7 issues with this server.
        assertTrue(new File(GeneralScopeVariable.dirLavoro, "riviste.json").exists());
        assertEquals(7, GeneralScopeVariable.catalog.issues.size());
        assertTrue(answers.get("downloadUrl").getString("url").endsWith("/" + GeneralScopeVariable.resolution + "/cover_104.png"));
        assertEquals(1104, answers.get("downloadUrl").getInt("assetId"));
        assertEquals("token-1", AppHost.server().pushTokens.get(GeneralScopeVariable.deviceId));
        assertEquals(GeneralScopeVariable.deviceId, answers.get("subscribePush").getString("deviceId"));
    }

    @Test
    public void errorAnswersCarryTheServersStatusAndMessage() throws Exception {
        // With a wrong key, every call in callAll is expected to fail the same way, with 401,
        // UNAUTHORIZED and a message.
        ConfigEditorial.apiKey = "not-the-key";
        for (Map.Entry<String, Bundle> a : callAll().entrySet()) {
            assertEquals(a.getKey(), 401, a.getValue().getInt("status"));
            assertEquals(a.getKey(), "UNAUTHORIZED", a.getValue().getString("code"));
            assertNotNull(a.getKey(), a.getValue().getString("message"));
        }
        // Restores the key from the app's resource so that the next calls authenticate; the
        // unknown asset 999 then gives 404 rather than 401.
        ConfigEditorial.apiKey = app.getString(cloud.jalvera.novavision.R.string.api_key);
        assertEquals(404, call(h -> new GetDownloadUrlApi(h, app), "999", "issue_pdf").getInt("status"));
        // An id that was never registered makes the catalog call answer 403 with the server's own
        // message text.
        GeneralScopeVariable.deviceId = "never-registered";
        Bundle catalog = call(h -> new CatalogApi(h, app));
        assertEquals(403, catalog.getInt("status"));
        assertEquals("Device not registered", catalog.getString("message"));
    }

    @Test
    public void aBodyThatIsNoJsonIsAGeneralOrNetworkError() throws Exception {
        // Everything after the "?" is a query string, so every request now fetches the PNG file, a
        // body that is not JSON.
        ConfigEditorial.serverURL = ConfigEditorial.serverURL + "/files/cover_101.png?";
        String networkError = app.getString(R.string.network_error);
        Map<String, Bundle> answers = callAll();
        // Register and both push calls report a body that is not JSON as 500 with the app's
        // network_error text.
        for (String api : new String[]{"register", "registerPush", "subscribePush"}) {
            assertEquals(api, 500, answers.get(api).getInt("status"));
            assertEquals(api, networkError, answers.get(api).getString("message"));
        }
        // The other four calls report the same body as 400 with the code "General error", so the
        // two groups must not be merged.
        for (String api : new String[]{"config", "version", "catalog", "downloadUrl"}) {
            assertEquals(api, 400, answers.get(api).getInt("status"));
            assertEquals(api, "General error", answers.get(api).getString("code"));
        }
    }

    @Test
    public void withoutNetworkEveryCallIsANetworkError() throws Exception {
        // Setting the active network info to null makes the shadowed ConnectivityManager report
        // that there is no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String networkError = app.getString(R.string.network_error);
        for (Map.Entry<String, Bundle> a : callAll().entrySet()) {
            assertEquals(a.getKey(), 500, a.getValue().getInt("status"));
            assertEquals(a.getKey(), networkError, a.getValue().getString("message"));
        }
    }
}
