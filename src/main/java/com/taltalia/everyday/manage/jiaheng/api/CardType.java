/*
 * Holds one card type of a store: its name, an integer type code and a price. It can be built from
 * values or from a JSON object whose price is given in integer hundredths and stored divided by
 * 100.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CardType implements Serializable {

    private int id;
    private int storeId;
    private String name = "";
    private int type;
    private double price;

    /**
     * Leaves every field at its default, which is 0 for the numbers and an empty name.
     */
    public CardType() {}

    public CardType(int id, int storeId,String name, int type, double price){
        this.id = id;
        this.storeId = storeId;
        this.name = name;
        this.type = type;
        this.price = price;
    }

    /**
     * Reads each key only when it is present and not JSON null, so absent keys keep 0 or the empty
     * name. storeId comes from the caller, not from the JSON.
     */
    CardType(JSONObject json,int storeId) {
        try {
            if (json.has("id")&& !json.isNull("id")) {
                this.id = json.getInt("id");
            }
            this.storeId = storeId;
            if (json.has("name") && !json.isNull("name")) {
                this.name = json.getString("name");
            }
            if (json.has("type") && !json.isNull("type")) {
                this.type = json.getInt("type");
            }
            if (json.has("price") && !json.isNull("price")) {
                // The price is read as an integer and divided by 100, so 1250 becomes 12.5. getInt
                // truncates a fractional value first, so 1250.7 also gives 12.5.
                this.price = ((double) json.getInt("price")) / 100;
            }


        } catch (JSONException e) {
            // On a parse error the fields read so far stay set and the rest keep their defaults.
            e.printStackTrace();
        }
    }

    public int getId(){
        return this.id;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStoreId(){
        return this.storeId;
    }


    public String getName(){
        return this.name;
    }

    public int getType(){
        return this.type;
    }

    public double getPrice(){
        return this.price;
    }


}
