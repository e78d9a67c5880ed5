/*
 * Holds one gym's profile as text fields, two times and two integer coordinates, built either from
 * the server's JSON or from a cached database row. The JSON constructor turns second timestamps
 * into milliseconds, and loadGymInfo in GymManager does the same for stored seconds, so both paths
 * GymManager uses hold milliseconds in memory. The logo and image URIs have matching local paths
 * that stay empty until resolveLocalPaths fills them. That call therefore belongs after the URIs
 * are set and before the object is compared or saved. isSameAs compares every field so the caching
 * code can skip writes that change nothing.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;

import com.taltalia.everyday.manage.jiaheng.coach.image.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields start as empty strings and zeros, so a JSON object that lacks a key still leaves non-null
 * values for the equals calls in isSameAs.
 */
public class GymInfo {

    ////////////////////////////////////////////////////////////////////////////
    //
    //
    // private fields
    //
    ////////////////////////////////////////////////////////////////////////////
    private int id = 0;
    private String name = "";
    private String nameEn = "";
    /**
     * Local file path derived from logoUri; the JSON constructor never sets it, only
     * resolveLocalPaths or the full constructor do.
     */
    private String logoPath = "";
    private String logoUri = "";
    private String imageUri = "";
    private String imagePath = "";
    private String videoUri = "";
    private String location = "";
    private String tel = "";
    private String info = "";
    /**
     * Milliseconds in memory; GymManager stores it in the database as seconds.
     */
    private Long openTime = 0L;
    private Long closeTime = 0L;
    /**
     * Read with getInt from both JSON and the cursor and kept as whole numbers, with no scaling in
     * this class.
     */
    private int lat = 0;
    private int lon = 0;

    ////////////////////////////////////////////////////////////////////////////
    //
    // public methods
    //
    ////////////////////////////////////////////////////////////////////////////
    public GymInfo(int gid,
                   String name, String nameEn, String logoUri, String logoPath,
                   String imageUri, String imagePath,
                   String videoUri,
                   String location, String tel, String gymInfo,
                   Long openTime, Long closeTime,
                   int lat, int lon) {

        // Values are stored as passed, so openTime and closeTime must already be milliseconds;
        // loadGymInfo multiplies the stored seconds by 1000 before calling.
        id = gid;
        this.name = name;
        this.nameEn = nameEn;
        this.logoPath = logoPath;
        this.logoUri = logoUri;
        this.imageUri = imageUri;
        this.imagePath = imagePath;
        this.videoUri = videoUri;
        this.location = location;
        this.tel = tel;
        this.info = gymInfo;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.lat = lat;
        this.lon = lon;
    }

    //json对象内容分解到GymInfo的属性中
    public GymInfo(JSONObject gym) {
        // One try covers every key, so a JSONException such as a non-numeric id stops the parse at
        // that key. That field and every later field keep their initial values.
        try {
            // A missing id keeps 0.
            if (gym.has("id")) {
                id = gym.getInt("id");
            }

            if (gym.has("name")) {
                name = gym.getString("name");
            }
            else {
                name = "";
            }

            // name_en and video have no else branch; their initial empty string already covers the
            // missing case.
            if (gym.has("name_en")) {
                nameEn = gym.getString("name_en");
            }

            // A key present with JSON null counts as absent here, so logoUri stays empty, and the
            // isEmpty check in resolveLocalPaths then skips it.
            if (gym.has("logo") && !gym.isNull("logo")) {
                logoUri = gym.getString("logo");
            }
            else {
                logoUri = "";
            }
            if (gym.has("img") && !gym.isNull("img")) {
                imageUri = gym.getString("img");
            }
            else {
                imageUri = "";
            }

            if (gym.has("video") && !gym.isNull("video")) {
                videoUri = gym.getString("video");
            }

            if (gym.has("location")) {
                location = gym.getString("location");
            }
            else {
                location = "";
            }

            if (gym.has("tel")) {
                tel = gym.getString("tel");
            }
            else {
                tel = "";
            }

            if (gym.has("info")) {
                info = gym.getString("info");
            }
            else {
                info = "";
            }

            // time is in seconds, switch to miles second
            if (gym.has("open_time")) {
                // Example: open_time 28800 becomes 28800000.
                openTime = gym.getLong("open_time") * 1000;
            }
            else {
                openTime = 0L;
            }

            if (gym.has("close_time")) {
                closeTime = gym.getLong("close_time") * 1000;
            }
            else {
                closeTime = 0L;
            }

            if (gym.has("lat")) {
                lat = gym.getInt("lat");
            }
            else {
                lat = 0;
            }

            if (gym.has("lon")) {
                lon = gym.getInt("lon");
            }
            else {
                lon = 0;
            }
        }
        catch (JSONException e) {
            // The error is only printed, so the caller still receives a GymInfo holding whatever
            // fields were parsed before the failure.
            e.printStackTrace();
        }
    }


    /**
     * Fills both local paths through FileUtils.getImagePathFromUri. An empty URI leaves its path
     * as it was, so clearing a URI does not clear the path.
     */
    public void resolveLocalPaths(Context context) {
        if (!logoUri.isEmpty()) {//如果logoUri这个字符串的信息不为空的话，就从这个logoUrl的信息中分析出来GymInfo当中的logoPath的值
            logoPath = FileUtils.getImagePathFromUri(context, logoUri);
        }
        if (!imageUri.isEmpty()) {//如果imageUri这个字符串的信息不为空的话，就从这个imageUrl的信息中分析出来GymInfo当中的imagePath的值
            imagePath = FileUtils.getImagePathFromUri(context, imageUri);
        }
    }

    /**
     * Changes only the URI; the matching path keeps its old value until resolveLocalPaths runs
     * again, as uploadGymPicture does right after.
     */
    public void setLogoUri(String uri) {
        logoUri = uri;
    }

    public void setImageUri(String uri) {
        imageUri = uri;
    }

    public int getId() {
        return id;
    }

    /**
     * Value equality on every field, paths and times included, and the argument must not be null.
     * Two objects that differ only in imagePath count as different, so saveGymInfo writes them.
     */
    public boolean isSameAs(GymInfo info) {

        return (id == info.id &&
                name.equals(info.name) &&
                nameEn.equals(info.nameEn) &&
                logoPath.equals(info.logoPath) &&
                logoUri.equals(info.logoUri) &&
                imageUri.equals(info.imageUri) &&
                imagePath.equals(info.imagePath) &&
                videoUri.equals(info.videoUri) &&
                location.equals(info.location) &&
                tel.equals(info.tel) &&
                this.info.equals(info.info) &&
                openTime.equals(info.openTime) &&
                closeTime.equals(info.closeTime) &&
                lat == info.lat &&
                lon == info.lon);
    }

    public String getName() {
        return name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public Long getOpenTime() {
        return openTime;
    }

    public Long getCloseTime() {
        return closeTime;
    }

    public int getLat() {
        return lat;
    }

    public int getLon() {
        return lon;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getLocation() {
        return location;
    }

    public String getTel() {
        return tel;
    }

    public String getInfo() {
        return info;
    }

    public String getVideoUri() {
        return videoUri;
    }
}
