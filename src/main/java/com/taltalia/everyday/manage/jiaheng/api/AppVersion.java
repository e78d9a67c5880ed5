/*
 * Holds one app release's name, download link and version string, read from a JSON object; any
 * field whose key is absent stays null.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersion {
    private String link;
    private String version;
    private String name;

    public AppVersion() {
    }

    public String getLink() {
        return link;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Reads name, link and version in that order. If a getString call throws, the trace is printed
     * and that field and any later ones stay unset.
     */
    AppVersion(JSONObject json) {
        try {
            if (json.has("name")) {
                name = json.getString("name");
            }
            if (json.has("link")) {
                link = json.getString("link");
            }
            if (json.has("version")) {
                version = json.getString("version");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
