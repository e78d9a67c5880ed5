/*
 * Represents one booked lesson parsed from a server JSON object, converting its second-based
 * timestamps to milliseconds. The card type is attached afterwards through setCardType, and
 * confirmation is derived by comparing the confirm and record times.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Lesson {
    private String coachName = "";

    public int getUid() {
        return uid;
    }

    private int id;
    private int uid;
    private int coachId;
    private int memberCardId;
    private long startTime;
    private long endTime;
    private long recordTime;
    private long confirmTime;
    private long confirmType;

    /**
     * Set by LessonRecordManager from the member card's type; null until setCardType is called.
     */
    private CardType cardType;

    /**
     * Package-private, so lessons are built only inside this package. uid comes from the caller,
     * not the JSON. Keys that are missing or JSON null leave 0 or an empty coach name. A
     * JSONException stops parsing and keeps the fields read so far.
     */
    Lesson(JSONObject jsonObject, int uid) {
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getInt("id");
            }
            this.uid = uid;
            if (jsonObject.has("cid") && !jsonObject.isNull("cid")) {
                this.coachId = jsonObject.getInt("cid");
            }
            if (jsonObject.has("member_card_id") && !jsonObject.isNull("member_card_id")) {
                this.memberCardId = jsonObject.getInt("member_card_id");
            }
            if (jsonObject.has("cname") && !jsonObject.isNull("cname")) {
                this.coachName = jsonObject.getString("cname");
            }
            if (jsonObject.has("start_time") && !jsonObject.isNull("start_time")) {
                // Converts seconds to milliseconds: a start_time of 1500 becomes 1500000.
                this.startTime = jsonObject.getLong("start_time") * 1000;
            }
            if (jsonObject.has("end_time") && !jsonObject.isNull("end_time")) {
                this.endTime = jsonObject.getLong("end_time") * 1000;
            }
            if (jsonObject.has("record_time") && !jsonObject.isNull("record_time")) {
                this.recordTime = jsonObject.getLong("record_time") * 1000;
            }
            if (jsonObject.has("confirm_time") && !jsonObject.isNull("confirm_time")) {
                this.confirmTime = jsonObject.getLong("confirm_time") * 1000;
            }
            if (jsonObject.has("confirm_type") && !jsonObject.isNull("confirm_type")) {
                // confirm_type is read as an int and widened into the long field.
                this.confirmType = jsonObject.getInt("confirm_type");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public int getCoachId() {
        return coachId;
    }

    public int getMemberCardId() {
        return memberCardId;
    }

    public String getCoachName() {
        return coachName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public CardType getCardType() {
        return cardType;
    }

    /**
     * True when confirmTime is at or after recordTime; for example, a record time of 2000 ms and a
     * confirm time of 1000 ms gives false. When neither key was present both are 0, so the lesson
     * reports confirmed.
     */
    public boolean isConfirmed() {
        if (this.confirmTime >= this.recordTime) {
            return true;
        }
        return false;
    }
}
