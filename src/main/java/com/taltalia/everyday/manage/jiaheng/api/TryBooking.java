/*
 * Holds one try booking, either parsed from a server JSON object or rebuilt by TryRepository from
 * a row of the local try table. All times are kept in milliseconds; TryRepository divides them by
 * 1000 when writing to SQLite or sending reserve_time. The local image path is set by the row
 * constructor or later by loadImagePath, never by the JSON constructor.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;

import com.taltalia.everyday.manage.jiaheng.coach.image.FileUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TryBooking implements Serializable {
    private int id, uid, coachId, gymId;
    private long timestamp, confirmTimestamp, closeTimestamp, cancelTimestamp;
    private String nickname = "", coachName = "", phone = "", imageUri = "", imagePath = "", remark = "";

    /**
     * Used when loading from the database. Callers pass times already converted to milliseconds,
     * and the strings are stored as given, without the null handling the JSON constructor applies.
     */
    TryBooking(int id, int uid, int coachId, int gymId, String nickname, String coachName, String phone, String imageUri, String imagePath, long timestamp, long confirmTimestamp, String remark, long closeTimestamp, long cancelTimestamp) {
        this.id = id;
        this.uid = uid;
        this.coachId = coachId;
        this.gymId = gymId;
        this.nickname = nickname;
        this.coachName = coachName;
        this.phone = phone;
        this.imageUri = imageUri;
        this.imagePath = imagePath;
        this.timestamp = timestamp;
        this.confirmTimestamp = confirmTimestamp;
        this.remark = remark;
        this.closeTimestamp = closeTimestamp;
        this.cancelTimestamp = cancelTimestamp;
    }

    // The server sends times in seconds; they are kept here in milliseconds.
    TryBooking(JSONObject tryBooking) {
        try {
            // The numeric keys are checked with has only, unlike the text keys, so a JSON null
            // there makes getInt or getLong throw; the catch then leaves that field and all later
            // ones at their defaults.
            if (tryBooking.has("id")) {
                this.id = tryBooking.getInt("id");
            }
            if (tryBooking.has("uid")) {
                this.uid = tryBooking.getInt("uid");
            }
            if (tryBooking.has("cid")) {
                this.coachId = tryBooking.getInt("cid");
            }
            if (tryBooking.has("gid")) {
                this.gymId = tryBooking.getInt("gid");
            }
            if (tryBooking.has("nickname") && !tryBooking.isNull("nickname")) {
                this.nickname = tryBooking.getString("nickname");
            }
            if (tryBooking.has("cname") && !tryBooking.isNull("cname")) {
                this.coachName =tryBooking.getString("cname");
            }
            if (tryBooking.has("phone") && !tryBooking.isNull("phone")) {
                this.phone = tryBooking.getString("phone");
            }
            // The JSON key img maps to imageUri; the local path is resolved separately.
            if (tryBooking.has("img") && !tryBooking.isNull("img")) {
                this.imageUri = tryBooking.getString("img");
            }
            if (tryBooking.has("timestamp")) {
                // For example, a timestamp of 1700000000 seconds becomes 1700000000000
                // milliseconds; multiplying as a long avoids the overflow an int would hit.
                this.timestamp = tryBooking.getLong("timestamp") * 1000L;
            }
            // reserve_time is held as the confirm time, and modifyTry sends it back under the same
            // key in seconds.
            if (tryBooking.has("reserve_time")) {
                this.confirmTimestamp = tryBooking.getLong("reserve_time") * 1000L;
            }
            if (tryBooking.has("remarks") && !tryBooking.isNull("remarks")) {
                this.remark = tryBooking.getString("remarks");
            }
            if (tryBooking.has("close_time")) {
                this.closeTimestamp = tryBooking.getLong("close_time") * 1000L;
            }
            if (tryBooking.has("cancel_time")) {
                this.cancelTimestamp = tryBooking.getLong("cancel_time") * 1000L;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    void loadImagePath(Context context) {
        // Skipping an empty URI keeps imagePath as it was, so a booking without an image never
        // calls FileUtils.
        if (!imageUri.isEmpty()) {
            imagePath = FileUtils.getImagePathFromUri(context, imageUri);
        }
    }

    public int getUid() {
        return uid;
    }

    public int getCoachId() {
        return coachId;
    }

    public int getGymId() {
        return gymId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCoachName() {
        return coachName;
    }

    public String getPhone() {
        return phone;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getImagePath() {
        return imagePath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getConfirmTimestamp() {
        return confirmTimestamp;
    }

    public String getRemark() {
        return remark;
    }

    public long getCloseTimestamp() {
        return closeTimestamp;
    }

    public long getCancelTimestamp() {
        return cancelTimestamp;
    }
}
