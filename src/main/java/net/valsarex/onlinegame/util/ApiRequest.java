/*
 * Builds a form-encoded POST to the game server from parameters kept in insertion order and parses
 * the reply as a JSON object. Callers set the server, action and parameters, then call execute,
 * which blocks and so belongs off the main thread. Afterwards success, errorCount and getValue
 * describe the outcome. Failures are logged and never thrown to the caller.
 */
package net.valsarex.onlinegame.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import shared.util.debug.DebugLog;

//Blocking request to the game server: form fields project, secret, action and params; the reply is a JSON object
public class ApiRequest {
    public boolean debug = false;
    public boolean success = false;
    public int errorCount = 0;

    private String serverUrl = "";
    /**
     * Insertion order sets the field order in the body; setting an existing name again replaces
     * its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private JSONObject reply = new JSONObject();

    public ApiRequest(Context context) {
    }

    public void setServer(String url, String project, String secret) {
        serverUrl = url;
        params.put("project", project);
        params.put("secret", secret);
    }

    public void setAction(String action) {
        params.put("action", action);
    }

    public void addParam(String name, String value) {
        // Null becomes "" because URLEncoder.encode throws on null.
        params.put(name, value == null ? "" : value);
    }

    public void execute() {
        // Reset at the start so a reused request reports only its latest call.
        success = false;
        errorCount = 0;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                // Names and values are encoded as UTF-8 form data, e.g. "a b&c" becomes "a+b%26c".
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            if (debug) Log.d("WSK:ApiRequest", "Request: " + serverUrl + " action=" + params.get("action"));

            String text = post(serverUrl, "application/x-www-form-urlencoded; charset=UTF-8", body.toString());
            // A non-200 status leaves success false and keeps the previous reply object.
            if (text == null) return;

            reply = new JSONObject(text);
            JSONArray errors = reply.optJSONArray("errors");
            // success only means a JSON object was parsed; server-side failures show up as a
            // non-zero count of the "errors" array.
            errorCount = (errors == null) ? 0 : errors.length();
            success = true;
            if (debug) Log.d("WSK:ApiRequest", "Reply: " + reply);
        } catch (Exception e) {
            DebugLog.logError("WSK:ApiRequest", "Request failed: " + serverUrl, e);
        }
    }

    //Blocking POST of the body: the reply text, or null when the status is not 200
    public static String post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and read time-outs of 15 and 30 seconds surface as IOException, which
            // execute catches.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // On any status other than 200 the error body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1; the whole reply is held in memory and decoded as UTF-8
            // whatever the response charset.
            for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
            in.close();
            return data.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    //Reply value, "" when absent
    public String getValue(String name) {
        return reply.optString(name, "");
    }
}
