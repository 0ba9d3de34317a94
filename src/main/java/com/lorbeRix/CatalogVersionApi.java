/*
 * Asks the server for the catalog version in the background and hands the outcome to a Handler as
 * a Bundle. doInBackground runs callApi, which sends an empty POST to the catalog version endpoint
 * and records the HTTP code in response. onPostExecute parses the body through examineResult,
 * which depends on that field. Success adds the integer version to the bundle; failures add a
 * message, and network or parse problems map to status 500 and 400 respectively.
 */
package com.lorbeRix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorbeRix.jsonAnswer.VersionAnswer;
import com.zalratec.R;
import com.solvaza.ConfigEditorial;
import com.solvaza.GeneralScopeVariable;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import util.UtilFunction;

/**
 * Class CatalogVersionApi
 */
public class CatalogVersionApi extends AsyncTask<String, String, String> {

    private Handler handler;
    private Context context;
    /**
     * Set by callApi before onPostExecute runs; it selects the parsing branch in examineResult.
     */
    private int response = 0;

    public CatalogVersionApi(Handler hHandler, Context context) {
        this.handler = hHandler;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            return callApi();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {

        // A null result (from an IOException) and "errorNet" share the status 500 path.
        if (s != null && !s.equals("errorNet")) {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();

            try {

                // A null answer, as for HTTP codes 201 to 399, throws on .status and lands in the
                // catch as status 400.
                VersionAnswer versionAnswer = examineResult(s);
                int status = versionAnswer.status;
                bundle.putInt("status", status);
                bundle.putString("code", versionAnswer.code);

                // For an HTTP 200 reply examineResult fixes status to 200, so the version is added
                // whenever that body parsed.
                if (status == 200) {
                    bundle.putInt("version", versionAnswer.version);
                } else {

                    bundle.putString("message", versionAnswer.message);
                }

                msg.setData(bundle);
                handler.sendMessage(msg);
            } catch (Exception e) {
                bundle.putInt("status", 400);
                bundle.putString("code", "General error");
                bundle.putString("message", "General error");
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        } else {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("status", 500);
            bundle.putString("message", context.getString(R.string.network_error));
            bundle.putString("code", context.getString(R.string.network_error));
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    public String callApi() throws IOException {


        UtilFunction.setupSSLContext();

        UtilFunction utilFunction = new UtilFunction();

        if (utilFunction.isNetworkAvailable(this.context)) {

            InputStream inputStream = null;
            try {
                // Same headers and timeouts as the catalog request, but with no JSON body: with
                // setDoOutput(true) the method stays POST, and only an empty stream is flushed and
                // closed.
                URL url = new URL(ConfigEditorial.serverURL + "/catalogVersion.php");
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Accept-Language", UtilFunction.getLanguage());
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Authorization", "Basic " + UtilFunction.getAuthKey(GeneralScopeVariable.deviceId));
                urlConnection.setRequestProperty("X-Ed-Device-Type", utilFunction.getDeviceType());
                urlConnection.setRequestProperty("X-Ed-App-Id", ConfigEditorial.appID);

                // Opening and closing the output stream before getResponseCode completes the
                // request with an empty body.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
                writer.flush();
                writer.close();

                response = urlConnection.getResponseCode();
                // Error replies are read from the error stream so that their JSON status, code and
                // message reach examineResult.
                if (response == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                    return UtilFunction.extract(inputStream);
                } else {
                    inputStream = urlConnection.getErrorStream();
                    return UtilFunction.extract(inputStream);
                }
            } catch (UnsupportedEncodingException | ProtocolException | MalformedURLException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return "errorNet";

    }

    private VersionAnswer examineResult(String s) {

        try {
            JSONObject json = new JSONObject(s);
            if (response == HttpURLConnection.HTTP_OK) {
                // The status is not read from the body here, only code and version; a missing key
                // throws JSONException, and the method returns null.
                return new VersionAnswer(HttpURLConnection.HTTP_OK,
                        json.getString("code"),
                        json.getInt("version"));
            } else if (response >= HttpURLConnection.HTTP_BAD_REQUEST) {

                // As in the catalog request, status arrives as text and is converted; the answer
                // is built with status, message and code in that order.
                int status = Integer.valueOf(json.getString("status"));
                String message = json.getString("message");
                String code = json.getString("code");

                return new VersionAnswer(status, message, code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
