/*
 * Stand-in for the hybrid-app engine's call context (the engine is not served here): the
 * parameters script passed as JSON, and the script's callback, which in the stand-in is whatever
 * host made the context (the example prints replies, a test records them).
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    /** Receives each reply; err is null for success. deleteCallback false keeps the callback for later replies. */
    public interface Host {
        void reply(JSONObject ret, JSONObject err, boolean deleteCallback);
    }

    private final JSONObject params;
    private final Host host;

    public UZModuleContext(JSONObject params, Host host) {
        this.params = params == null ? new JSONObject() : params;
        this.host = host;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public double optDouble(String name, double fallback) {
        return params.optDouble(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public void success(JSONObject ret, boolean deleteCallback) {
        host.reply(ret, null, deleteCallback);
    }

    public void error(JSONObject ret, JSONObject err, boolean deleteCallback) {
        host.reply(ret, err, deleteCallback);
    }
}
