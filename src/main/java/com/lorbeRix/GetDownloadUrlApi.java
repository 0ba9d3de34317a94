/*
 * Asks the server for a download link to one asset and reports it to a Handler. doInBackground
 * takes the asset id and type from its arguments, keeps them in fields and calls callApi. callApi
 * posts them as JSON to getDownloadUrl.php and records the HTTP status in the response field.
 * onPostExecute parses the body through examineResult, which uses that status to pick the success
 * or error layout. It then sends a Bundle that, on success, echoes the asset id and type along
 * with the first link's url and token. No network, or a caught request error, yields "errorNet",
 * and any other IOException yields null; both become status 500.
 */
package com.lorbeRix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorbeRix.jsonAnswer.GetDownloadUrlAnswer;
import com.zalratec.R;
import com.solvaza.Asset;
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

/** Class for API get download url*/
public class GetDownloadUrlApi extends AsyncTask<String, String, String> {

    // handler passed when onPostExecute is called
    private Handler handler;
    // app context, passed when retrieve the network error message
    private Context context;
    // Http call response code
    private int response = 0;

    /** Parameters, sent in post to the api */
    private Integer assetId = 0;
    /**
     * Set in doInBackground so that onPostExecute can return the requested asset alongside its
     * link.
     */
    private String assetType = "";

    public GetDownloadUrlApi(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] must be a decimal integer string and params[1] the asset type; for example,
        // execute("42", type) sends assetId 42 as a JSON number.
        assetId = Integer.valueOf(params[0]);
        assetType = params[1];
        try {
            // The null returned on IOException is treated by onPostExecute as a network failure.
            return callApi(assetId, assetType);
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
            // check if the call is ok
            try {
                // A null answer (bad JSON, an empty or missing links array, or a response code
                // that is neither 200 nor 400 and above) makes answer.status throw, and the catch
                // reports status 400.
                GetDownloadUrlAnswer answer = examineResult(result);

                int status = answer.status;
                b.putInt("status", status);
                b.putString("code", answer.code);
                // The "service" value that examineResult parses is not put into the bundle; the
                // success bundle carries the asset id and type, url and token.
                if (status == 200) {
                    b.putInt("assetId", assetId);
                    b.putString("assetType", assetType);
                    b.putString("url", answer.url);
                    b.putString("token", answer.token);
                } else {
                    b.putString("message", answer.message);
                }
                // The message is sent inside the try, so a failure before this point is reported
                // by the catch instead.
                msg.setData(b);
                handler.sendMessage(msg);
            } catch (Exception e) {
                // Reached mainly when examineResult returned null, or threw NumberFormatException
                // on a non-numeric status field.
                b.putInt("status", 400);
                b.putString("code", "General error");
                b.putString("message", "General error");
                msg.setData(b);
                handler.sendMessage(msg);
            }
        } else {
            // Covers both "errorNet" and the null that doInBackground returns on IOException.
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
    public String callApi(Integer assetId, String assetType) throws IOException {
        UtilFunction.setupSSLContext();

        InputStream is = null;
        URL url;

        UtilFunction f = new UtilFunction();
        if (f.isNetworkAvailable(context)) {
            try {
                url = new URL(ConfigEditorial.serverURL  + "/getDownloadUrl.php");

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
                // The body holds the global device id, the numeric asset id and the type string,
                // plus the resolution for non-pdf types.
                JSONObject data = new JSONObject();
                data.put("deviceId", GeneralScopeVariable.deviceId);
                data.put("assetId", assetId);
                data.put("assetType", assetType);
                // pdf issues are requested without a resolution
                if(!assetType.equals(Asset.AssetType.issue_pdf.toString()))
                    data.put("resolution", GeneralScopeVariable.resolution);
                String msg = data.toString();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
                // The body must be fully written before getResponseCode, because that call sends
                // the request.
                writer.write(msg);
                writer.flush();
                writer.close();

                response = conn.getResponseCode();
                if (response == HttpsURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                return UtilFunction.extract(is);
            } catch (UnsupportedEncodingException | ProtocolException | MalformedURLException | JSONException e) {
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
    private GetDownloadUrlAnswer examineResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // response was set on the worker thread in callApi; AsyncTask runs onPostExecute after
            // doInBackground finishes, so the value is visible here.
            if (response == HttpsURLConnection.HTTP_OK) {
                String code = json.getString("code");
                // Only links[0] is read; an empty array throws JSONException and yields null.
                String service = json.getString("service");
                // links is fetched twice, and both reads take element 0, so url and token always
                // come from the same link.
                String url = json.getJSONArray("links").getJSONObject(0).getString("url");
                String token = json.getJSONArray("links").getJSONObject(0).getString("token");
                return new GetDownloadUrlAnswer(HttpsURLConnection.HTTP_OK, code, service, url, token);
            } else if (response >= HttpsURLConnection.HTTP_BAD_REQUEST) {
                // status comes from the body as a string; a non-numeric value throws
                // NumberFormatException, which this catch does not handle, so it reaches
                // onPostExecute's catch.
                int status = Integer.valueOf(json.getString("status"));
                String message = json.getString("message");
                String code = json.getString("code");
                return new GetDownloadUrlAnswer(status, code, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
