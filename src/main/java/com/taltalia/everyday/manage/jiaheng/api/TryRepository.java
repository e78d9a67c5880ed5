/*
 * Keeps try bookings in step between the server and the local try table. Each of the four network
 * calls posts form parameters through ApiClient's secure client. On success it takes result.data
 * from the response and turns it into TryBooking objects with resolved image paths. It upserts
 * them through saveTryList inside one DatabaseHelper transaction, and only then passes the list to
 * the callback. HTTP failures are translated into DayDataCode values before reaching
 * callback.onError, a malformed or incomplete body is reported as DAY_DATA_FAIL, and getTriesByGym
 * reads only the local table without touching the network.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus.DayDataCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TryRepository {
    /**
     * Created eagerly when the class loads; the repository has no other state, so one shared
     * instance serves every caller.
     */
    private static TryRepository instance = new TryRepository();

    private TryRepository() {}

    public static TryRepository getInstance() {
        return instance;
    }

    /**
     * Each booking's image path is resolved here, before saving, so the image_path column written
     * by saveTryList holds the device path found at sync time. A JSONException stops the loop and
     * returns the bookings parsed so far.
     */
    private ArrayList<TryBooking> parseTryList(JSONArray tries, Context context) {
        ArrayList<TryBooking> tryBookingList = new ArrayList<>();
        try {
            for (int i = 0; i < tries.length(); i++) {
                TryBooking tryBooking = new TryBooking((JSONObject) tries.get(i));
                tryBooking.loadImagePath(context);
                tryBookingList.add(tryBooking);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tryBookingList;
    }

    // Updates or inserts each booking; times are stored in seconds.
    private void saveTryList(ArrayList<TryBooking> tryBookingList, Context c) {
        Log.d("DayTryModule:", "SaveTryListToDb");
        // Takes the DatabaseHelper span lock and its transaction, so every upsert below commits
        // together at closeDatabase, and a second save on another thread waits until this one
        // finishes.
        SQLiteDatabase database = DatabaseHelper.getInstance(c).openDatabase(c);
        for (int i = 0; i < tryBookingList.size(); i++) {
            TryBooking tryBooking = tryBookingList.get(i);
            // The try table has no primary key, so a row is matched on the (id, uid) pair. A hit
            // updates that row and a miss inserts a new one, which keeps repeated syncs of the
            // same booking from adding duplicates.
            Cursor cursor = database.rawQuery("SELECT * FROM try WHERE id=? AND uid=?;", new String[]{Integer.toString(tryBooking.getId()), Integer.toString(tryBooking.getUid())});
            if (cursor.moveToNext()) {
                // Times go in as whole seconds: 1700000000123 ms is stored as 1700000000, dropping
                // the milliseconds.
                database.execSQL("UPDATE try SET cid=?, gid=?, name=?, coach_name=?, phone=?, image_uri=?, image_path=?, timestamp=?, confirm_timestamp=?, remark=?, close_timestamp=?, cancel_timestamp=? WHERE id=? AND uid=?;"
                        , new String[]{Integer.toString(tryBooking.getCoachId()), Integer.toString(tryBooking.getGymId()), tryBooking.getNickname(), tryBooking.getCoachName(), tryBooking.getPhone(), tryBooking.getImageUri(), tryBooking.getImagePath(), Long.toString(tryBooking.getTimestamp() / 1000L), Long.toString(tryBooking.getConfirmTimestamp() / 1000), tryBooking.getRemark(), Long.toString(tryBooking.getCloseTimestamp()/1000L), Long.toString(tryBooking.getCancelTimestamp()/1000L), Integer.toString(tryBooking.getId()), Integer.toString(tryBooking.getUid())});
            } else {
                database.execSQL("INSERT INTO try (id, uid, cid, gid, name, coach_name, phone, image_uri, image_path, timestamp, confirm_timestamp, remark, close_timestamp, cancel_timestamp) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?);"
                        , new String[]{Integer.toString(tryBooking.getId()), Integer.toString(tryBooking.getUid()), Integer.toString(tryBooking.getCoachId()), Integer.toString(tryBooking.getGymId()), tryBooking.getNickname(), tryBooking.getCoachName(), tryBooking.getPhone(), tryBooking.getImageUri(), tryBooking.getImagePath(), Long.toString(tryBooking.getTimestamp() / 1000L), Long.toString(tryBooking.getConfirmTimestamp() / 1000L), tryBooking.getRemark(), Long.toString(tryBooking.getCloseTimestamp()/1000L), Long.toString(tryBooking.getCancelTimestamp()/1000L)
                        });
            }
            // Each lookup cursor is closed inside the loop so cursors do not pile up while the
            // transaction is still open.
            cursor.close();
        }
        DatabaseHelper.getInstance(c).closeDatabase();
    }

    /**
     * Rebuilds bookings for one gym from the cache, reading columns by position in the order
     * DatabaseHelper creates them. The gym id comes from the argument rather than column 3, which
     * holds the same value because of the WHERE clause.
     */
    private ArrayList<TryBooking> loadTryListFromDb(int gid, Context c) {
        Log.d("DayTryModule:", "LoadAllTryFromDb");
        ArrayList<TryBooking> tryBookingList = new ArrayList<>();
        SQLiteDatabase database = DatabaseHelper.getInstance(c).getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM try WHERE gid=?;", new String[]{Integer.toString(gid)});
        while (cursor.moveToNext()) {
            int tid = cursor.getInt(0);
            int uid = cursor.getInt(1);
            int cid = cursor.getInt(2);
            // Column 4 is named name but holds the booking's nickname, because that is what
            // saveTryList writes there.
            String name = cursor.getString(4);
            String coachName = cursor.getString(5);
            String phone = cursor.getString(6);
            String imageUri = cursor.getString(7);
            String imagePath = cursor.getString(8);
            // Stored seconds become milliseconds again: 1700000000 comes back as 1700000000000,
            // matching what the JSON constructor produces.
            long timestamp = cursor.getLong(9) * 1000L;
            long confirmTimestamp = cursor.getLong(10) * 1000L;
            String remark = cursor.getString(11);
            long closeTimestamp = cursor.getLong(12) * 1000L;
            long cancelTimestamp = cursor.getLong(13) * 1000L;
            TryBooking tryBooking = new TryBooking(tid, uid, cid, gid, name, coachName, phone, imageUri, imagePath, timestamp, confirmTimestamp, remark,closeTimestamp,cancelTimestamp);
            tryBookingList.add(tryBooking);
        }
        // Both are closed before returning; the list holds plain objects with no reference to the
        // cursor or database.
        cursor.close();
        database.close();
        return tryBookingList;
    }

    /**
     * Cache only: returns an empty list when nothing for the gym has been saved yet, for instance
     * before any fetchAllTries call has succeeded.
     */
    public ArrayList<TryBooking> getTriesByGym(int gid, Context c) {
        return loadTryListFromDb(gid, c);
    }

    /**
     * Sends the changed reserve time and remark for booking tid, adding cid only when it is
     * positive, so passing 0 leaves the coach out of the request. The timestamp arrives in
     * milliseconds and goes out in seconds: 1700000000999 becomes 1700000000. The server's single
     * updated booking is wrapped in a one-element array so that parseTryList and saveTryList can
     * be reused, and the callback receives a list of one.
     */
    public void modifyTry(int tid, int cid, long timestamp, String remark, final Context c, final ClassListCallback callback) {
        Log.d("DayTryModule:", "modifyTry");

        String url = ApiClient.baseUrl + "/tryRequests/update";
        RequestParams params = new RequestParams();
        params.put("id", tid);
        if (cid > 0) {
            params.put("cid", cid);
        }
        params.put("reserve_time", timestamp / 1000L);
        params.put("remarks", remark);
        ApiClient.getSecureInstance(c).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] header, String response, Throwable t) {
                DayDataCode code;
                // Only 400, 401, 403, 409 and 500 get their own codes; any other status, such as
                // 404, is reported as DAY_DATA_NETWORK_ACCESS_FAIL.
                switch (statusCode) {
                    case 400:
                        code = DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        code = DayDataCode.DAY_DATA_NOT_ROOT_UPDATE_TRY;
                        break;
                    case 409:
                        code = DayDataCode.DAY_DATA_NOT_MODIFY_TRY_CLOSED;
                        break;
                    case 500:
                        code = DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] header, String response) {
                // getJSONObject throws when result or data is missing or is not an object, so such
                // a body ends in the catch and reaches the callback as DAY_DATA_FAIL.
                try {
                    JSONObject result = new JSONObject(response);
                    JSONObject data = result.getJSONObject("result");
                    JSONObject responseData = data.getJSONObject("data");
                    if (responseData != null) {
                        JSONArray tryArray = new JSONArray();
                        tryArray.put(responseData);
                        ArrayList<TryBooking> modifiedTryBookings = parseTryList(tryArray, c);
                        // The cache is written before the callback runs, so a callback that
                        // reloads through getTriesByGym sees the change.
                        saveTryList(modifiedTryBookings, c);
                        callback.onSuccess(modifiedTryBookings);
                    } else {
                        callback.onError(ResponseStatus.fromCode(DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Fetches one page of all bookings; start and span are passed to the server unchanged and are
     * not checked here. Unlike the other calls, this failure mapping has no 409 case, so a 409 is
     * reported as a network access failure, and 403 maps to DAY_DATA_NOT_ROOT_GET_ALL_TRY.
     */
    public void fetchAllTries(int start, int span, final Context c, final ClassListCallback callback) {
        Log.d("DayTryModule:", "getAllTry");

        String url = ApiClient.baseUrl + "/tryRequests/listAll";
        RequestParams params = new RequestParams();
        params.put("start", start);
        params.put("span", span);
        ApiClient.getSecureInstance(c).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] header, String response, Throwable t) {
                DayDataCode code;
                switch (statusCode) {
                    case 400:
                        code = DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        code = DayDataCode.DAY_DATA_NOT_ROOT_GET_ALL_TRY;
                        break;
                    case 500:
                        code = DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] header, String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    JSONObject data = result.getJSONObject("result");
                    // Here data is an array of bookings rather than a single object. An empty
                    // array yields an empty list, which saveTryList handles without writing
                    // anything, and it is still passed to onSuccess.
                    JSONArray tryArray = data.getJSONArray("data");
                    if (tryArray != null) {
                        ArrayList<TryBooking> tryBookingList = parseTryList(tryArray, c);
                        saveTryList(tryBookingList, c);
                        callback.onSuccess(tryBookingList);
                    } else {
                        callback.onError(ResponseStatus.fromCode(DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Closes booking tid on the server, sending only its id, then caches and returns the updated
     * booking the same way modifyTry does; the failure mapping matches modifyTry's.
     */
    public void closeTry(int tid, final Context c, final ClassListCallback callback) {
        Log.d("DayTryModule:", "closeTry");
        String url = ApiClient.baseUrl + "/tryRequests/close";
        RequestParams params = new RequestParams();
        params.put("id", tid);
        ApiClient.getSecureInstance(c).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] header, String response, Throwable t) {
                DayDataCode code;
                switch (statusCode) {
                    case 400:
                        code = DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        code = DayDataCode.DAY_DATA_NOT_ROOT_UPDATE_TRY;
                        break;
                    case 409:
                        code = DayDataCode.DAY_DATA_NOT_MODIFY_TRY_CLOSED;
                        break;
                    case 500:
                        code = DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] header, String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    JSONObject data = result.getJSONObject("result");
                    JSONObject tryObject = data.getJSONObject("data");
                    if (tryObject != null) {
                        JSONArray tryArray = new JSONArray();
                        tryArray.put(tryObject);
                        ArrayList<TryBooking> tryBookingList = parseTryList(tryArray, c);
                        saveTryList(tryBookingList, c);
                        callback.onSuccess(tryBookingList);
                    } else {
                        callback.onError(ResponseStatus.fromCode(DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(DayDataCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Cancels booking tid. Apart from the endpoint it is identical to closeTry, including the
     * status mapping and the one-element result list.
     */
    public void cancelTry(int tid, final Context c, final ClassListCallback callback) {
        Log.d("DayTryModule:", "cancelTry");
        String url = ApiClient.baseUrl + "/tryRequests/cancel";
        RequestParams params = new RequestParams();
        params.put("id", tid);
        ApiClient.getSecureInstance(c).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] header, String response, Throwable t) {
                DayDataCode code;
                switch (statusCode) {
                    case 400:
                        code = DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        code = DayDataCode.DAY_DATA_NOT_ROOT_UPDATE_TRY;
                        break;
                    case 409:
                        code = DayDataCode.DAY_DATA_NOT_MODIFY_TRY_CLOSED;
                        break;
                    case 500:
                        code = DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] header, String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    JSONObject data = result.getJSONObject("result");
                    JSONObject tryObject = data.getJSONObject("data");
                    if (tryObject != null) {
                        JSONArray tryArray = new JSONArray();
                        tryArray.put(tryObject);
                        ArrayList<TryBooking> tryBookingList = parseTryList(tryArray, c);
                        saveTryList(tryBookingList, c);
                        callback.onSuccess(tryBookingList);
                    } else {
                        callback.onError(ResponseStatus.fromCode(DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(DayDataCode.DAY_DATA_FAIL));
                }
            }
        });

    }
}
