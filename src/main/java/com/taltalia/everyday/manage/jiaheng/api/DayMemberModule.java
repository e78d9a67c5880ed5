/*
 * Keeps a local SQLite copy of one store's members, their cards, supplement profiles and card
 * types in step with a remote API, and answers lookups from that copy. Each network method posts
 * form parameters through ApiClient's secure client and turns HTTP failure codes into a
 * ResponseStatus for the callback. On success it parses the "result.data" JSON into model objects
 * and writes them to the database before handing them to the callback. Member, card and card-type
 * queries filter on the store id from AdminManager. Models hold times in milliseconds and prices
 * as amounts, while the wire and the tables use whole seconds and integer cents.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import cz.msebera.android.httpclient.Header;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

/**
 * Eagerly created singleton with no fields besides the instance. All state lives in the database
 * and in AdminManager's current store id, so every caller sees the same data.
 */
public class DayMemberModule {
    private static DayMemberModule ourInstance = new DayMemberModule();

    private DayMemberModule() {
    }

    public static DayMemberModule getInstance() {
        return ourInstance;
    }

    //region 网络请求
    // 获取列表
    public void fetchAllMembers(final int start, final int span, final Context context, final ChoiceListCallback callback) {
        // Pages through members, sending start and span unchanged. Unlike the single-member
        // methods, it keeps lessons remaining and expiry as parsed instead of recomputing them.
        // Saving each member replaces that member's stored cards with the parsed ones.
        Log.d("DayMemberModule:", "getAllMember");
        final String url = ApiClient.baseUrl + "/members/listAll";
        RequestParams params = new RequestParams();
        params.put("start", start);
        params.put("span", span);
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Starts from the network-failure status, and only 400, 401 and 500 override it. A
                // 404 or 503 therefore reaches the callback as DAY_DATA_NETWORK_ACCESS_FAIL.
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                } else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    // org.json's getJSONObject and getJSONArray throw JSONException when the key
                    // is missing or has the wrong type. The catch below reports that as
                    // DAY_DATA_FAIL, and nothing is saved.
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    JSONArray membersJson = json.getJSONArray("data");
                    if (membersJson != null) {
                        ArrayList<Member2> members = parseMembers(membersJson, context);
                        // Saving before onSuccess means a callback that rereads the database, for
                        // example through getAllMembers, already sees this page.
                        saveMembers(members, context);
                        callback.onSuccess(members);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    //获取会员详情
    public void fetchMemberDetail(final int uid, final Context context, final ChoiceListCallback callback) {
        // Fetches one member by uid. A 409 reply maps to DAY_DATA_ID_NOT_EXIST, as it does in
        // deleteSupplementUser.
        Log.d("DayMemberModule:", "getMemberDetail");
        final String url = ApiClient.baseUrl + "/members/view";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                } else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 409) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_ID_NOT_EXIST;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    JSONObject memberJson = json.getJSONObject("data");
                    if (memberJson != null) {
                        // Wraps the single object in an array so parseMembers can be reused.
                        // parseMembers drops elements that fail to parse, so get(0) below relies
                        // on this object having parsed.
                        JSONArray membersJson = new JSONArray();
                        membersJson.put(memberJson);
                        ArrayList<Member2> members = parseMembers(membersJson, context);
                        Member2 m = members.get(0);
                        // Recomputes remain and validate from the parsed cards, then puts the
                        // updated object back as the only list entry before saving and reporting.
                        m = refreshMemberStats(m);
                        members.clear();
                        members.add(m);
                        saveMembers(members, context);
                        callback.onSuccess(members);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    //根据未锁定的会员产品重新计算剩余课时和会员到期时间
    private Member2 refreshMemberStats(Member2 m) {
        // Canceled cards count toward nothing. Unexpired cards add their unused lessons. The
        // expiry becomes the latest end time of any uncanceled card, expired or not. Example: an
        // uncanceled card with total 10 and learnt 4 that ends tomorrow, one with total 5 and
        // learnt 5 that ended last week, and one canceled card give remain 6 and validate equal to
        // tomorrow's end. With no uncanceled card, remain becomes 0.
        int lessonRemain = 0;
        long memberTime = -1;
        for (MemberCard card : m.getMemberCards()) {
            // A positive getIsCanceled value excludes the card. This is the value stored in the
            // is_block column, so cards reported blocked drop out of both totals.
            if (card.getIsCanceled() > 0)
                continue;

            // An expired card still competes for the expiry below but adds no lessons.
            if (card.getEndTime() > AppUtils.getCurrentTime()) {
                lessonRemain += card.getTotal() - card.getLearnt();
            }
            if (card.getEndTime() >= memberTime) {
                memberTime = card.getEndTime();
            }
        }
        m.setRemain(lessonRemain);
        // Overwrites validate only when at least one uncanceled card was seen; otherwise the
        // member's previous expiry stands.
        if (memberTime != -1) {
            m.setValidate(memberTime);
        }
        return m;
    }

    //新增会员产品类型
    public void addMemberCardType(final int type, final String name, final double price, final Context context, final SlotListCallback callback) {
        // Creates a card type. The server's returned object is parsed and saved rather than the
        // arguments, so the local row carries whatever id and values the server sent back. The
        // callback gets a one-element list.
        Log.d("DayMemberModule:", "addMemberCardType");
        final String url = ApiClient.baseUrl + "/memberCardTypes/add";
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("name", name);
        // Prices travel as whole cents: 12.5 becomes 1250.
        params.put("price", (int) Math.round(100 * price));
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                } else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    JSONObject memberCardTypeJson = json.getJSONObject("data");
                    if (memberCardTypeJson != null) {
                        JSONArray memberCardType = new JSONArray();
                        memberCardType.put(memberCardTypeJson);
                        // parseMemberCardTypes stamps the current store id on the type, and
                        // saveMemberCardTypes keys the row by that id and the server's id.
                        ArrayList<CardType> cardTypes = parseMemberCardTypes(memberCardType, context);
                        saveMemberCardTypes(cardTypes, context);
                        callback.onSuccess(cardTypes);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    //修改会员产品
    public void modifyMemberCard(final int id, final String field, final String val, final int uid, final Context context, final ChoiceListCallback callback) {
        // Changes one field of a card; field is used verbatim as the form key and val as its
        // string value. The returned card is saved first. The member is then reloaded from the
        // database so that its card list includes the change, recomputed and resaved. uid must
        // name a member already in the local table, because getMember reads only that table.
        Log.d("DayMemberModule:", "modifyMemberCard");
        final String url = ApiClient.baseUrl + "/memberCards/modify";
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put(field, val);
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                } else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    JSONObject memberCardJson = json.getJSONObject("data");
                    if (memberCardJson != null) {
                        // parseMemberCard is given the caller's uid and the current store id, and
                        // it looks up the card's type in the local card-type table.
                        int gid = AdminManager.getInstance().getGid(context);
                        MemberCard modifiedCard = parseMemberCard(memberCardJson, uid, gid, context);
                        // Order matters: the card row must be written before getMember reads the
                        // member's cards back. Otherwise refreshMemberStats would work from the
                        // old card.
                        saveMemberCard(modifiedCard, context);
                        Member2 m = getMember(uid, context);
                        m = refreshMemberStats(m);
                        ArrayList<Member2> members = new ArrayList<>();
                        members.add(m);
                        // saveMembers deletes and reinserts all of this member's card rows from
                        // the reloaded list, which already contains the card saved above.
                        saveMembers(members, context);
                        callback.onSuccess(members);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    //拉黑/加锁会员产品
    public void setMemberCardBlocked(final int id, final int val, final int uid, final Context context, final ChoiceListCallback callback) {
        // Sends val as is_blocked for one card. The follow-up mirrors modifyMemberCard. If the
        // saved canceled value of the returned card is positive, the card stops counting toward
        // remain and validate.
        Log.d("DayMemberModule:", "keyOrBlockMemberCard");
        final String url = ApiClient.baseUrl + "/memberCards/block";
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("is_blocked", val);
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                } else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    JSONObject memberCardJson = json.getJSONObject("data");
                    if (memberCardJson != null) {
                        // Same sequence as in modifyMemberCard: store the card, reload the member,
                        // recompute, then save the member and its full card list.
                        int gid = AdminManager.getInstance().getGid(context);
                        MemberCard blockedCard = parseMemberCard(memberCardJson, uid, gid, context);
                        saveMemberCard(blockedCard, context);
                        Member2 m = getMember(uid, context);
                        m = refreshMemberStats(m);
                        ArrayList<Member2> members = new ArrayList<>();
                        members.add(m);
                        saveMembers(members, context);
                        callback.onSuccess(members);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    //新增补充用户信息
    public void setSupplementUser(final int uid, final String phone, final String name, final int sex, final Long birthday, final int height, final String idCard,
                                  final int coachId, final Context context, final ChoiceListCallback callback) {
        // Attaches a supplement profile to member uid. Optional fields use sentinels: an empty
        // name or idCard, or -1 for sex, birthday, height or coachId, leaves that parameter out of
        // the request. name and idCard must be non-null because isEmpty is called on them.
        // birthday must be non-null because it is unboxed for the -1 comparison.
        Log.d("DayMemberModule:", "setSupplementUser");
        final String url = ApiClient.baseUrl + "/members/addSupplementUser";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("phone", phone);
        if (!name.isEmpty()) {
            params.put("name", name);
        }
        if (sex != -1) {
            params.put("ismale", sex);
        }
        if (birthday != -1) {
            // Sent in whole seconds; integer division drops the remainder, so 90,500 ms becomes
            // 90.
            params.put("birthday", birthday / 1000);
        }
        if (height != -1) {
            params.put("height", height);
        }
        if (!idCard.isEmpty()) {
            params.put("id_card", idCard);
        }
        if (coachId != -1) {
            params.put("cid", coachId);
        }
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // 409, 410 and 411 map to DAY_DATA_SHOULD_NOT_HAS_MORE_SUPPLEMENT,
                // DAY_DATA_NO_COUPLE_CARD and DAY_DATA_PHONE_ERROR_FORMAT. addMember maps 410 to
                // the phone-format status instead, so the same code means different things on
                // different endpoints.
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                } else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 409) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_SHOULD_NOT_HAS_MORE_SUPPLEMENT;
                } else if (statusCode == 410) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NO_COUPLE_CARD;
                } else if (statusCode == 411) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_PHONE_ERROR_FORMAT;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    JSONObject supplementUserJson = json.getJSONObject("data");
                    if (supplementUserJson != null) {
                        // The member is not reparsed. The cached member is reloaded by uid and
                        // only its supplement profile is replaced, so its cards and lesson counts
                        // stay as stored. saveMembers then writes the new supplement_uid and
                        // upserts the profile row.
                        UserProfile supplementUser = new UserProfile(supplementUserJson);
                        Member2 m = getMember(uid, context);
                        m.setSupplementUser(supplementUser);
                        ArrayList<Member2> members = new ArrayList<>();
                        members.add(m);
                        saveMembers(members, context);
                        callback.onSuccess(members);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    //修改用户
    public void modifyMember(final int uid, String field, final String val, final Context context, final StringCallback callback) {
        // Posts to the same endpoint as modifyMemberFields but treats the reply as a profile. It
        // upserts only the supplement_users row with that profile's id, leaves the member row
        // untouched, and reports an empty string.
        Log.d("DayMemberModule:", "modifyMember");
        String url = ApiClient.baseUrl + "/members/modify";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put(field, val);
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                } else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    JSONObject modifiedUserJson = json.getJSONObject("data");
                    if (modifiedUserJson != null) {
                        UserProfile modifiedUser = new UserProfile(modifiedUserJson);
                        // storeSupplementUser opens and closes its own connection, since no member
                        // is being saved here.
                        storeSupplementUser(modifiedUser, context);
                        callback.onSuccess("");
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    //修改会员信息
    public void modifyMemberFields(final int uid, final String field, final String val, final Context context, final ChoiceListCallback callback) {
        // Same request as modifyMember. Here the reply is parsed as a full member with cards, its
        // stats are recomputed, and the member row, profile and all its card rows are rewritten.
        Log.d("DayMemberModule:", "modifyMember");
        String url = ApiClient.baseUrl + "/members/modify";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put(field, val);
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                } else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    JSONObject memberJson = json.getJSONObject("data");
                    if (memberJson != null) {
                        JSONArray membersJson = new JSONArray();
                        membersJson.put(memberJson);

                        ArrayList<Member2> members = parseMembers(membersJson, context);
                        Member2 m = members.get(0);
                        m = refreshMemberStats(m);
                        members.clear();
                        members.add(m);
                        saveMembers(members, context);
                        callback.onSuccess(members);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    //获取全部会员类型
    public void fetchAllMemberCardTypes(final Context context, final SlotListCallback callback) {
        // Replaces the store's whole card-type cache. Parsing finishes first; then every row for
        // the current store is deleted and the parsed list is inserted, so types missing from the
        // reply vanish locally. If the reply cannot be parsed, the catch is reached before the
        // delete and the old cache survives.
        Log.d("DayMemberModule:", "getAllMemberCardType");
        String url = ApiClient.baseUrl + "/memberCardTypes/listAll";
        RequestParams params = new RequestParams();
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                } else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    JSONArray memberCardTypes = json.getJSONArray("data");
                    if (memberCardTypes != null) {
                        ArrayList<CardType> cardTypes = parseMemberCardTypes(memberCardTypes, context);
                        int gid = AdminManager.getInstance().getGid(context);
                        // Clears by the current store id. parseMemberCardTypes stamps that same id
                        // on each parsed type, so the insert refills exactly the store whose rows
                        // were removed.
                        deleteMemberCardTypes(gid, context);
                        saveMemberCardTypes(cardTypes, context);
                        callback.onSuccess(cardTypes);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    //修改会员产品类型
    public void modifyMemberCardType(final CardType mct, final Context context, final SlotListCallback callback) {
        // Sends every field of the card type, with the price in cents. 1.15 becomes 115 because
        // Math.round is used; a plain cast of 1.15 * 100, which is 114.99999999999999 as a double,
        // would give 114.
        Log.d("DayMemberModule:", "modifyMemberCardType");
        String url = ApiClient.baseUrl + "/memberCardTypes/modify";
        RequestParams params = new RequestParams();
        params.put("id", mct.getId());
        params.put("type", mct.getType());
        params.put("name", mct.getName());
        params.put("price", (int) Math.round(mct.getPrice() * 100));
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                } else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    JSONObject modifiedCardTypeJson = json.getJSONObject("data");
                    if (modifiedCardTypeJson != null) {
                        JSONArray memberCardType = new JSONArray();
                        memberCardType.put(modifiedCardTypeJson);
                        // Only the server's returned version is saved; mct itself is not written.
                        // The row is found by id and store id and updated in place.
                        ArrayList<CardType> cardTypes = parseMemberCardTypes(memberCardType, context);
                        saveMemberCardTypes(cardTypes, context);
                        callback.onSuccess(cardTypes);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    //新增会员产品
    public void addMemberCard(final String phone, final int gid, final int memberCardTypeId, final long startTime, final long endTime, final int itemAmount, final Context context, final ChoiceListCallback callback) {
        // Adds a card for the member with this phone through the members/add endpoint, the same
        // one addMember uses. It sends the card type, the period in seconds and the item amount.
        // The reply is a full member, which is recomputed and cached like in fetchMemberDetail.
        Log.d("DayMemberModule:", "addMemberCard");
        String url = ApiClient.baseUrl + "/members/add";
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("member_card_type_id", memberCardTypeId);
        // Milliseconds become seconds by integer division, so 5,999 ms is sent as 5.
        params.put("start_time", startTime / 1000);
        params.put("end_time", endTime / 1000);
        params.put("item_amount", itemAmount);
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                }else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    JSONObject memberJson = json.getJSONObject("data");
                    if (memberJson != null) {
                        JSONArray membersJson = new JSONArray();
                        membersJson.put(memberJson);
                        ArrayList<Member2> m = parseMembers(membersJson, context);
                        Member2 mb = m.get(0);
                        mb = refreshMemberStats(mb);
                        m.clear();
                        m.add(mb);
                        saveMembers(m, context);
                        callback.onSuccess(m);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    //新建会员
    public void addMember(final String phone, final int memberCardTypeId, final long startTime, final long endTime, final int itemAmount, final String name,
                          final int sex, final long birthday, final int height, final String idCard,
                          final int coachId, final Context context, final ChoiceListCallback callback) {
        // Creates a member and a first card in one request. The optional profile fields use the
        // same sentinels as setSupplementUser, but here birthday is a primitive long, so only name
        // and idCard must be non-null.
        Log.d("DayMemberModule:", "addMember");
        String url = ApiClient.baseUrl + "/members/add";
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("member_card_type_id", memberCardTypeId);
        params.put("start_time", startTime / 1000);
        params.put("end_time", endTime / 1000);
        params.put("item_amount", itemAmount);

        if (!name.isEmpty()) {
            params.put("name", name);
        }
        if (sex != -1) {
            params.put("ismale", sex);
        }
        if (birthday != -1) {
            params.put("birthday", birthday / 1000);
        }
        if (height != -1) {
            params.put("height", height);
        }
        if (!idCard.isEmpty()) {
            params.put("id_card", idCard);
        }
        if (coachId != -1) {
            params.put("cid", coachId);
        }
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Only 400, 401, 410 and 500 are told apart; any other code, 409 included, is
                // reported as a network failure.
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                } else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 410) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_PHONE_ERROR_FORMAT;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    JSONObject memberJson = json.getJSONObject("data");
                    if (memberJson != null) {
                        JSONArray membersJson = new JSONArray();
                        membersJson.put(memberJson);
                        ArrayList<Member2> m = parseMembers(membersJson, context);
                        Member2 mb = m.get(0);
                        mb = refreshMemberStats(mb);
                        m.clear();
                        m.add(mb);
                        saveMembers(m, context);
                        callback.onSuccess(m);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    //模糊搜索会员
    public ArrayList<Member2> searchMembers(String key, Context context) {
        // Makes no network call and searches only the local table, so members never fetched are
        // not found. The key is wrapped in % on both sides: "138" matches any phone or name in the
        // current store that contains 138.
        return queryMembers(key, context);
    }

    //删除补充用户信息
    public void deleteSupplementUser(final int uid, final Context context, final ChoiceListCallback callback) {
        // On success the "data" value is read only to check that it exists. The cached member then
        // loses its supplement profile and is resaved with supplement_uid -1. The supplement_users
        // row itself is not deleted.
        Log.d("DayMemberModule:", "delete SupplementUser");
        String url = ApiClient.baseUrl + "/members/deleteSupplementUser";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 400) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                } else if (statusCode == 401) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 409) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_ID_NOT_EXIST;
                } else if (statusCode == 500) {
                    status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }

            @Override
            public void onSuccess(int response, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString).getJSONObject("result");
                    String messageRes = json.getString("data");
                    if (messageRes != null) {
                        Member2 m = getMember(uid, context);
                        // With a null profile, saveMembers writes sid -1 and saveSupplementUser
                        // does nothing, so only the link in the member row changes.
                        m.setSupplementUser(null);
                        ArrayList<Member2> modifiedMembers = new ArrayList<>();
                        modifiedMembers.add(m);
                        saveMembers(modifiedMembers, context);
                        callback.onSuccess(modifiedMembers);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }
    //endregion

    //region 从网络数据模型转换为本地数据模型
    //将网络请求解析出的成员转换为成员集合Member2
    private ArrayList<Member2> parseMembers(JSONArray userMemberJson, Context context) {
        // Builds one Member2 per array element, all stamped with the current store id. Each
        // element has its own try, so a malformed element is logged and skipped while the others
        // still parse. The returned list can therefore be shorter than the input, or empty.
        int gid = AdminManager.getInstance().getGid(context);
        ArrayList<Member2> members = new ArrayList<>();
        for (int i = 0; i < userMemberJson.length(); i++) {
            try {
                JSONObject memberJson = (JSONObject) userMemberJson.get(i);
                Member2 member = new Member2(memberJson, gid);
                // Runs before the member reaches saveMembers, which stores getImagePath in the
                // image_path column; the same holds for the supplement profile and
                // saveSupplementUser.
                member.prepareImagePath(context);
                if (member.getSupplementUser() != null) {
                    member.getSupplementUser().loadImagePath(context);
                }
                // Cards are set only when the key is present and not JSON null. Otherwise the list
                // is whatever Member2's constructor left, and saveMembers writes that list over
                // the member's stored cards.
                if (memberJson.has("member_cards") && !memberJson.isNull("member_cards")) {
                    // Passes the parsed member's uid and the store id down to every card of that
                    // member.
                    ArrayList<MemberCard> cards = parseMemberCards(memberJson.getJSONArray("member_cards"), member.getUid(), gid, context);
                    member.setMemberCards(cards);
                }
                members.add(member);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return members;
    }

    //将网络请求解析出的会员产品转换为会员产品集合MemberCard
    private ArrayList<MemberCard> parseMemberCards(JSONArray userMemberCardsJson, int uid, int gid, Context context) {
        // Uses a try per element, as parseMembers does. A card that fails to parse is dropped, and
        // its stored row disappears when saveMembers rewrites the member's cards.
        ArrayList<MemberCard> memberCards = new ArrayList<>();
        for (int i = 0; i < userMemberCardsJson.length(); i++) {
            try {
                JSONObject memberCardJson = userMemberCardsJson.getJSONObject(i);
                MemberCard memberCard = parseMemberCard(memberCardJson, uid, gid, context);
                memberCards.add(memberCard);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return memberCards;
    }

    //将网络请求解析出的会员产品转换为MemberCard
    private MemberCard parseMemberCard(JSONObject userMemberCardJson, int uid, int gid, Context context) {
        // Attaches the card type from the local member_card_type table by type id and store. If
        // that type has not been cached, the card's type is null, so fetching card types before
        // members gives cards their types.
        MemberCard memberCard = new MemberCard(userMemberCardJson, uid, gid);
        CardType cardType = loadMemberCardTypeById(memberCard.getMemberCardTypeId(), gid, context);
        memberCard.setCardType(cardType);
        return memberCard;
    }

    //将网络请求解析出的会员类型集合转换为CardType
    private ArrayList<CardType> parseMemberCardTypes(JSONArray memberCardTypes, Context context) {
        // Stamps every parsed type with the current store id, which saveMemberCardTypes uses as
        // the gid key. An element that fails to parse is skipped.
        int gid = AdminManager.getInstance().getGid(context);
        ArrayList<CardType> cardTypes = new ArrayList<>();
        for (int i = 0; i < memberCardTypes.length(); i++) {
            try {
                JSONObject memberCardTypeJson = (JSONObject) memberCardTypes.get(i);
                CardType cardType = new CardType(memberCardTypeJson, gid);
                cardTypes.add(cardType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cardTypes;
    }
    //endregion

    //region 持久化操作
    //region 获取会员信息
    //从数据库中读取特定uid会员
    private Member2 loadMember(int uid, Context context) {
        // Returns null when no row matches uid and store. If several rows matched, the loop would
        // keep the last; the save paths check for an existing uid and gid row before inserting.
        Log.d("DayMemberModule:", "LoadMember");
        int gid = AdminManager.getInstance().getGid(context);
        Member2 sMember = null;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM member WHERE uid=? AND gid=?;", new String[]{Integer.toString(uid), Integer.toString(gid)});
        while (cursor.moveToNext()) {
            // readMember runs its nested card, card-type and profile queries on this same db, so
            // db is closed only after the loop and the cursor are done.
            sMember = readMember(gid, cursor, db, context);
        }
        cursor.close();
        db.close();
        return sMember;
    }
    //从数据库游标中读取会员
    private Member2 readMember(int gid, Cursor cursor, SQLiteDatabase database, Context context) {
        // Reads by column position, so it depends on the member table's column order: 0 is uid,
        // and 2 through 13 run from image_uri to supplement_uid. Column 1 is not read; the store
        // id comes from the gid argument. Stored seconds become milliseconds, so 90 becomes
        // 90,000. Cards and the supplement profile are loaded through the same database handle.
        int uid = cursor.getInt(0);
        String imgUri = cursor.getString(2);
        String imgPath = cursor.getString(3);
        String name = cursor.getString(4);
        String phone = cursor.getString(5);
        int lessonRemain = cursor.getInt(6);
        String nickName = cursor.getString(7);
        int sex = cursor.getInt(8);
        int height = cursor.getInt(9);
        String idCard = cursor.getString(10);
        long birthDay = cursor.getLong(11) * 1000;
        long memberTime = cursor.getLong(12) * 1000;
        // saveMembers stores -1 when there is no supplement profile. loadSupplementUser returns
        // null when no row has the given id.
        int suppId = cursor.getInt(13);
        ArrayList<MemberCard> card = loadMemberCards(database, uid, gid, context);
        UserProfile supplementUser = loadSupplementUser(database, suppId, context);
        return new Member2(uid, gid, imgUri, imgPath, name, phone, lessonRemain, nickName, sex, height, idCard, birthDay, memberTime, card, supplementUser);
    }
    //从数据库中读取补充用户信息
    private UserProfile loadSupplementUser(SQLiteDatabase db, int id, Context context) {
        // Column 0 is not read because the id is already known. Birthday seconds become
        // milliseconds as in readMember. Only the cursor is closed, because db belongs to the
        // caller.
        UserProfile supplementUser = null;
        Cursor cursor = db.rawQuery("SELECT * FROM supplement_users WHERE id=?;", new String[]{Integer.toString(id)});
        if (cursor.moveToNext()) {
            String imgUri = cursor.getString(1);
            String imgPath = cursor.getString(2);
            String name = cursor.getString(3);
            String phone = cursor.getString(4);
            String nickName = cursor.getString(5);
            int gender = cursor.getInt(6);
            int height = cursor.getInt(7);
            String idCard = cursor.getString(8);
            Long birthDay = cursor.getLong(9) * 1000;
            supplementUser = new UserProfile(id, imgUri, imgPath, name, phone, nickName, gender, height, idCard, birthDay);
        }
        cursor.close();
        return supplementUser;
    }

    //从数据库中模糊查询手机号或姓名匹配的会员
    private ArrayList<Member2> queryMembers(String key, Context context) {
        // The key is bound as a parameter, so its text is never spliced into the SQL. A % or _
        // inside the key still acts as a LIKE wildcard.
        Log.d("DayMemberModule:", "QueryMemberCards");
        ArrayList<Member2> members = new ArrayList<>();
        int gid = AdminManager.getInstance().getGid(context);
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM member WHERE gid=? AND (phone LIKE ? OR name LIKE ?);", new String[]{Integer.toString(gid), "%" + key + "%", "%" + key + "%"});
        while (cursor.moveToNext()) {
            Member2 member = readMember(gid, cursor, db, context);
            members.add(member);
        }
        cursor.close();
        db.close();
        return members;
    }

    //从数据库中读取特定id，uid，gid的会员产品
    private MemberCard loadMemberCard(int memberCardId, int uid, int gid, Context context) {
        // Reads one card by id, member and store, or returns null when no row matches. Unlike
        // loadMemberCards, it opens and closes its own database. Columns 3 to 8 hold the type id,
        // start and end seconds, total, learnt and the is_block value.
        Log.d("DayMemberModule:", "QueryMemberCard");
        MemberCard sMemberCard = null;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM member_card WHERE id=? AND uid=? AND gid=?;", new String[]{Integer.toString(memberCardId), Integer.toString(uid), Integer.toString(gid)});
        if (cursor.moveToNext()) {
            int tid = cursor.getInt(3);
            long startTime = cursor.getLong(4) * 1000;
            long endTime = cursor.getLong(5) * 1000;
            int total = cursor.getInt(6);
            int learnt = cursor.getInt(7);
            int isCanceled = cursor.getInt(8);
            // loadMemberCardType reuses this handle, so it must run before db.close below.
            CardType pCardType = loadMemberCardType(db, tid, gid);
            sMemberCard = new MemberCard(memberCardId, gid, uid, tid, startTime, endTime, total, learnt, isCanceled, pCardType);
        }
        cursor.close();
        db.close();
        return sMemberCard;
    }

    //从数据库中读取特定uid，gid的会员产品
    private ArrayList<MemberCard> loadMemberCards(SQLiteDatabase db, int uid, int gid, Context context) {
        // Shares the caller's database and leaves closing it to the caller. Each row's card type
        // is looked up through the same handle, so a card whose type row is missing gets a null
        // type.
        Log.d("DayMemberModule:", "LoadAllMemberCardFromDb");
        ArrayList<MemberCard> memberCards = new ArrayList<>();
        Cursor mc = db.rawQuery("SELECT * FROM member_card WHERE uid=? AND gid=?;", new String[]{Integer.toString(uid), Integer.toString(gid)});
        while (mc.moveToNext()) {
            int mcid = mc.getInt(0);
            int tid = mc.getInt(3);
            long startTime = mc.getLong(4) * 1000;
            long endTime = mc.getLong(5) * 1000;
            int total = mc.getInt(6);
            int learnt = mc.getInt(7);
            int isCanceled = mc.getInt(8);
            CardType pCardType = loadMemberCardType(db, tid, gid);
            MemberCard mcd = new MemberCard(mcid, gid, uid, tid, startTime, endTime, total, learnt, isCanceled, pCardType);
            memberCards.add(mcd);
        }
        mc.close();
        return memberCards;
    }

    //从数据库中读取当前gid的全部会员
    private ArrayList<Member2> loadAllMembers(Context context) {
        // Loads every member of the current store with cards and supplement profile. This costs
        // one card query and one profile query per member, plus one card-type query per card.
        Log.d("DayMemberModule:", "LoadAllMemberFromDb");
        int gid = AdminManager.getInstance().getGid(context);
        ArrayList<Member2> members = new ArrayList<>();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM member WHERE gid=?;", new String[]{Integer.toString(gid)});
        while (cursor.moveToNext()) {
            //从member中读取
            Member2 member = readMember(gid, cursor, db, context);
            members.add(member);
        }
        cursor.close();
        db.close();
        return members;
    }

    //从数据库中读取特定uid的会员
    public Member2 getMember(int id, Context context) {
        // Reads the local table only and returns null for a uid that is not cached in the current
        // store.
        return loadMember(id, context);
    }

    //从数据库中读取特定id和uid的MemberCard
    public MemberCard getMemberCard(int id, int uid, Context context) {
        // Scopes the lookup to the current store id from AdminManager.
        int gid = AdminManager.getInstance().getGid(context);
        return loadMemberCard(id, uid, gid, context);
    }

    //从数据库中读取所有会员
    public ArrayList<Member2> getAllMembers(Context context) {
        // Local read only; the cache is filled by fetchAllMembers and the single-member methods.
        return loadAllMembers(context);
    }


    //保存会员 Member2 集合
    private void saveMembers(ArrayList<Member2> members, Context context) {
        // Upserts each member row by uid and store id, then the supplement profile, then replaces
        // the member's card rows. All of this runs on one connection from openDatabase, closed
        // once after the loop, so the nested helpers take the handle and do not close it. Times
        // are written back in seconds, and a missing profile is stored as supplement_uid -1.
        Log.d("DayMemberModule:", "SaveMembersToDb");
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase database = databaseHelper.openDatabase(context);
        for (Member2 member : members) {
            int sid = -1;
            if (member.getSupplementUser() != null) {
                sid = member.getSupplementUser().getUserId();
            }
            // The existence check decides between UPDATE and insert. Only the row count is used;
            // the cursor's rows are never read.
            Cursor cursor = database.rawQuery("SELECT * FROM member WHERE uid=? AND gid=?;", new String[]{Integer.toString(member.getUid()), Integer.toString(member.getGid())});
            int count = cursor.getCount();
            if (count > 0) {
                database.execSQL("UPDATE member SET image_uri=?, image_path=?, name=?, phone=?, lesson_remain=?, nickname=?, sex=?, height=?, id_card=?, birthday=?, member_time=?, supplement_uid=? WHERE uid=? AND gid=?;", new String[]{member.getImg(), member.getImagePath(), member.getName(), member.getPhone(), Integer.toString(member.getRemain()), member.getNickname(), Integer.toString(member.isMale()), Integer.toString(member.getHeight()), member.getIdCard(), Long.toString(member.getBirthday() / 1000), Long.toString(member.getValidate() / 1000), Integer.toString(sid), Integer.toString(member.getUid()), Integer.toString(member.getGid())});
            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put("uid", member.getUid());
                contentValues.put("gid", member.getGid());
                contentValues.put("image_uri", member.getImg());
                contentValues.put("image_path", member.getImagePath());
                contentValues.put("name", member.getName());
                contentValues.put("phone", member.getPhone());
                contentValues.put("lesson_remain", member.getRemain());
                contentValues.put("nickname", member.getNickname());
                contentValues.put("sex", member.isMale());
                contentValues.put("height", member.getHeight());
                contentValues.put("id_card", member.getIdCard());
                contentValues.put("birthday", member.getBirthday() / 1000);
                contentValues.put("member_time", member.getValidate() / 1000);
                contentValues.put("supplement_uid", sid);
                database.insert("member", null, contentValues);
            }
            cursor.close();
            //保存补充用户信息
            saveSupplementUser(database, member.getSupplementUser());
            //保存会员产品
            saveMemberCards(member.getMemberCards(), member.getUid(), member.getGid(), database);
        }
        databaseHelper.closeDatabase();
    }

    //删除该会员已有的会员产品后保存MemberCard集合
    private void saveMemberCards(ArrayList<MemberCard> memberCards, int uid, int gid, SQLiteDatabase database) {
        // Works on the caller's open database and neither closes it nor starts a transaction. An
        // empty list leaves the member with no stored cards.
        Log.d("DayMemberModule:", "SaveSingleMemberCardToDb");
        database.execSQL("DELETE FROM member_card WHERE uid=? AND gid=?", new String[]{Integer.toString(uid), Integer.toString(gid)});
        for (MemberCard memberCard : memberCards) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", memberCard.getId());
            // The delete above and loadMemberCards both match on uid and gid, so these getters
            // must yield the member uid and the store gid for the rows to be found again.
            contentValues.put("uid", memberCard.getUid());
            contentValues.put("gid", memberCard.getGid());
            contentValues.put("tid", memberCard.getMemberCardTypeId());
            // Seconds by integer division, matching the multiplication by 1000 in loadMemberCards
            // and loadMemberCard.
            contentValues.put("start_time", memberCard.getStartTime() / 1000);
            contentValues.put("end_time", memberCard.getEndTime() / 1000);
            contentValues.put("total", memberCard.getTotal());
            contentValues.put("learnt", memberCard.getLearnt());
            // The canceled value is persisted in the is_block column and read back from column 8
            // as isCanceled.
            contentValues.put("is_block", memberCard.getIsCanceled());
            database.insert("member_card", null, contentValues);
        }
    }

    //保存单个MemberCard
    private void saveMemberCard(MemberCard memberCard, Context context) {
        // Upserts one card keyed by id, uid and store on its own connection. Unlike
        // saveMemberCards, it leaves the member's other cards untouched.
        Log.d("DayMemberModule:", "SaveSingleMemberCardToDb");
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase database = databaseHelper.openDatabase(context);
        Cursor cursor = database.rawQuery("SELECT * FROM member_card WHERE id=? AND uid=? AND gid=?;", new String[]{Integer.toString(memberCard.getId()), Integer.toString(memberCard.getUid()), Integer.toString(memberCard.getGid())});
        int count = cursor.getCount();
        if (count > 0) {
            String[] params = {Integer.toString(memberCard.getMemberCardTypeId()), Long.toString(memberCard.getStartTime() / 1000), Long.toString(memberCard.getEndTime() / 1000), Integer.toString(memberCard.getTotal()), Integer.toString(memberCard.getLearnt()), Integer.toString(memberCard.getIsCanceled()), Integer.toString(memberCard.getId()), Integer.toString(memberCard.getUid()), Integer.toString(memberCard.getGid())};
            database.execSQL("UPDATE member_card SET tid=?, start_time=?, end_time=?, total=?, learnt=?, is_block=? WHERE id=? AND uid=? AND gid=?;", params);
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", memberCard.getId());
            contentValues.put("uid", memberCard.getUid());
            contentValues.put("gid", memberCard.getGid());
            contentValues.put("tid", memberCard.getMemberCardTypeId());
            contentValues.put("start_time", memberCard.getStartTime() / 1000);
            contentValues.put("end_time", memberCard.getEndTime() / 1000);
            contentValues.put("total", memberCard.getTotal());
            contentValues.put("learnt", memberCard.getLearnt());
            contentValues.put("is_block", memberCard.getIsCanceled());
            database.insert("member_card", null, contentValues);
        }
        cursor.close();
        databaseHelper.closeDatabase();
    }

    //保存补充用户信息
    private void saveSupplementUser(SQLiteDatabase dataBase, UserProfile userProfile) {
        // Upserts by profile id, with the same ContentValues serving both paths; the update writes
        // the id column back to its own value. A null profile does nothing, which is how
        // deleteSupplementUser leaves this table untouched.
        if (userProfile != null) {
            Cursor cursor = dataBase.rawQuery("SELECT * FROM supplement_users WHERE id=?;", new String[]{Integer.toString(userProfile.getUserId())});
            ContentValues cv = new ContentValues();
            cv.put("id", userProfile.getUserId());
            cv.put("image_uri", userProfile.getImageUri());
            cv.put("image_path", userProfile.getImagePath());
            cv.put("name", userProfile.getName());
            cv.put("phone", userProfile.getPhone());
            cv.put("nickname", userProfile.getNickname());
            cv.put("sex", userProfile.getGender());
            cv.put("height", userProfile.getHeight());
            cv.put("id_card", userProfile.getIdCard());
            // Seconds by integer division, matching the multiplication by 1000 in
            // loadSupplementUser.
            cv.put("birthday", userProfile.getBirthday() / 1000);
            int count = cursor.getCount();
            if (count > 0) {
                dataBase.update("supplement_users", cv, "id=?", new String[]{Integer.toString(userProfile.getUserId())});
            } else {
                dataBase.insert("supplement_users", null, cv);
            }
            cursor.close();
        }
    }

    //存储补充用户
    private void storeSupplementUser(UserProfile userProfile, Context context) {
        // Gives saveSupplementUser a connection of its own, for modifyMember, which has no member
        // row to save.
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase database = databaseHelper.openDatabase(context);
        saveSupplementUser(database, userProfile);
        databaseHelper.closeDatabase();
    }
    //endregion

    //region 获取会员类型信息

    //保存特定列表会员类型
    private void saveMemberCardTypes(ArrayList<CardType> cardTypes, Context context) {
        // Upserts each type keyed by id and store id. Prices are stored in cents with Math.round,
        // so 1.15 becomes 115, and the loaders divide by 100.0 to get 1.15 back.
        Log.d("DayMemberModule:", "SaveMemberCardTypeToDb");
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase database = databaseHelper.openDatabase(context);
        for (CardType cardType : cardTypes) {
            Cursor cursor = database.rawQuery("SELECT * FROM member_card_type WHERE id=? AND gid=?;", new String[]{Integer.toString(cardType.getId()), Integer.toString(cardType.getStoreId())});
            int count = cursor.getCount();
            if (count > 0) {
                database.execSQL("UPDATE member_card_type SET name=?, type=?, price=? WHERE id=? AND gid=?;", new String[]{cardType.getName(), Integer.toString(cardType.getType()), Integer.toString((int) Math.round(cardType.getPrice() * 100)), Integer.toString(cardType.getId()), Integer.toString(cardType.getStoreId())});
            } else {
                ContentValues cv = new ContentValues();
                cv.put("id", cardType.getId());
                cv.put("gid", cardType.getStoreId());
                cv.put("name", cardType.getName());
                cv.put("type", cardType.getType());
                cv.put("price", (int) Math.round(cardType.getPrice() * 100));
                database.insert("member_card_type", null, cv);
            }
            cursor.close();
        }
        databaseHelper.closeDatabase();
    }

    //删除特定gid的会员类型
    private void deleteMemberCardTypes(int gid, Context context) {
        // Removes the store's whole card-type cache. Within this class, only
        // fetchAllMemberCardTypes calls it, just before refilling the cache.
        Log.d("DayMemberModule:", "Delete All MemberCardTypes");
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase database = databaseHelper.openDatabase(context);
        database.execSQL("DELETE FROM member_card_type WHERE gid=?;", new String[]{Integer.toString(gid)});
        databaseHelper.closeDatabase();
    }

    //从数据库检索特定id的MemberCardType
    public CardType getMemberCardType(int id, Context context) {
        // Local lookup in the current store; returns null when that type is not cached.
        int gid = AdminManager.getInstance().getGid(context);
        return loadMemberCardTypeById(id, gid, context);
    }

    //从 MemberCardType数据库中读取特定id, gid的CardType
    private CardType loadMemberCardType(SQLiteDatabase db, int tid, int gid) {
        // Uses the caller's handle and closes only its cursor. Column 2 is the name, 3 the type
        // and 4 the price in cents, so 1250 becomes 12.5.
        Log.d("DayMemberModule:", "QueryMemberCardType");
        CardType result = null;
        Cursor cardType = db.rawQuery("SELECT * FROM member_card_type WHERE id=? AND gid=?;", new String[]{Integer.toString(tid), Integer.toString(gid)});
        if (cardType.moveToNext()) {
            String name = cardType.getString(2);
            int type = cardType.getInt(3);
            double price = cardType.getInt(4) / 100.0;
            result = new CardType(tid, gid, name, type, price);
        }
        cardType.close();
        return result;
    }

    //从数据库中读取特定id的CardType
    private CardType loadMemberCardTypeById(int id, int gid, Context context) {
        // Same read as loadMemberCardType, but on a connection it opens and closes itself, for
        // callers such as parseMemberCard that hold no handle.
        Log.d("DayMemberModule:", "QueryMemberCardType");
        CardType result = null;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cardType = db.rawQuery("SELECT * FROM member_card_type WHERE id=? AND gid=?;", new String[]{Integer.toString(id), Integer.toString(gid)});
        if (cardType.moveToNext()) {
            String name = cardType.getString(2);
            int type = cardType.getInt(3);
            double price = cardType.getInt(4) / 100.0;
            result = new CardType(id, gid, name, type, price);
        }
        cardType.close();
        db.close();
        return result;
    }

    //从数据库中读取所有会员类型
    public ArrayList<CardType> getAllMemberCardTypes(Context context) {
        return loadAllMemberCardTypes(context);
    }

    //从 MemberCardType 数据库中读取特定gid的CardType
    private ArrayList<CardType> loadAllMemberCardTypes(Context context) {
        // Lists every cached type of the current store in the order the table returns them. The
        // list is empty until fetchAllMemberCardTypes, addMemberCardType or modifyMemberCardType
        // has saved some.
        Log.d("DayMemberModule:", "LoadAllMemberCardType");
        int gid = AdminManager.getInstance().getGid(context);
        ArrayList<CardType> cardTypes = new ArrayList<>();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor mc = db.rawQuery("SELECT * FROM member_card_type WHERE gid=?;", new String[]{Integer.toString(gid)});
        while (mc.moveToNext()) {
            int id = mc.getInt(0);
            String name = mc.getString(2);
            int type = mc.getInt(3);
            double price = mc.getInt(4) / 100.0;
            CardType cardType = new CardType(id, gid, name, type, price);
            cardTypes.add(cardType);
        }
        mc.close();
        db.close();
        return cardTypes;
    }
    //endregion
    //endregion
}
