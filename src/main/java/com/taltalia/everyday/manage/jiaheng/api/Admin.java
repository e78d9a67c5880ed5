/*
 * Holds one admin account's id, login name, display name and group id. It is built either from
 * explicit values, as the local database load does, or from a server JSON object. In the JSON
 * case, keys that are absent or null keep the defaults.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Admin {
    /**
     * Empty-string defaults survive when the JSON lacks these keys or sets them to null. The
     * explicit constructor overwrites them with whatever it is given.
     */
    private String username = "";
    private String name = "";
    /**
     * id and gid stay 0 when the JSON omits them. AdminManager treats a uid of 0 as no session.
     */
    private int id;
    private int gid;

    public Admin(int id, String username, String name, int gid) {
        this.id = id;
        this.username = username;
        this.name = name;
        this.gid = gid;
    }

    /**
     * A JSONException, for example from an id that is not a number, is printed and swallowed.
     * Fields already read keep their values and the rest keep their defaults.
     */
    public Admin(JSONObject jsonAdmin) {
        try {
            if (jsonAdmin.has("id"))
                this.id = jsonAdmin.getInt("id");
            if (jsonAdmin.has("username") && !jsonAdmin.isNull("username"))
                this.username = jsonAdmin.getString("username");
            if (jsonAdmin.has("name") && !jsonAdmin.isNull("name"))
                this.name = jsonAdmin.getString("name");
            if (jsonAdmin.has("gid"))
                this.gid = jsonAdmin.getInt("gid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public int getGid() {
        return gid;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

}
