/*
 * Turns one booking object from a JSON reply into a read-only value. The ints id, cid and price
 * are read directly, the four timestamps are converted from seconds to milliseconds, and name,
 * phone and typename are copied as strings. A field missing from the JSON keeps its default: null
 * for the timestamps, 0 for the ints and an empty string for text. The values are reached only
 * through the getters.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Booking {
    private int orderId;
    private int coachId;
    private Long startTime;
    private Long endTime;
    private Long recordTime;
    private Long confirmTime;
    private String note = "";
    private String name = "";
    private String phone = "";
    private String typeName = "";
    private int price;

    public Booking(JSONObject json) {
        try {
            if (json.has("id")) {
                orderId = json.getInt("id");
            }

            if (json.has("cid")) {
                coachId = json.getInt("cid");
            }

            if (json.has("start_time")) {
                // Timestamps arrive in seconds and are kept in milliseconds, so 90 becomes 90000.
                // An absent key leaves the field null, so callers must check before unboxing.
                startTime = json.getLong("start_time") * 1000;
            }

            if (json.has("end_time")) {
                endTime = json.getLong("end_time") * 1000;
            }

            if (json.has("record_time")) {
                recordTime = json.getLong("record_time") * 1000;
            }
            if (json.has("confirm_time")) {
                confirmTime = json.getLong("confirm_time") * 1000;
            }

            if (json.has("name") && !json.isNull("name")) {
                name = json.getString("name");
            }

            if (json.has("phone") && !json.isNull("phone")) {
                phone = json.getString("phone");
            }

            if (json.has("typename") && !json.isNull("typename")) {
                typeName = json.getString("typename");
            }

            if (json.has("price")) {
                price = json.getInt("price");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getOrderId() {
        return orderId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getConfirmTime() {
        return confirmTime;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public int getPrice() {
        return price;
    }

    public String getTypeName() {
        return typeName;
    }
}
