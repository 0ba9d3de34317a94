/*
 * Registers the device with the server and reports the device id returned by the server to a
 * Handler. callApi posts an empty body to registerDevice.php on the worker thread, identifying the
 * device only through headers, and stores the HTTP status in the response field. onPostExecute
 * hands the body to examineResult, which reads that status to parse either a code and deviceId or
 * an error status, code and message. The outcome is sent as a Bundle. No network, request errors
 * and unparsable replies all end as status 500 with the network_error text.
 */
package com.lorbeRix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorbeRix.jsonAnswer.RegisterAnswer;
import com.zalratec.R;
import com.solvaza.ConfigEditorial;
import com.solvaza.GeneralScopeVariable;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import util.UtilFunction;

/** Class for API register */
public class RegisterApi extends AsyncTask<String, String, String> {

    // handler passed when onPostExecute is called
    private Handler handler;
    // app context, passed when retrieve the network error message
    private Context context;
    // Http call response code
    private int response;
    // label for logging
    private static final String DEBUG_TAG = "debug";

    /**
     * The context serves the network check in callApi and the network_error string in
     * onPostExecute.
     */
    public RegisterApi(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        // The params are ignored. An IOException yields "", which then fails JSON parsing in
        // onPostExecute and is reported as status 500.
        try {
            return callApi();
        } catch (IOException e) {
            return "";
        }
    }

    /** On post execute of API call */
    @Override
    protected void onPostExecute(String result) {

        // check if there has been any error in calling webservices
        if (result != null && !result.equals("errorNet")) {

            // creating the object thar will be sent via handler
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();

            // check if the call is ok
            try {
                // A null answer from examineResult (bad JSON, or a response code neither 200 nor
                // 400 and above) throws here and falls to the catch.
                RegisterAnswer answer = examineResult(result);
                int status = answer.status;
                b.putInt("status", status);
                b.putString("code", answer.code);
                // The deviceId passed on comes from the reply body, not from
                // GeneralScopeVariable.deviceId.
                if (status == 200) {
                    b.putString("deviceId", answer.deviceId);
                } else {
                    b.putString("message", answer.message);
                }
            } catch (Exception e) {
                // Parse failures share the 500 and network_error values with real network
                // failures, so the handler cannot tell them apart by status.
                b.putInt("status", 500);
                b.putString("message", context.getString(R.string.network_error));
                b.putString("code", context.getString(R.string.network_error));
            }
            msg.setData(b);
            handler.sendMessage(msg);

        } else {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("status", 500);
            b.putString("message", context.getString(R.string.network_error));
            b.putString("code", context.getString(R.string.network_error));
            msg.setData(b);
            handler.sendMessage(msg);
        }

    }

    // make the call to the api services
    public String callApi() throws IOException {
        // Called before the connection is opened, so it applies to this request.
        UtilFunction.setupSSLContext();

        InputStream is = null;
        URL url;

        UtilFunction f = new UtilFunction();
        // Without a network the request is skipped and "errorNet" is returned.
        if (f.isNetworkAvailable(context)) {
            try {
                url = new URL(ConfigEditorial.serverURL + "/registerDevice.php");

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(20000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Accept-Language", UtilFunction.getLanguage());
                conn.setRequestProperty("Content-Type", "application/json");
                // The Authorization value is derived from GeneralScopeVariable.deviceId as it
                // stands before this registration reply arrives.
                conn.setRequestProperty("Authorization", "Basic " + UtilFunction.getAuthKey(GeneralScopeVariable.deviceId));
                conn.setRequestProperty("X-Ed-Device-Type", f.getDeviceType());
                conn.setRequestProperty("X-Ed-App-Id", ConfigEditorial.appID);

                // Nothing is written, so the POST body is empty; the stream is only flushed and
                // closed.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
                writer.flush();
                writer.close();

                // examineResult reads it later on the UI thread.
                response = conn.getResponseCode();

                // Error replies are read from the error stream so that their JSON body can still
                // be parsed.
                if (response == HttpsURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                return UtilFunction.extract(is);
            } catch (UnsupportedEncodingException | ProtocolException | MalformedURLException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return "errorNet";
    }

    // checking if the call is ok
    private RegisterAnswer examineResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (response == HttpsURLConnection.HTTP_OK) {
                String code = json.getString("code");
                String deviceId = json.getString("deviceId");
                return new RegisterAnswer(HttpsURLConnection.HTTP_OK, code, deviceId);
            } else if (response >= HttpsURLConnection.HTTP_BAD_REQUEST) {
                // A non-numeric "status" throws NumberFormatException, which this catch does not
                // handle; onPostExecute's catch reports it as 500.
                int status = Integer.valueOf(json.getString("status"));
                String message = json.getString("message");
                String code = json.getString("code");
                return new RegisterAnswer(status, code, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
