/*
 * Holds one announcement of a gym, built either from values passed in or from a JSON object. The
 * JSON path converts both times from seconds to milliseconds and fills only the keys it finds, so
 * anything missing keeps its default. localImagePath is filled separately: cacheImage turns
 * imageUrl into a local path through FileUtils, so it must run after imageUrl has been set.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;

import com.taltalia.everyday.manage.jiaheng.coach.image.FileUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Announcement implements Serializable {

    private int id;
    private int gymId;
    private long timestamp;
    private String title = "";
    private String imageUrl = "";
    private String localImagePath = "";
    private String info = "";
    private String detail = "";
    private boolean pushed;
    private long lastModify;

    /**
     * Copies every value as given, with no unit conversion and no null checks. A null string
     * passed here replaces the empty-string default, which cacheImage and the getters otherwise
     * rely on.
     */
    Announcement(int id, int gymId, long timestamp, String title, String imageUrl, String localImagePath, String info,
                 String detail, boolean isPushed, long lastModify) {
        this.id = id;
        this.gymId = gymId;
        this.timestamp = timestamp;
        this.title = title;
        this.imageUrl = imageUrl;
        this.localImagePath = localImagePath;
        this.info = info;
        this.detail = detail;
        this.pushed = isPushed;
        this.lastModify = lastModify;
    }

    /**
     * Reads a key only when it is present. String keys also skip JSON null and keep their empty
     * default; the numeric keys don't. A null value for a numeric key makes its getter throw
     * JSONException, which is caught below and stops the remaining keys from being read.
     */
    Announcement(JSONObject json, int gymId) {
        try {
            if (json.has("id"))
                this.id = json.getInt("id");
            this.gymId = gymId;
            if (json.has("timestamp"))
                this.timestamp = json.getLong("timestamp") * 1000;
            if (json.has("title") && !json.isNull("title"))
                this.title = json.getString("title");
            if (json.has("img") && !json.isNull("img"))
                this.imageUrl = json.getString("img");
            if (json.has("info") && !json.isNull("info"))
                this.info = json.getString("info");
            if (json.has("detail") && !json.isNull("detail"))
                this.detail = json.getString("detail");
            if (json.has("is_pushed"))
                this.pushed = json.getInt("is_pushed") > 0;
            if (json.has("last_modify"))
                this.lastModify = json.getLong("last_modify") * 1000;
        } catch (JSONException e) {
            // A parse error is only logged, so the object keeps the fields set before it and
            // defaults for the rest.
            e.printStackTrace();
        }
    }

    public int getId() {
        return this.id;
    }

    /**
     * Does nothing when there is no image URL. Otherwise it replaces localImagePath with whatever
     * FileUtils returns for that URL.
     */
    void cacheImage(Context context) {
        if (!this.imageUrl.isEmpty())
            this.localImagePath = FileUtils.getImagePathFromUri(context, this.imageUrl);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getGymId() {
        return this.gymId;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getTitle() {
        return this.title;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getLocalImagePath() {
        return this.localImagePath;
    }

    public String getInfo() {
        return this.info;
    }

    public String getDetail() {
        return this.detail;
    }

    public boolean isPushed() {
        return this.pushed;
    }

    public long getLastModify() {
        return this.lastModify;
    }
}
