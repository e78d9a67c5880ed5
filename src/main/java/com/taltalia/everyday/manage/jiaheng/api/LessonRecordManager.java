/*
 * Sends lesson requests (list by member, add, modify, delete) to the API server through
 * ApiClient's secure client, and turns each reply into Lesson objects or an error code for the
 * caller's OptionListCallback. Every request posts form parameters, and every success handler
 * reads result.data from the body. List, add and modify feed the lesson JSON through parseLessons,
 * which attaches each lesson's member card type from DayMemberModule. Failures map HTTP status
 * codes to DayDataCode values, and any status not listed falls back to
 * DAY_DATA_NETWORK_ACCESS_FAIL. The manager holds no state besides its eagerly created single
 * instance.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.util.Log;

import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus.DayDataCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonRecordManager {

    /**
     * Created when the class loads, so getInstance needs no null check and always returns this
     * same object.
     */
    private static LessonRecordManager instance = new LessonRecordManager();

    private LessonRecordManager() {
    }

    public static LessonRecordManager getInstance() {
        return instance;
    }

    /**
     * Builds lessons in array order. Each lesson's card type is its member card's type, or a new
     * empty CardType when the card or its type is missing, so getCardType is never null for lessons
     * built here. An element whose read throws JSONException is skipped, and the rest still parse.
     */
    private ArrayList<Lesson> parseLessons(JSONArray jsonArray, int uid, Context context) {
        ArrayList<Lesson> lessons = new ArrayList<Lesson>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                Lesson lesson = new Lesson(jsonObject, uid);
                // The lookup runs once per lesson, as a direct call inside the response handler,
                // using the lesson's own card id and uid.
                MemberCard card = DayMemberModule.getInstance().getMemberCard(lesson.getMemberCardId(), lesson.getUid(), context);
                if (card != null && card.getCardType() != null) {
                    lesson.setCardType(card.getCardType());
                } else {
                    lesson.setCardType(new CardType());
                }

                lessons.add(lesson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lessons;
    }

    /**
     * Posts uid, start and span unchanged. The result arrives asynchronously through callback,
     * never as a return value.
     */
    public void listLessons(int uid, int start, int span, final Context context, final OptionListCallback callback) {
        Log.d("DayLessonModule:", "getAllLesson");
        String url = ApiClient.baseUrl + "/lessons/listByMember";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("start", start);
        params.put("span", span);

        // Each path through the two handlers below calls exactly one of callback.onSuccess or
        // callback.onError.
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    // Any JSON problem, from a body that is not JSON to a wrong type under uid,
                    // lands in the catch and reports DAY_DATA_FAIL, and onSuccess is then not
                    // called.
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply without result or result.data throws JSONException, which the catch
                    // below reports as DAY_DATA_FAIL.
                    jsonObject = jsonObject.getJSONObject("result").getJSONObject("data");
                    if (jsonObject != null) {
                        // This local uid shadows the parameter. Lessons are tagged with the uid in
                        // the reply, and the uid stays 0 if the reply has none, even though the
                        // request sent the caller's uid.
                        int uid = 0;
                        if (jsonObject.has("uid") && !jsonObject.isNull("uid")) {
                            uid = jsonObject.getInt("uid");
                        }
                        ArrayList<Lesson> lessons = new ArrayList<Lesson>();
                        // A reply with no lessons key, or with lessons set to null, still
                        // succeeds, with an empty list rather than null.
                        if (jsonObject.has("lessons") && !jsonObject.isNull("lessons")) {
                            JSONArray jsonLessons = jsonObject.getJSONArray("lessons");
                            lessons = parseLessons(jsonLessons, uid, context);
                        }

                        callback.onSuccess(lessons);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // Default for any status not listed below, such as 404 or 503.
                DayDataCode code = DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                switch (statusCode) {
                    case 400:
                        code = DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 500:
                        code = DayDataCode.DAY_DATA_FAIL;
                        break;
                }

                callback.onError(ResponseStatus.fromCode(code));
            }
        });
    }

    /**
     * startTime and endTime are in milliseconds, matching Lesson's fields, and are sent to the
     * server in seconds.
     */
    public void addLesson(final int uid, int cid, long startTime, long endTime, int memberCardId, final Context context, final OptionListCallback callback) {
        Log.d("DayLessonModule:", "addLesson");
        String url = ApiClient.baseUrl + "/lessons/add";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("cid", cid);
        // Integer division drops sub-second parts: 1500999 ms is sent as 1500.
        params.put("start_time", startTime / 1000);
        params.put("end_time", endTime / 1000);
        params.put("member_card_id", memberCardId);

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject = jsonObject.getJSONObject("result").getJSONObject("data");
                    if (jsonObject != null) {
                        // The single lesson in result.data is wrapped in a one-element array so
                        // parseLessons can be reused. The list passed to onSuccess therefore holds
                        // at most one lesson.
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonObject);
                        // The lesson is tagged with the caller's uid, not a uid from the reply.
                        ArrayList<Lesson> lessons = parseLessons(jsonArray, uid, context);
                        callback.onSuccess(lessons);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                DayDataCode code = DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                switch (statusCode) {
                    case 400:
                        code = DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    // Only addLesson maps 403 and 409 to these two lesson-specific codes. The
                    // other lesson requests map 409 differently or not at all.
                    case 403:
                        code = DayDataCode.DAY_DATA_HAVE_NOT_CONFIRM_LESSON;
                        break;
                    case 409:
                        code = DayDataCode.DAY_DATA_NOT_ADD_LESSON;
                        break;
                    case 500:
                        code = DayDataCode.DAY_DATA_FAIL;
                        break;
                }

                callback.onError(ResponseStatus.fromCode(code));
            }
        });
    }

    /**
     * Changes one field of lesson id: key names the form parameter and value is sent as its string
     * value, next to id and cid. uid is not sent; it only tags the lesson parsed from the reply.
     */
    public void modifyLesson(int id, int cid, String key, String value, final int uid, final Context context, final OptionListCallback callback) {
        Log.d("DayLessonModule:", "modifyLesson");
        String url = ApiClient.baseUrl + "/lessons/modify";
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("cid", cid);
        params.put(key, value);

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject = jsonObject.getJSONObject("result").getJSONObject("data");
                    if (jsonObject != null) {
                        // Uses the same one-element wrapping as addLesson, so onSuccess receives a
                        // list with at most one lesson.
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonObject);
                        ArrayList<Lesson> lessons = parseLessons(jsonArray, uid, context);
                        callback.onSuccess(lessons);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                DayDataCode code = DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                switch (statusCode) {
                    case 400:
                        code = DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    // 409 maps to the same code in modifyLesson and deleteLesson.
                    case 409:
                        code = DayDataCode.DAY_DATA_NOT_DELETE_OR_MODIFY_LESSON;
                        break;
                    case 500:
                        code = DayDataCode.DAY_DATA_FAIL;
                        break;
                }

                callback.onError(ResponseStatus.fromCode(code));
            }
        });
    }

    /**
     * Sends only the lesson id, so no uid or card lookup is involved.
     */
    public void deleteLesson(int id, final Context context, final OptionListCallback callback) {
        Log.d("DayLessonModule:", "deleteLesson");
        String url = ApiClient.baseUrl + "/lessons/delete";
        RequestParams params = new RequestParams();
        params.put("id", id);

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject = jsonObject.getJSONObject("result").getJSONObject("data");
                    if (jsonObject != null) {
                        // Success carries null instead of a list, so callers sharing an
                        // OptionListCallback with listLessons must handle a null argument. The
                        // content of result.data is not read.
                        callback.onSuccess(null);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                DayDataCode code = DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                // Unlike in addLesson, a 403 on delete falls back to DAY_DATA_NETWORK_ACCESS_FAIL.
                switch (statusCode) {
                    case 400:
                        code = DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 409:
                        code = DayDataCode.DAY_DATA_NOT_DELETE_OR_MODIFY_LESSON;
                        break;
                    case 500:
                        code = DayDataCode.DAY_DATA_FAIL;
                        break;
                }

                callback.onError(ResponseStatus.fromCode(code));
            }
        });
    }
}
