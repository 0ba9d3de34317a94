/*
 * Fetches the publication catalog in the background and reports the outcome to a Handler as a
 * Bundle with status, code and, on failure, message. doInBackground runs callApi, which POSTs the
 * device id as JSON to the server's catalog endpoint and stores the HTTP code in response.
 * onPostExecute then parses the body with examineResult, which reads that field, so callApi must
 * complete first. On success the catalog JSON is written to riviste.json in the working directory
 * and passed to UtilFunction.examineJSONCatalog.
 */
package com.lorbeRix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorbeRix.jsonAnswer.CatalogAnswer;
import com.zalratec.R;
import com.solvaza.ConfigEditorial;
import com.solvaza.GeneralScopeVariable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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
 * Class CatalogApi
 */
public class CatalogApi extends AsyncTask<String, String, String> {

    private Handler handler;
    private Context context;
    /**
     * HTTP code of the last request, written by callApi and read by examineResult to choose how to
     * parse the body; it is 0 until a response arrives.
     */
    private int response = 0;

    public CatalogApi(Handler handler ,Context context) {
        this.handler = handler;
        this.context = context;

    }

    @Override
    protected String doInBackground(String... strings) {
        // An IOException makes the result null, which onPostExecute treats like "errorNet".
        try {
            return callApi();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onPostExecute(String s) {

        // null and "errorNet" both become status 500, with the network_error string as both code
        // and message.
        if (s != null && !s.equals("errorNet")) {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            try {

                // If examineResult returns null (an unparseable body, or an HTTP code from 201 to
                // 399), reading status throws and the catch below reports status 400 "General
                // error".
                CatalogAnswer catalogAnswer  = examineResult(s);
                int status = catalogAnswer.status;
                bundle.putInt("status", status);
                bundle.putString("code", catalogAnswer.code);

                // This tests the status inside the body, not the HTTP code; for example, an HTTP
                // 404 whose body says status "404" takes the else branch with the body's code and
                // message.
                if (status == 200) {

                    // The file is overwritten on each successful fetch, and it is written before
                    // examineJSONCatalog runs, so it holds the catalog even if that parse fails.
                    File fileWrite = new File(GeneralScopeVariable.dirLavoro, "riviste.json");

                    try (FileWriter fileWriter = new FileWriter(fileWrite)) {
                        fileWriter.write(catalogAnswer.jsonCatalog.toString());
                        fileWriter.flush();
                    }

                    if (catalogAnswer.jsonCatalog != null) {
                        try {
                            UtilFunction.examineJSONCatalog(catalogAnswer.jsonCatalog);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    bundle.putInt("status", status);
                    // Each call reparses s; response is unchanged, so the same code and message
                    // come back.
                    bundle.putString("code", examineResult(s).code);
                    bundle.putString("message", examineResult(s).message);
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

        // Without a network nothing is sent and "errorNet" is returned.
        if (utilFunction.isNetworkAvailable(this.context)) {

            InputStream inputStream = null;
            try {
                URL url = new URL(ConfigEditorial.serverURL + "/catalog.php");
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                // The connect timeout is 15 s and the read timeout 20 s; exceeding either raises
                // an IOException that propagates to doInBackground.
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


                JSONObject obj = new JSONObject();
                obj.put("deviceId", GeneralScopeVariable.deviceId);
                String outp = obj.toString();

                // The body must be written and the stream closed before getResponseCode, which
                // sends the request and waits for the reply.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
                writer.write(outp);
                writer.flush();
                writer.close();

                response = urlConnection.getResponseCode();
                // Non-200 replies are still read, from the error stream, because examineResult
                // takes their status, code and message from the JSON body.
                if (response == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                    return UtilFunction.extract(inputStream);
                } else {
                    inputStream = urlConnection.getErrorStream();
                    return UtilFunction.extract(inputStream);
                }
            } catch (UnsupportedEncodingException | ProtocolException | MalformedURLException | JSONException e) {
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

    private CatalogAnswer examineResult(String s) {

        try {
            JSONObject json = new JSONObject(s);
            if (response == HttpURLConnection.HTTP_OK) {

                return new CatalogAnswer(json.getInt("status"),
                        json.getString("code"),
                        "",
                        json.getJSONObject("catalog"));

            } else if (response >= HttpURLConnection.HTTP_BAD_REQUEST) {

                // status is read as a string and converted, so a non-numeric value throws
                // NumberFormatException; this catch does not handle it, and it ends in
                // onPostExecute's catch.
                int status = Integer.valueOf(json.getString("status"));
                String message = json.getString("message");
                String code = json.getString("code");
                return new CatalogAnswer(status, code, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
