/*
 * Tracks the logged-in admin through a process-wide singleton, an in-memory field, a uid in
 * default SharedPreferences and an admin row in the local SQLite database. Login and profile fetch
 * post to the server and parse result.data into an Admin. cacheAdmin then writes uid, database row
 * and memory, in that order, before the callback's onSuccess runs. getCurrentAdmin reads back the
 * other way: memory first, then the stored uid, then the database. A stored uid of 0 marks no
 * session; logout sets it and drops the in-memory admin. Each request maps HTTP failure statuses
 * to its own set of ResponseStatus codes.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taltalia.everyday.manage.jiaheng.coach.image.AesUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminManager {
    /**
     * Created eagerly when the class loads. The in-memory admin below is shared by every caller of
     * getInstance.
     */
    private static AdminManager instance = new AdminManager();

    public static AdminManager getInstance(){
        return instance;
    }

    private final int uid = 0;
    /**
     * In-memory copy of the logged-in admin. Null means not loaded yet or logged out, and
     * getCurrentAdmin then falls back to preferences and the database.
     */
    private Admin currentAdmin = null;

    private AdminManager() {
    }

    /**
     * Writes under the same preference key that getUid reads. apply() updates the in-memory
     * preferences at once and writes to disk asynchronously.
     */
    private void saveUid(int uid, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("DayAdminModuleKeyForUid", uid);
        editor.apply();
    }

    /**
     * Skips the preference write when the stored uid already matches. It still upserts the row and
     * replaces the in-memory admin, so fresh server fields reach both caches.
     */
    private void cacheAdmin(Admin admin, Context context) {
        if (getStoredUid(context) != admin.getId())
            saveUid(admin.getId(), context);
        saveAdminToDb(admin, context);
        currentAdmin = admin;
    }

    /**
     * Returns null when no row has this id, and uses only the first matching row. Columns are read
     * by position, so this relies on the admin table ordering them id, name, username, gid.
     */
    private Admin loadAdminFromDb(int id, Context context) {
        Log.d("DayAdminModule:", "LoadAdminFromDb");
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM admin WHERE id=?;", new String[]{Integer.toString(id)});
        Admin admin = null;
        if (cursor.moveToNext()) {
            String name = cursor.getString(1);
            String username = cursor.getString(2);
            int gid = cursor.getInt(3);
            admin = new Admin(id, username, name, gid);
        }
        cursor.close();
        database.close();
        return admin;
    }

    /**
     * Posts an empty parameter set, so the request identifies the admin only through whatever
     * session the secure client carries. On success it refreshes all three caches before handing
     * the admin to the callback.
     */
    private void fetchAdminProfile(final Context context, final AdminCallback callback) {
        Log.d("DayAdminModule:", "viewAdminProfile");

        String url = ApiClient.baseUrl + "/users/view";
        final RequestParams params = new RequestParams();

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override

            public void onFailure(int statusCode, Header[] responseHeaders, String responseString, Throwable throwable) {
                // Statuses not listed, such as 404, or 0 when no response arrived, stay
                // DAY_DATA_NETWORK_ACCESS_FAIL. For example, 403 becomes
                // DAY_DATA_ERROR_COACH_LOGIN_USER and 401 becomes DAY_DATA_NOT_LOGIN.
                ResponseStatus.DayDataCode code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 500) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                } else if (statusCode == 403) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_ERROR_COACH_LOGIN_USER;
                } else if (statusCode == 401) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] responseHeaders, String responseString) {
                try {
                    // A body that is not JSON, or lacks result or data, throws JSONException. It
                    // ends in the catch below, which reports DAY_DATA_FAIL.
                    JSONObject jsonObject = new JSONObject(responseString).getJSONObject("result").getJSONObject("data");
                    if (jsonObject != null) {
                        Admin admin = new Admin(jsonObject);
                        // Caching happens before onSuccess, so a callback that calls
                        // getCurrentAdmin already sees the new admin.
                        cacheAdmin(admin, context);
                        callback.onSuccess(admin);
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
     * Upserts by id: selects first, then updates the existing row or inserts a new one. gid and id
     * are bound as strings. The handle comes from the helper's openDatabase and is released
     * through its closeDatabase, not closed directly.
     */
    private void saveAdminToDb(Admin admin, Context context) {
        Log.d("DayAdminModule:", "SaveAdminToDb");
        SQLiteDatabase database = DatabaseHelper.getInstance(context).openDatabase(context);
        Cursor cursor = database.rawQuery("SELECT * FROM admin WHERE id=?;", new String[]{Integer.toString(admin.getId())});
        if (cursor.moveToNext()) {
            database.execSQL("UPDATE admin SET name=?, username=?, gid=? WHERE id=?;", new String[]{admin.getName(), admin.getUsername(), Integer.toString(admin.getGid()), Integer.toString(admin.getId())});
        } else {
            database.execSQL("INSERT INTO admin (id,name,username,gid) VALUES (?,?,?,?);", new String[]{Integer.toString(admin.getId()), admin.getName(), admin.getUsername(), Integer.toString(admin.getGid())});
        }
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }


    /**
     * Same key as saveUid and getUid; clearSession passes 0 here to mark no session.
     */
    private void putUid(int id, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("DayAdminModuleKeyForUid", id);
        editor.apply();
    }

    /**
     * Resets only the uid and the in-memory admin. The database row stays, so a later login with
     * the same id updates that row instead of inserting a new one.
     */
    private void clearSession(Context context) {
        putUid(0, context);
        currentAdmin = null;
    }

    /**
     * Returns 0 when nothing was stored, which getCurrentAdmin treats as no session.
     */
    private int getUid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("DayAdminModuleKeyForUid", 0);
    }

    /**
     * Sends the logout request without waiting for it. Both handlers are empty, so cookies and
     * local session are cleared whatever the server answers, even if the request fails.
     */
    public void logout(final Context context) {
        Log.d("DayAdminModule:", "adminLogout");

        String url = ApiClient.baseUrl + "/users/logout";
        final RequestParams params = new RequestParams();
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override

            public void onFailure(int statusCode, Header[] responseHeaders, String responseString, Throwable throwable) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] responseHeaders, String responseString) {

            }
        });
        ApiClient.getSecureInstance(context).clearCookies();
        clearSession(context);
    }

    /**
     * Checks local state before any network call. No resolvable admin gives DAY_DATA_EMPTY_USER,
     * and an empty cookie store gives DAY_DATA_NOT_LOGIN. Only when both pass is the profile
     * fetched, which also refreshes the caches.
     */
    public void checkLogin(final Context context, final AdminCallback callback) {
        Log.d("DayAdminModule:", "adminCheckLogin");
        if (getCurrentAdmin(context) == null) {
            callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_EMPTY_USER));
            return;
        }
        if (ApiClient.getSecureInstance(context).isCookieStoreEmpty(context)) {
            callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN));
        } else {
            fetchAdminProfile(context, callback);
        }
    }

    /**
     * The username is posted unchanged. The password argument is passed through AesUtils.decrypt,
     * and its result is what gets posted.
     */
    public void login(String username, String password, final Context context, final AdminCallback callback) {
        Log.d("DayAdminModule:", "adminLogin");

        String url = ApiClient.baseUrl + "/users/Login";
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", AesUtils.decrypt(password));

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override

            public void onFailure(int statusCode, Header[] responseHeaders, String responseString, Throwable throwable) {
                // Here 410 becomes DAY_DATA_PASSWORD_ERROR_MANY and 403 becomes
                // DAY_DATA_USERNAME_PASSWORD_WRONG, a different meaning from 403 in
                // fetchAdminProfile. Unlisted codes such as 401 fall back to network access
                // failure.
                ResponseStatus.DayDataCode code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 500) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                } else if (statusCode == 410) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_PASSWORD_ERROR_MANY;
                } else if (statusCode == 403) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_USERNAME_PASSWORD_WRONG;
                } else if (statusCode == 400) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] responseHeaders, String responseString) {
                try {
                    JSONObject jsonData = new JSONObject(responseString).getJSONObject("result").getJSONObject("data");
                    if (jsonData != null) {
                        Admin admin = new Admin(jsonData);
                        // A successful login stores the new id, so the next getCurrentAdmin call
                        // returns this admin without a database read.
                        cacheAdmin(admin, context);
                        callback.onSuccess(admin);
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
     * Resolution order is memory, then the stored uid, then the database. A missing row leaves
     * currentAdmin null, so the next call queries the database again instead of remembering the
     * miss.
     */
    public Admin getCurrentAdmin(Context context) {
        Admin admin = null;
        if (currentAdmin != null)
            return currentAdmin;
        int uid = getUid(context);
        if (uid != 0) {
            admin = loadAdminFromDb(uid, context);
            currentAdmin = admin;
        }
        return admin;
    }

    /**
     * Both passwords go through AesUtils.decrypt before posting. On success the callback gets null
     * instead of an Admin, and no cache is touched.
     */
    public void modifyPassword(String oldPassword, String newPassword, final Context context, final AdminCallback callback) {
        Log.d("DayAdminModule:", "adminModifyPassword");

        String url = ApiClient.baseUrl + "/users/passwordModify";
        RequestParams params = new RequestParams();
        params.put("old", AesUtils.decrypt(oldPassword));
        params.put("new", AesUtils.decrypt(newPassword));

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override

            public void onFailure(int statusCode, Header[] responseHeaders, String responseString, Throwable throwable) {
                // Compared with login this adds 401 as DAY_DATA_NOT_LOGIN, and 403 means the old
                // password was wrong.
                ResponseStatus.DayDataCode code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                if (statusCode == 500) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                } else if (statusCode == 410) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_PASSWORD_ERROR_MANY;
                } else if (statusCode == 403) {
                    code = ResponseStatus.DayDataCode.DAY_DATA_OLD_PASSWORD_WRONG;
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
                    JSONObject jsonData = new JSONObject(responseString).getJSONObject("result").getJSONObject("data");
                    if (jsonData != null) {
                        callback.onSuccess(null);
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
     * Precondition: an admin must be resolvable through getCurrentAdmin, because its result is
     * used without a null check. CoachApi's coach parsing calls this once per element.
     */
    public int getGid(Context context){
        Admin admin = getCurrentAdmin(context);
        return admin.getGid();
    }

    /**
     * Public view of the uid kept in preferences, or 0 when none is stored.
     */
    public int getStoredUid(Context context){
        return getUid(context);
    }
}
