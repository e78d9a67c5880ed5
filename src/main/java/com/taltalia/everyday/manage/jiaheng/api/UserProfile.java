/*
 * Holds one user's profile, either built from stored values or parsed from a server JSON object in
 * which every key is optional and a JSON null counts as absent. Text fields default to the empty
 * string and numbers to 0, and birthday is kept in milliseconds. The local image path is set only
 * by the stored-values constructor or by loadImagePath.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;

import com.taltalia.everyday.manage.jiaheng.coach.image.FileUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Serializable {
    private int userId;
    private String imageUri = "", imagePath = "", name = "", phone = "", nickname = "", idCard = "";
    private int gender, height;
    private long birthday;

    /**
     * Takes values as given: birthday is expected in milliseconds already, and no null checks are
     * applied to the strings.
     */
    UserProfile(int userId, String imageUri, String imagePath, String name, String phone, String nickname, int gender, int height, String idCard, long birthday) {
        this.userId = userId;
        this.imageUri = imageUri;
        this.imagePath = imagePath;
        this.name = name;
        this.phone = phone;
        this.nickname = nickname;
        this.gender = gender;
        this.height = height;
        this.idCard = idCard;
        this.birthday = birthday;
    }

    UserProfile(JSONObject profile) {
        try {
            if (profile.has("uid") && !profile.isNull("uid")) {
                userId = profile.getInt("uid");
            }
            // Read after uid, so when both keys are present id wins: {"uid":5,"id":9} gives userId
            // 9.
            if (profile.has("id") && !profile.isNull("id")) {
                userId = profile.getInt("id");
            }
            if (profile.has("phone") && !profile.isNull("phone")) {
                phone = profile.getString("phone");
            }
            if (profile.has("name") && !profile.isNull("name")) {
                name = profile.getString("name");
            }
            if (profile.has("img") && !profile.isNull("img")) {
                imageUri = profile.getString("img");
            }
            if (profile.has("nickname") && !profile.isNull("nickname")) {
                nickname = profile.getString("nickname");
            }
            if (profile.has("ismale") && !profile.isNull("ismale")) {
                // Stored as 1 for true and 0 for false; a missing key also leaves 0, so an absent
                // value and false cannot be told apart.
                gender = profile.getBoolean("ismale") ? 1 : 0;
            }
            if (profile.has("birthday") && !profile.isNull("birthday")) {
                // Seconds from the server become milliseconds: 100000 becomes 100000000.
                birthday = profile.getLong("birthday") * 1000L;
            }
            if (profile.has("height") && !profile.isNull("height")) {
                height = profile.getInt("height");
            }
            if (profile.has("id_card") && !profile.isNull("id_card")) {
                idCard = profile.getString("id_card");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getUserId() {
        return userId;
    }

    void loadImagePath(Context context) {
        // An empty URI leaves imagePath unchanged and skips the FileUtils lookup.
        if (!imageUri.isEmpty()) {
            imagePath = FileUtils.getImagePathFromUri(context, imageUri);
        }
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getNickname() {
        return nickname;
    }

    public int getGender() {
        return gender;
    }

    public int getHeight() {
        return height;
    }

    public String getIdCard() {
        return idCard;
    }

    public long getBirthday() {
        return birthday;
    }

}
