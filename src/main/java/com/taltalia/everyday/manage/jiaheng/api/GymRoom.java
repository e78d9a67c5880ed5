/*
 * Holds one gym room (id, gym id, name, info, image reference and a local image path), built
 * either from explicit values or from a server JSON object. The local path is filled only after
 * prepareImagePath is called with a Context.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;

import com.taltalia.everyday.manage.jiaheng.coach.image.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GymRoom {

    int id = 0;
    int gymId = 0;
    String name = "";
    String info = "";
    String img = "";
    String imagePath = "";

    /**
     * This constructor never sets gymId, so it stays 0.
     */
    public GymRoom(int id, String name, String info, String img, String imagePath) {
        this.id = id;
        this.name = name;
        this.info = info;
        this.img = img;
        this.imagePath = imagePath;
    }

    /**
     * Reads fields in the order id, gid, name, info, img. If one read throws JSONException, for
     * example a non-numeric id, the exception is printed and every later field keeps its default.
     * imagePath is not read from JSON and stays empty.
     */
    public GymRoom(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id")) {
                this.id = jsonObject.getInt("id");
            }
            if (jsonObject.has("gid")) {
                this.gymId = jsonObject.getInt("gid");
            }
            if (jsonObject.has("name")) {
                this.name = jsonObject.getString("name");
            } else {
                this.name = "";
            }
            if (jsonObject.has("info")) {
                this.info = jsonObject.getString("info");
            } else {
                this.info = "";
            }
            if (jsonObject.has("img")) {
                this.img = jsonObject.getString("img");
            } else {
                this.img = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Leaves imagePath unchanged when img is empty; otherwise replaces it with whatever
     * FileUtils.getImagePathFromUri returns for img.
     */
    public void prepareImagePath(Context context) {
        if (!img.isEmpty()) {
            imagePath = FileUtils.getImagePathFromUri(context, img);
        }
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getName() {
        return this.name;
    }

    public String getInfo() {
        return this.info;
    }

    public String getImg() {
        return this.img;
    }

    public String getImagePath() {
        return this.imagePath;
    }
}
