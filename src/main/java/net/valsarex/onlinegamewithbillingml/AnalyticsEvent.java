/*
 * Models one analytics event as a type name, a bundle of string parameters, a creation timestamp
 * and a sent flag. toJson and the JSONObject constructor convert these four fields to and from
 * JSON, and addParam adds parameters in a chainable way.
 */
package net.valsarex.onlinegamewithbillingml;

import android.os.Bundle;

import net.valsarex.onlinegame.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import shared.util.debug.DebugLog;

//Event object
public class AnalyticsEvent {
    public String type;
    public Bundle params;
    public long timeMillis;
    public boolean sent;

    /**
     * The timestamp is taken at construction and sent starts false, so a new event is unsent and
     * dated now.
     */
    public AnalyticsEvent(String type) {
        this.type = type;  //Event type name
        this.params = new Bundle();
        this.timeMillis = TimeUtils.currentTime();     //Set current date
        this.sent = false;
    }

    //Convert event parameters to JSON object
    public JSONObject toJson() {
        // The method returns null instead of throwing when building fails, so callers must check
        // for null.
        JSONObject json = null;
        try {
            //Prepare parameters
            JSONObject joParams = new JSONObject();
            // Bundle.get returns the stored object, so non-string values keep their JSON type
            // here, but the JSON constructor reads every value back as a string.
            for (String key : this.params.keySet()) joParams.put(key, this.params.get(key));

            //Prepare event object
            json = new JSONObject();

            json.put("type", this.type);
            json.put("time", this.timeMillis);
            json.put("sent", this.sent);
            json.put("params", joParams);

        } catch (Exception e) {
            DebugLog.logError("ValsarexEvent", "Problem preparing event JSON!", e);
            json = null;
        }

        return json;
    }

    //Full JSON deserializer
    public AnalyticsEvent(JSONObject json) {
        // Defaults are set before parsing, so if parsing throws partway, the fields not yet read
        // keep these values.
        this.type = "";
        this.params = new Bundle();
        this.timeMillis = TimeUtils.currentTime();     //Set current date
        this.sent = false;

        try {
            //Parse standard event fields
            this.type = json.optString("type");
            // optLong gives 0 when "time" is absent, which replaces the current-time default with
            // 0. optString likewise gives "" for a missing "type".
            this.timeMillis = json.optLong("time");
            this.sent = json.optBoolean("sent");

            //Parse parameters
            JSONObject joParams = json.optJSONObject("params");

            //Save parameters
            JSONArray keys = joParams.names();
            // If "params" is absent, joParams is null and names() throws. The catch below then
            // leaves params empty.
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);
                    String val = joParams.optString(key);

                    this.params.putString(key, val);
                }
            }

        } catch (Exception e) {
            DebugLog.logError("ValsarexEvent", "{ValsarexEvent} Problem parsing event JSON!", e);
        }
    }

    /**
     * A null name is ignored and a null value is stored as "". For example, addParam("sku", null)
     * stores sku="" and returns this, so calls can be chained.
     */
    public AnalyticsEvent addParam(String name, String value) {
        if (name == null) return this;
        if (value == null) value = "";
        this.params.putString(name, value);
        return this;
    }
}
