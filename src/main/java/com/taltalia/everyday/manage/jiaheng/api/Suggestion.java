/*
 * A plain value object for one user suggestion, built either from a database row or from a server
 * JSON object. Fields not supplied keep their defaults: empty strings, 0 and 0L.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Suggestion {
    private String content = "";
    private int id = 0;
    private String nickname = "";
    private String phone = "";
    private int gid = 0;
    private Long timestamp = 0L;

    public Suggestion() {
    }

    public Long getTimestamp() { return timestamp; }

    public String getContent() { return content; }

    public int getGid() {
        return gid;
    }

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Expects timestamp in milliseconds; the database readers multiply stored seconds by 1000
     * before calling this.
     */
    public Suggestion(int id, int gid, String content, Long timestamp, String nickname, String phone) {
        this.id = id;
        this.content = content;
        this.timestamp = timestamp;
        this.gid = gid;
        this.nickname = nickname;
        this.phone = phone;
    }

    /**
     * gid comes from the caller, not from the JSON. The server timestamp is in seconds and is
     * scaled to milliseconds, so 12 becomes 12000. A JSON null for content, nickname or phone
     * keeps the empty-string default. A JSONException stops parsing but keeps the fields already
     * set.
     */
    public Suggestion(JSONObject json, int gid) {
        try {
            this.gid = gid;
            if (json.has("id")) {
                this.id = json.getInt("id");
            }
            if (json.has("content") && !json.isNull("content")) {
                this.content = json.getString("content");
            }
            if (json.has("timestamp")) {
                this.timestamp = json.getLong("timestamp") * 1000;
            }

            if(json.has("nickname") && !json.isNull("nickname")){
                this.nickname = json.getString("nickname");
            }
            if(json.has("phone") && !json.isNull("phone")){
                this.phone = json.getString("phone");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
