/*
 * Requests the server's configuration and reports the outcome to a Handler as a Bundle with
 * "status" and "code" keys, plus "message" on error replies. doInBackground runs callApi on a
 * worker thread. callApi posts an empty body to getConfig.php and stores the HTTP status in the
 * response field. onPostExecute then passes the body to examineResult, which reads that field to
 * choose between success and error parsing. The sentinel "errorNet" (no network, or a caught URL
 * or protocol error) and null (any other IOException) both become a status 500 network-error
 * message.
 */
package com.lorbeRix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorbeRix.jsonAnswer.ConfigAnswer;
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

/** Class for API get config */
public class GetConfigApi extends AsyncTask<String, String, String> {

    // handler passed when onPostExecute is called
    private Handler handler;
    // app context, passed when retrieve the network error message
    private Context context;
    // Http call response code
    private int response;

    /**
     * Both arguments are kept for later: the handler receives the result, and the context serves
     * the network check and the network_error string.
     */
    public GetConfigApi(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        // The varargs are ignored, so execute() can be called with no arguments; the null returned
        // on IOException is what onPostExecute treats as a network failure.
        try {
            return callApi();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** On post execute of API call */
    @Override
    protected void onPostExecute(String result) {

        //checking the result
        if (result != null && !result.equals("errorNet")) {

            // creating the object thar will be sent via handler
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            // check if the call failed or not
            try {
                // examineResult returns null for unparsable JSON or for a response code that is
                // neither 200 nor 400 and above; reading ca.status then throws, and the catch
                // below reports status 400 "General error".
                ConfigAnswer ca = examineResult(result);
                int status = ca.status;
                b.putInt("status", status);
                b.putString("code", ca.code);

                // status is 200 only after an HTTP 200 reply; on an error reply it is the body's
                // own "status" value, not the HTTP code. The success bundle carries just status
                // and code.
                if (status == 200) {
                    ca.getFromJsonObject();
                } else {
                    b.putString("message", ca.message);
                }
            } catch (Exception e) {
                // Putting the same key again replaces its value, so a failure inside
                // getFromJsonObject turns the already stored status 200 into 400.
                b.putInt("status", 400);
                b.putString("code", "General error");
                b.putString("message", "General error");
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
        // Called before the connection is opened, so the SSL setup is in place for this request.
        UtilFunction.setupSSLContext();

        InputStream is = null;
        URL url;

        UtilFunction f = new UtilFunction();
        // Without a network the request is skipped and "errorNet" is returned.
        if (f.isNetworkAvailable(context)) {
            try {
                url = new URL(ConfigEditorial.serverURL + "/getConfig.php");

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(20000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Accept-Language", UtilFunction.getLanguage());
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Basic " + UtilFunction.getAuthKey(GeneralScopeVariable.deviceId));
                conn.setRequestProperty("X-Ed-Device-Type", f.getDeviceType());
                conn.setRequestProperty("X-Ed-App-Id", ConfigEditorial.appID);

                // Nothing is written, so the POST goes out with an empty body; the headers alone
                // carry the language, the device-based authorization, the device type and the app
                // id.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
                writer.flush();
                writer.close();

                // examineResult reads it later on the UI thread to decide how to parse the body.
                response = conn.getResponseCode();
                // Error replies are read from the error stream so that their JSON body still
                // reaches examineResult.
                if (response == HttpsURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                // The body is extracted before the finally block closes the stream.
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
    private ConfigAnswer examineResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (response == HttpsURLConnection.HTTP_OK) {
                String code = json.getString("code");
                return new ConfigAnswer(HttpsURLConnection.HTTP_OK, code, json);

            } else if (response >= HttpsURLConnection.HTTP_BAD_REQUEST) {
                // Integer.valueOf throws NumberFormatException on a non-numeric "status". That
                // exception escapes the JSONException catch and lands in onPostExecute's catch as
                // status 400.
                int status = Integer.valueOf(json.getString("status"));
                String message = json.getString("message");
                String code = json.getString("code");
                return new ConfigAnswer(status, code, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
