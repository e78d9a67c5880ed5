/*
 * Posts coach-related queries through the secure client and turns each response's result.data
 * array into a list of model objects for a callback. Every public method builds its RequestParams
 * and maps failures the same way: 500 is fail, 403 is not root, 401 is not logged in, 400 is bad
 * format, and anything else is a network failure. On success each hands the array to one private
 * parse method. The parse methods skip elements that raise JSONException and keep the rest in
 * server order. Coach parsing also asks AdminManager for the group id, so that path needs a
 * current admin.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachApi {
    /**
     * Created eagerly when the class loads; holds no state of its own.
     */
    private static CoachApi instance = new CoachApi();

    public static CoachApi getInstance(){
        return instance;
    }

    private CoachApi() {
    }

    /**
     * Each element is built with the current admin's gid, fetched again from AdminManager for
     * every element. loadHeadPath runs on each item before it is added. A JSONException for one
     * element drops only that element; other exceptions are not caught here.
     */
    private ArrayList<ClassSchedule> parseCoachList(JSONArray array, Context context) {
        ArrayList<ClassSchedule> list = new ArrayList<ClassSchedule>();
        for (int i = 0; i < array.length(); i++) {
            try {
                ClassSchedule coach = new ClassSchedule((JSONObject) array.get(i), AdminManager.getInstance().getGid(context));
                coach.loadHeadPath(context);
                list.add(coach);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Same skip-on-JSONException loop as the coach parser; loadAvatarPath is called on each
     * student before it is kept.
     */
    private ArrayList<Member> parseStudentList(JSONArray array, Context context) {
        ArrayList<Member> list = new ArrayList<Member>();
        for (int i = 0; i < array.length(); i++) {
            try {
                Member student = new Member((JSONObject) array.get(i));
                student.loadAvatarPath(context);
                list.add(student);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Same loop for UserInfo items, with loadImage called on each before it is added.
     */
    private ArrayList<UserInfo> parseBookList(JSONArray array, Context context) {
        ArrayList<UserInfo> list = new ArrayList<UserInfo>();
        for (int i = 0; i < array.length(); i++) {
            try {
                UserInfo user = new UserInfo((JSONObject) array.get(i));
                user.loadImage(context);
                list.add(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Builds bookings straight from JSON with no further per-item call; the context argument is
     * not used.
     */
    private ArrayList<Booking> parseLessonList(JSONArray array, Context context) {
        ArrayList<Booking> list = new ArrayList<Booking>();
        for (int i = 0; i < array.length(); i++) {
            try {
                Booking booking = new Booking((JSONObject) array.get(i));
                list.add(booking);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * cid, start and span are posted as given without range checks. Results arrive as Booking
     * objects in server order.
     */
    public void getCoachLessonList(final int cid, final int start, final int span, final Context context, final LessonListCallback callback) {
        Log.d("", "getCoachLessonList");

        String url = ApiClient.baseUrl + "/works/coachLessonList";
        RequestParams params = new RequestParams();
        params.put("cid", cid);
        params.put("start", start);
        params.put("span", span);

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] responseHeaders, String responseString, Throwable throwable) {
                // For example, 403 gives DAY_DATA_NOT_ROOT_GET_COACH_LIST, while 404 or a status
                // of 0 falls through to DAY_DATA_NETWORK_ACCESS_FAIL.
                ResponseStatus.DayDataCode code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 500) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                } else if (statusCode == 403) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_NOT_ROOT_GET_COACH_LIST;
                } else if (statusCode == 401) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 400) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] responseHeaders, String responseString) {
                try {
                    // getJSONArray throws when data is missing or not an array, so such a response
                    // ends in the catch with DAY_DATA_FAIL. An empty array yields an empty list.
                    JSONArray jsonArray = new JSONObject(responseString).getJSONObject("result").getJSONArray("data");
                    if (jsonArray != null) {
                        ArrayList<Booking> list = parseLessonList(jsonArray, context);
                        callback.onSuccess(list);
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

    /**
     * Fetches booking detail for one coach id and delivers it as UserInfo items. Failure mapping
     * matches the other coach calls.
     */
    public void getCoachBookList(final int cid, final Context context, final BookListCallback callback) {
        Log.d("", "getCoachBookList");

        String url = ApiClient.baseUrl + "/works/coachBookDetail";
        RequestParams params = new RequestParams();
        params.put("cid", cid);

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] responseHeaders, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 500) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                } else if (statusCode == 403) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_NOT_ROOT_GET_COACH_LIST;
                } else if (statusCode == 401) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 400) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] responseHeaders, String responseString) {
                try {
                    // Same result.data path as the lesson list; a missing or non-array data field
                    // is reported as DAY_DATA_FAIL.
                    JSONArray jsonArray = new JSONObject(responseString).getJSONObject("result").getJSONArray("data");
                    if (jsonArray != null) {
                        ArrayList<UserInfo> list = parseBookList(jsonArray, context);
                        callback.onSuccess(list);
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

    /**
     * Fetches the students of one coach id as Member objects, each with its avatar path loaded
     * during parsing.
     */
    public void getCoachStudentList(final int cid, final Context context, final StudentListCallback callback) {
        Log.d("", "getCoachStudentList");

        String url = ApiClient.baseUrl + "/works/coachStudentList";
        RequestParams params = new RequestParams();
        params.put("cid", cid);

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] responseHeaders, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 500) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                } else if (statusCode == 403) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_NOT_ROOT_GET_COACH_LIST;
                } else if (statusCode == 401) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 400) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] responseHeaders, String responseString) {
                try {
                    // Elements that fail to parse are dropped, so the list can be shorter than the
                    // server's array.
                    JSONArray jsonArray = new JSONObject(responseString).getJSONObject("result").getJSONArray("data");
                    if (jsonArray != null) {
                        ArrayList<Member> list = parseStudentList(jsonArray, context);
                        callback.onSuccess(list);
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

    /**
     * start and end are taken in milliseconds and posted as seconds. The resulting ClassSchedule
     * items carry the current admin's gid.
     */
    public void getCoachList(final long start, final long end, final Context context, final CoachListCallback callback) {
        Log.d("", "getCoachList");

        String url = ApiClient.baseUrl + "/works/coachList";
        RequestParams params = new RequestParams();
        // times are sent in seconds
        params.put("start_time", start / 1000);
        // Long division truncates toward zero, so an end of 1999 ms is sent as 1 and the
        // sub-second parts of both bounds are dropped.
        params.put("end_time", end / 1000);

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] responseHeaders, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 500) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                } else if (statusCode == 403) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_NOT_ROOT_GET_COACH_LIST;
                } else if (statusCode == 401) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                } else if (statusCode == 400) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] responseHeaders, String responseString) {
                try {
                    JSONArray jsonArray = new JSONObject(responseString).getJSONObject("result").getJSONArray("data");
                    if (jsonArray != null) {
                        // Parsing here reads the gid through AdminManager for every element, so a
                        // logged-out state surfaces during parsing rather than as a
                        // ResponseStatus.
                        ArrayList<ClassSchedule> list = parseCoachList(jsonArray, context);
                        callback.onSuccess(list);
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
}
