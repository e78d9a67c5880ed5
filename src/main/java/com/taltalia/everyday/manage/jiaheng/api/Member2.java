/*
 * Holds one member's profile as returned by the server: identity, contact details, body data,
 * remaining count, validity time, an optional supplement profile, and a member-card list supplied
 * separately. Instances come either from the full constructor or from a JSON object plus the
 * caller's gym id. The JSON path converts second-based times to milliseconds and maps the ismale
 * boolean to 1 or 0. The local image path is filled only by prepareImagePath, and setters let
 * callers update remain, validate, the card list and the supplement profile after parsing. Because
 * the class is Serializable, every field type stored here must also be serializable for
 * serialization to succeed.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;

import com.taltalia.everyday.manage.jiaheng.coach.image.FileUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Member2 implements Serializable {

    private int uid;
    private int gid;
    private String img = "";
    private String imagePath = "";
    private String name = "";
    private String phone = "";
    private int remain;
    private String nickname = "";
    private int isMale;
    private int height;
    private String idCard = "";
    private long birthday;
    private long validate;
    private ArrayList<MemberCard> memberCards = new ArrayList<MemberCard>();
    private UserProfile supplementUser;

    /**
     * Stores memberCards and supplementUser as given, so passing null leaves getMemberCards or
     * getSupplementUser returning null.
     */
    Member2(int uid, int gid, String img, String imagePath, String name, String phone, int remain, String nickname,
            int isMale, int height, String idCard, long birthday, long validate, ArrayList<MemberCard> memberCards, UserProfile supplementUser) {
        this.uid = uid;
        this.gid = gid;
        this.img = img;
        this.imagePath = imagePath;
        this.name = name;
        this.phone = phone;
        this.remain = remain;
        this.nickname = nickname;
        this.isMale = isMale;
        this.height = height;
        this.idCard = idCard;
        this.birthday = birthday;
        this.validate = validate;
        this.memberCards = memberCards;
        this.supplementUser = supplementUser;
    }

    /**
     * gid comes from the caller. A field that is absent or JSON null keeps 0, "", or null for
     * supplementUser. memberCards is never read from the JSON and stays empty until setMemberCards
     * is called.
     */
    Member2(JSONObject jsonObject, int gid) {
        // A JSONException, such as ismale holding a non-boolean, ends parsing at that key: fields
        // read earlier keep their values and later ones keep their defaults.
        try {
            if (jsonObject.has("uid") && !jsonObject.isNull("uid")) {
                this.uid = jsonObject.getInt("uid");
            }
            this.gid = gid;
            if (jsonObject.has("phone") && !jsonObject.isNull("phone")) {
                this.phone = jsonObject.getString("phone");
            }
            if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                this.name = jsonObject.getString("name");
            }
            if (jsonObject.has("img") && !jsonObject.isNull("img")) {
                this.img = jsonObject.getString("img");
            }
            if (jsonObject.has("nickname") && !jsonObject.isNull("nickname")) {
                this.nickname = jsonObject.getString("nickname");
            }
            if (jsonObject.has("validate") && !jsonObject.isNull("validate")) {
                this.validate = jsonObject.getLong("validate") * 1000;     //    这里转化为毫秒
            }
            if (jsonObject.has("remain") && !jsonObject.isNull("remain")) {
                this.remain = jsonObject.getInt("remain");
            }
            if (jsonObject.has("ismale") && !jsonObject.isNull("ismale")) {
                // true becomes 1 and false becomes 0. isMale stays 0 when the key is missing, the
                // same as false.
                this.isMale = jsonObject.getBoolean("ismale") ? 1 : 0;
            }

            if (jsonObject.has("birthday") && !jsonObject.isNull("birthday")) {
                this.birthday = jsonObject.getLong("birthday") * 1000;     //    这里转化为毫秒
            }
            if (jsonObject.has("height") && !jsonObject.isNull("height")) {
                this.height = jsonObject.getInt("height");
            }
            if (jsonObject.has("id_card") && !jsonObject.isNull("id_card")) {
                this.idCard = jsonObject.getString("id_card");
            }
            if (jsonObject.has("supplement_user") && !jsonObject.isNull("supplement_user")) {
                // The nested object is handed to UserProfile whole. A supplement_user value that
                // is not an object throws and stops parsing here.
                this.supplementUser = new UserProfile(jsonObject.getJSONObject("supplement_user"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getUid() {
        return uid;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    /**
     * Takes milliseconds, the same unit the JSON constructor stores.
     */
    public void setValidate(long validate) {
        this.validate = validate;
    }

    /**
     * Package-private. imagePath stays empty unless img is non-empty, in which case it takes the
     * value FileUtils.getImagePathFromUri returns.
     */
    void prepareImagePath(Context context) {
        if (!img.isEmpty()) {
            imagePath = FileUtils.getImagePathFromUri(context, img);
        }
    }

    public void setSupplementUser(UserProfile supplementUser) {
        this.supplementUser = supplementUser;
    }

    /**
     * Keeps the list reference itself. getMemberCards returns that same list, so changes to it
     * show through this member.
     */
    public void setMemberCards(ArrayList<MemberCard> memberCards) {
        this.memberCards = memberCards;
    }

    public int getGid() {
        return gid;
    }

    public String getImg() {
        return img;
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

    public int getRemain() {
        return remain;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Returns the 1 or 0 stored from ismale, not a boolean.
     */
    public int isMale() {
        return isMale;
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

    public long getValidate() {
        return validate;
    }

    public ArrayList<MemberCard> getMemberCards() {
        return memberCards;
    }

    public UserProfile getSupplementUser() {
        return supplementUser;
    }
}
