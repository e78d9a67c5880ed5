/*
 * Holds one coach's profile and image references, built either from stored column values or from a
 * server JSON object, and implements Serializable so it can be passed whole. Each image has a
 * remote URI and a local file path. The JSON constructor fills only the URIs, and
 * resolveLocalPaths derives the paths from them through FileUtils. CoachRepository uses the
 * setters to put in a new URI after an upload and then re-resolves the paths. Text fields default
 * to empty strings and isBlocked to false when the JSON leaves them out.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;

import com.taltalia.everyday.manage.jiaheng.coach.image.FileUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Coach implements Serializable {
    private int coachId = 0;
    private String name = "";
    private String phone = "";
    private String title = "";
    private String info = "";
    private String imageUri = "";
    private String imagePath = "";
    private String headUri = "";
    private String headPath = "";
    private Boolean isBlocked = false;

    public Coach(int coachId, String name, String phone, String title, String info, String imageUri, String imagePath, String headUri, String headPath, boolean isBlocked) {
        this.coachId = coachId;
        this.name = name;
        this.phone = phone;
        this.title = title;
        this.info = info;
        this.imageUri = imageUri;
        this.imagePath = imagePath;
        this.headUri = headUri;
        this.headPath = headPath;
        this.isBlocked = isBlocked;
    }

    Coach(JSONObject json) {
        try {
            if (json.has("id")) {
                coachId = json.getInt("id");
            }

            // cid is read after id, so when both keys are present cid decides the coach id.
            if (json.has("cid")) {
                coachId = json.getInt("cid");
            }

            if (json.has("name") && !json.isNull("name")) {
                name = json.getString("name");
            }

            if (json.has("phone") && !json.isNull("phone")) {
                phone = json.getString("phone");
            }

            if (json.has("title") && !json.isNull("title")) {
                title = json.getString("title");
            }

            if (json.has("info") && !json.isNull("info")) {
                info = json.getString("info");
            }

            if (json.has("img") && !json.isNull("img")) {
                imageUri = json.getString("img");
            }

            if (json.has("head") && !json.isNull("head")) {
                headUri = json.getString("head");
            }

            // getBoolean accepts a JSON boolean or the strings true and false. Any other value
            // throws and ends parsing of this object.
            if (json.has("is_blocked")) {
                isBlocked = json.getBoolean("is_blocked");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCoachId() {
        return coachId;
    }

    /**
     * Each path is recomputed only when its URI is non-empty. With an empty URI the old path
     * stays, for example the empty default left by the JSON constructor.
     */
    public void resolveLocalPaths(Context context) {
        if (!headUri.isEmpty()) {
            headPath = FileUtils.getImagePathFromUri(context, headUri);
        }
        if (!imageUri.isEmpty()) {
            imagePath = FileUtils.getImagePathFromUri(context, imageUri);
        }
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getName() {
        return name;
    }

    public void setHeadUri(String headUri) {
        this.headUri = headUri;
    }

    public String getInfo() {
        return info;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getHeadUri() {
        return headUri;
    }

    public String getHeadPath() {
        return headPath;
    }

    public String getPhone() {
        return phone;
    }

    public String getTitle() {
        return title;
    }

    public Boolean isBlocked() {
        return isBlocked;
    }
}
