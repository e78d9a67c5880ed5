/*
 * Holds one member card of a user at a gym: start and end times, total and learnt counts, a cancel
 * flag and an optional CardType. The JSON constructor reads only the card's own fields and takes
 * uid and gid from the caller. cardType stays null until setCardType attaches one, and
 * hasTypeThreeOrFour returns false until then.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberCard implements Serializable {
    private int id;
    private int gid ;
    private int uid;
    private int memberCardTypeId;
    private long startTime;
    private long endTime;
    private int total;
    private int learnt;
    private int isCanceled;
    private CardType cardType;

    /**
     * Takes every value as given, including a cardType that may be null. Times are stored in
     * whatever unit the caller passes, whereas the JSON constructor produces milliseconds.
     */
    MemberCard(int id,int gid, int uid,int memberCardTypeId, long startTime, long endTime, int total,
                      int learnt, int isCanceled,CardType cardType){

        this.id=id;
        this.gid = gid;
        this.uid=uid;
        this.memberCardTypeId=memberCardTypeId;
        this.startTime=startTime;
        this.endTime=endTime;
        this.total=total;
        this.learnt=learnt;
        this.isCanceled=isCanceled;
        this.cardType = cardType;
    };

    /**
     * The arguments come as uid then gid, the reverse of the field order in the other constructor.
     * Each key is read only if it is present and not JSON null, so missing keys keep 0.
     */
    MemberCard(JSONObject json,int uid,int gid){
        try {
            if (json.has("id")&& !json.isNull("id"))
                this.id=json.getInt("id");
            this.gid = gid;
            this.uid=uid;
            if (json.has("member_card_type_id")&& !json.isNull("member_card_type_id"))
                this.memberCardTypeId=json.getInt("member_card_type_id");
            if (json.has("start_time")&& !json.isNull("start_time"))
                this.startTime=json.getLong("start_time")*1000;
            if (json.has("end_time")&& !json.isNull("end_time"))
                this.endTime=json.getLong("end_time")*1000;
            if (json.has("total")&& !json.isNull("total"))
                this.total=json.getInt("total");
            if (json.has("learnt")&& !json.isNull("learnt"))
                this.learnt=json.getInt("learnt");
            if (json.has("is_canceled")&& !json.isNull("is_canceled"))
                this.isCanceled=json.getInt("is_canceled");

        }catch (JSONException e){
            // A parse error is only logged, and the fields read before it stay set.
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public int getGid() {
        return gid;
    }

    public int getUid() {
        return uid;
    }

    public int getMemberCardTypeId(){return memberCardTypeId;}

    public long getStartTime(){return startTime;}

    public long getEndTime(){return endTime;}

    public int getTotal(){
        return total;
    }

    public int getLearnt(){
        return learnt;
    }

    public int getIsCanceled(){return isCanceled;}

    public CardType getCardType() {
        return cardType;
    }

    /**
     * Returns true only for type codes 3 and 4. The result is a boxed Boolean but is never null.
     */
    public Boolean hasTypeThreeOrFour(){
        // A card whose type is not cached has no type to check.
        return cardType!=null&&(cardType.getType()==4||cardType.getType()==3);
    }

}
