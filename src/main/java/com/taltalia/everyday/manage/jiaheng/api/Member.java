/*
 * Builds a member from a JSON reply, reading uid, name, img and phone when each is present and not
 * null. Unlike Coach, missing text fields stay null rather than empty. The avatar path is filled
 * only after loadAvatarPath is called.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;

import com.taltalia.everyday.manage.jiaheng.coach.image.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Member {
    private int userId;
    private String name;
    private String imageUri;
    private String avatarPath;
    private String phone;

    public Member(JSONObject json) {
        try {
            if (json.has("uid") && !json.isNull("uid")) {
                userId = json.getInt("uid");
            }

            if (json.has("name") && !json.isNull("name")) {
                name = json.getString("name");
            }

            if (json.has("img") && !json.isNull("img")) {
                imageUri = json.getString("img");
            }

            if (json.has("phone") && !json.isNull("phone")) {
                phone = json.getString("phone");
            }

        } catch (JSONException e) {
            // A parse error stops at the failing field, and fields read earlier keep their values.
            e.printStackTrace();
        }
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Leaves avatarPath null when the image URI is null or empty. Otherwise it asks FileUtils for
     * the local path of that URI.
     */
    void loadAvatarPath(Context context) {
        if (imageUri != null && !imageUri.isEmpty()) {
            avatarPath = FileUtils.getImagePathFromUri(context, imageUri);
        }
    }

    public String getName() {
        return name;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public String getPhone() {
        return phone;
    }
}
