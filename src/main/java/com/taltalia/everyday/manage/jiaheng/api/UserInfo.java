/*
 * Holds one user's id, name, picture URL, phone and an optional start/end time span, all read from
 * a JSON object when it is constructed. Missing or null text fields stay empty strings, a missing
 * uid stays 0, and missing times stay null. loadImage must be called separately to resolve a local
 * path for the picture.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;

import com.taltalia.everyday.manage.jiaheng.coach.image.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
  private int userId;
  private String name;
  private String imageUrl;
  private String imagePath;
  private String phone;
  private Long startTime;
  private Long endTime;

  public UserInfo(JSONObject jsonObject) {
    userId = 0;
    name = "";
    imageUrl = "";
    imagePath = "";
    phone = "";

    try {
      if (jsonObject.has("uid")) {
        userId = jsonObject.getInt("uid");
      }

      if (jsonObject.has("name") && !jsonObject.isNull("name")) {
        name = jsonObject.getString("name");
      }

      if (jsonObject.has("img") && !jsonObject.isNull("img")) {
        imageUrl = jsonObject.getString("img");
      }

      if (jsonObject.has("phone") && !jsonObject.isNull("phone")) {
        phone = jsonObject.getString("phone");
      }

      // Server times are in seconds; stored as milliseconds.
      if (jsonObject.has("start_time")) {
        // Example: 1700 seconds becomes 1700000 milliseconds. The product is a long, so it does
        // not overflow as an int would.
        startTime = jsonObject.getLong("start_time") * 1000;
      }

      if (jsonObject.has("end_time")) {
        endTime = jsonObject.getLong("end_time") * 1000;
      }

    } catch (JSONException e) {
      // A non-numeric or null uid, or a non-numeric time, ends parsing here. Fields set earlier
      // keep their parsed values; later ones keep their defaults.
      e.printStackTrace();
    }
  }

  public int getUserId() {
    return userId;
  }

  void loadImage(Context applicationContext) {
    if (imageUrl == null || imageUrl.isEmpty()) {
      return;
    }
    imagePath = FileUtils.getImagePathFromUri(applicationContext, imageUrl);
  }

  public String getName() {
    return name;
  }

  public String getPhone() {
    return phone;
  }

  public Long getStartTime() {
    return startTime;
  }

  public Long getEndTime() {
    return endTime;
  }

}
