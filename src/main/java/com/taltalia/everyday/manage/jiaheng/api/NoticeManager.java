/*
 * Keeps each group's notices in step between the server's notices endpoints and the local SQLite
 * notice table. Each network method posts form parameters through the shared secure ApiClient. On
 * success it parses result.data into Announcement objects, writes them to the table, and only then
 * hands them to the callback. HTTP failures are mapped to DayDataCode values. loadNotices reads
 * only the table, so it returns whatever the last successful server call stored. Attaching an
 * image is a chain: get an upload token, upload the file, copy it locally, then record both
 * locations on the existing notice row.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taltalia.everyday.manage.jiaheng.coach.image.FileUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeManager {
    /**
     * Created eagerly when the class loads. With the private constructor, this is the only
     * instance, and the class has no other fields, so calls share nothing but the database.
     */
    private static NoticeManager instance = new NoticeManager();

    private NoticeManager() {
    }

    public static NoticeManager getInstance() {
        return instance;
    }

    /**
     * Builds one Announcement per array element, tags each with the given gid, and calls
     * cacheImage on it before adding it. If a JSONException is thrown, the loop stops and the
     * notices parsed so far are returned, so callers get a possibly shorter list instead of an
     * exception.
     */
    private ArrayList<Announcement> parseNotices(JSONArray noticeArray, int gid, Context context) {
        ArrayList<Announcement> notices = new ArrayList<>();
        try {
            for (int i = 0; i < noticeArray.length(); i++) {
                JSONObject noticeJson = (JSONObject) noticeArray.get(i);
                Announcement notice = new Announcement(noticeJson, gid);
                notice.cacheImage(context);
                notices.add(notice);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notices;
    }

    /**
     * Removes only the row matching both id and gid. If no row matches, the statement changes
     * nothing. It uses the helper's openDatabase and closeDatabase pair, like the other writers in
     * this class.
     */
    private void deleteNoticeFromDb(int nid, int gid, Context context) {
        Log.d("DayNoticeModule:", "DeleteNoticeFromDb");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);
        db.execSQL("DELETE FROM notice WHERE id=? AND gid=?;", new String[]{Integer.toString(nid), Integer.toString(gid)});
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Writes the remote URI and local path onto an existing notice row, matched by id alone and
     * not by gid. Nothing is inserted when no row has that id, so the notice must already be
     * stored, for example by listAllNotices or addNotice, for the image to be recorded.
     */
    private void saveNoticeImages(int nid, String imageUri, String imagePath, Context context) {
        Log.d("DayNoticeModule:", "SaveNoticeImages");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM notice WHERE id=?;", new String[]{Integer.toString(nid)});
        if (c.moveToNext()) {
            db.execSQL("UPDATE notice SET image_uri=?, image_path=? WHERE id=?;", new String[]{imageUri, imagePath, Integer.toString(nid)});
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Upserts each notice. A SELECT on id and gid decides between UPDATE and INSERT. Timestamps
     * are written as whole seconds using integer division, so a getTimestamp of 12345 ms is stored
     * as 12 and the sub-second part is lost. The pushed flag is stored as 1 or 0.
     */
    private void saveNoticesToDb(ArrayList<Announcement> notices, int gid, Context context) {
        Log.d("DayNoticeModule:", "SaveNoticesToDb");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);
        for (int i = 0; i < notices.size(); i++) {
            Announcement notice = notices.get(i);
            Cursor c = db.rawQuery("SELECT * FROM notice WHERE id=? AND gid=?;", new String[]{Integer.toString(notice.getId()), Integer.toString(gid)});
            if (c.moveToNext()) {
                // The UPDATE is keyed on id and gid, like the existence check above.
                db.execSQL("UPDATE notice SET gid=?, timestamp=?, title=?, image_uri=?, image_path=?, info=?, link=?, is_pushed=?, last_modify_timestamp=? WHERE id=? AND gid=?;", new String[]{
                                Integer.toString(gid), Long.toString(notice.getTimestamp() / 1000), notice.getTitle(), notice.getImageUrl(), notice.getLocalImagePath(),
                                notice.getInfo(), notice.getDetail(), Integer.toString(notice.isPushed() ? 1 : 0), Long.toString(notice.getLastModify() / 1000), Integer.toString(notice.getId()),
                                Integer.toString(gid)
                        }
                );
            } else {
                db.execSQL("INSERT INTO notice (id, gid, timestamp, title, image_uri, image_path, info, link, is_pushed, last_modify_timestamp) VALUES (?,?,?,?,?,?,?,?,?,?);",
                        new String[]{Integer.toString(notice.getId()), Integer.toString(gid), Long.toString(notice.getTimestamp() / 1000),
                                notice.getTitle(), notice.getImageUrl(), notice.getLocalImagePath(), notice.getInfo(), notice.getDetail(), Integer.toString(notice.isPushed() ? 1 : 0),
                                Long.toString(notice.getLastModify() / 1000)
                        });
            }
            // The cursor is closed on every pass, so only one is open at a time while the loop
            // runs.
            c.close();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Reads every notice row for gid, mapping columns by position: 0 id, 2 timestamp, 3 title, 4
     * image URI, 5 image path, 6 info, 7 link (passed as detail), 8 pushed flag, 9 last-modify
     * time. Index 1 is skipped, and gid comes from the argument.
     */
    private ArrayList<Announcement> loadNoticesFromDb(int gid, Context context) {
        Log.d("DayNoticeModule:", "LoadNoticesFromDb");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        ArrayList<Announcement> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM notice WHERE gid=?;", new String[]{Integer.toString(gid)});
        while (cursor.moveToNext()) {
            int nid = cursor.getInt(0);
            // Timestamps are stored in seconds, kept in milliseconds
            long timestamp = cursor.getLong(2) * 1000;
            String title = cursor.getString(3);
            String imageUri = cursor.getString(4);
            String imagePath = cursor.getString(5);
            String info = cursor.getString(6);
            String detail = cursor.getString(7);
            // Any positive stored value counts as pushed; 0 counts as not pushed.
            boolean pushed = cursor.getInt(8) > 0;
            long lastModify = cursor.getLong(9) * 1000;
            list.add(new Announcement(nid, gid, timestamp, title, imageUri, imagePath, info, detail, pushed, lastModify));
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * A read-only entry point that makes no network call. It returns an empty list when nothing is
     * stored for gid.
     */
    public ArrayList<Announcement> loadNotices(int gid, Context context) {
        return loadNoticesFromDb(gid, context);
    }

    /**
     * Fetches one page of notices. start and span are sent as given, but gid is never sent: it
     * only tags the parsed notices and chooses which local rows are written. Rows are saved before
     * callback.onSuccess runs, so calling loadNotices inside the callback already sees them. Local
     * rows missing from the page are left in place.
     */
    public void listAllNotices(final int start, final int span, final int gid, final Context context, final ReportListCallback callback) {
        Log.d("DayNoticeModule:", "getAllNotice");
        String suffix = "/notices/listAll";
        String url = ApiClient.baseUrl + suffix;
        RequestParams requestParams = new RequestParams();
        requestParams.put("start", start);
        requestParams.put("span", span);
        // post completes asynchronously. The handler methods below run later and use gid, context
        // and callback, which they capture from the final parameters.
        ApiClient.getSecureInstance(context).post(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // If the response lacks result or data, getJSONObject or getJSONArray throws
                    // JSONException, which the catch below reports as DAY_DATA_FAIL.
                    JSONArray data = result.getJSONObject("result").getJSONArray("data");
                    if (data != null) {
                        ArrayList<Announcement> notices = parseNotices(data, gid, context);
                        saveNoticesToDb(notices, gid, context);
                        callback.onSuccess(notices);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                ResponseStatus.DayDataCode status;
                switch (statusCode) {
                    case 500:
                        status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    case 403:
                        status = ResponseStatus.DayDataCode.DAY_DATA_ADMIN_NOT_ROOT;
                        break;
                    case 400:
                        status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    default:
                        status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }
        });
    }

    /**
     * Deletes notice nid on the server, then removes the local row for nid and gid. onSuccess
     * receives null instead of a list, so callers must not read its argument.
     */
    public void deleteNotice(final int nid, final int gid, final Context context, final ReportListCallback callback) {
        Log.d("DayNoticeModule:", "deleteNotice");
        String suffix = "/notices/delete";
        String url = ApiClient.baseUrl + suffix;
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", nid);
        ApiClient.getSecureInstance(context).post(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // Success depends only on result.data being an object; none of its contents
                    // are read.
                    JSONObject data = result.getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        // The local row is removed only after the server confirms, so a failed
                        // request leaves the stored notice unchanged.
                        deleteNoticeFromDb(nid, gid, context);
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
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // The status mapping here adds a 409 case that the listing call does not have; the
                // check after the switch depends on it.
                ResponseStatus.DayDataCode status;
                switch (statusCode) {
                    case 500:
                        status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    case 403:
                        status = ResponseStatus.DayDataCode.DAY_DATA_ADMIN_NOT_ROOT;
                        break;
                    case 400:
                        status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 409:
                        status = ResponseStatus.DayDataCode.DAY_DATA_ID_NOT_EXIST;
                        break;
                    default:
                        status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }

                // The notice is already gone on the server, so drop the local copy as well
                if (status == ResponseStatus.DayDataCode.DAY_DATA_ID_NOT_EXIST) {
                    deleteNoticeFromDb(nid, gid, context);
                    callback.onSuccess(null);
                } else {
                    callback.onError(ResponseStatus.fromCode(status));
                }
            }
        });
    }

    /**
     * Attaches an image to notice nid in two network steps. applyImageUpload requests an upload
     * token using the value 5 and the notice id, then uploadImage sends the file under the
     * returned key. An error from either step goes straight to callback.onError, so the local copy
     * and the row update run only after both steps succeed.
     */
    public void addNoticeImage(final int nid, final File file, final Context context, final StringCallback callback) {
        Log.d("DayNoticeModule:", "addNoticeImage");
        UploadManager.getInstance().applyImageUpload(5, nid, context, new TokenCallback() {
            @Override
            public void onError(ResponseStatus status) {
                callback.onError(status);
            }

            @Override
            public void onSuccess(final String key, String token, String uploadBase, final String imageBase) {
                UploadManager.getInstance().uploadImage(uploadBase, file, key, token, context, new StringCallback() {
                    @Override
                    public void onSuccess(String s) {
                        // The remote address is the imageBase from the token response joined
                        // directly to the key, with no separator added.
                        String imageUri = imageBase + key;
                        // The local copy's path is computed from the same key as the remote
                        // address, so both locations refer to the same upload.
                        String imagePath = FileUtils.getImagePath(context, key);
                        // An IOException from the copy is printed but not passed on. The row
                        // update and onSuccess below still run in that case.
                        try {
                            FileUtils.copyFile(file, imagePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        saveNoticeImages(nid, imageUri, imagePath, context);
                        // The callback receives an empty string, not the new address. Callers read
                        // image_uri from the stored notice instead.
                        callback.onSuccess("");
                    }

                    @Override
                    public void onError(ResponseStatus status) {
                        callback.onError(status);
                    }
                });

            }
        });
    }

    /**
     * Sends the edited title, info and detail for nid. The notice the server returns, not the
     * values sent, is what gets parsed and stored. The callback list holds that one notice, or
     * none if parsing it throws.
     */
    public void modifyNotice(final int nid, String title, String info, String detail, final int gid, final Context context, final ReportListCallback callback) {
        Log.d("DayNoticeModule:", "modifyNotice");
        String suffix = "/notices/modify";
        String url = ApiClient.baseUrl + suffix;
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", nid);
        requestParams.put("title", title);
        requestParams.put("info", info);
        requestParams.put("detail", detail);
        ApiClient.getSecureInstance(context).post(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    JSONObject data = result.getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        // The single returned object is wrapped in a one-element array so
                        // parseNotices and saveNoticesToDb can be reused unchanged.
                        JSONArray modifiedNotice = new JSONArray();
                        modifiedNotice.put(data);
                        ArrayList<Announcement> notices = parseNotices(modifiedNotice, gid, context);
                        saveNoticesToDb(notices, gid, context);
                        callback.onSuccess(notices);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                ResponseStatus.DayDataCode status;
                switch (statusCode) {
                    case 500:
                        status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    case 403:
                        status = ResponseStatus.DayDataCode.DAY_DATA_ADMIN_NOT_ROOT;
                        break;
                    case 400:
                        status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    // In this call, 409 means the id is unknown and is reported as an error,
                    // whereas deleteNotice treats the same status as success.
                    case 409:
                        status = ResponseStatus.DayDataCode.DAY_DATA_ID_NOT_EXIST;
                        break;
                    default:
                        status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }
        });
    }

    /**
     * Creates a notice. No id is sent, so the new notice's id comes from the server's returned
     * data, which is stored under gid the same way modifyNotice stores its result.
     */
    public void addNotice(String title, String info, String detail, final int gid, final Context context, final ReportListCallback callback) {
        Log.d("DayNoticeModule:", "addNotice");
        String suffix = "/notices/add";
        String url = ApiClient.baseUrl + suffix;
        RequestParams requestParams = new RequestParams();
        requestParams.put("title", title);
        requestParams.put("info", info);
        requestParams.put("detail", detail);
        ApiClient.getSecureInstance(context).post(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    JSONObject data = result.getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        JSONArray addedNotice = new JSONArray();
                        addedNotice.put(data);
                        ArrayList<Announcement> notices = parseNotices(addedNotice, gid, context);
                        saveNoticesToDb(notices, gid, context);
                        callback.onSuccess(notices);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                ResponseStatus.DayDataCode status;
                // There is no 409 case here, so that status ends up in the network access fail
                // default.
                switch (statusCode) {
                    case 500:
                        status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    case 403:
                        status = ResponseStatus.DayDataCode.DAY_DATA_ADMIN_NOT_ROOT;
                        break;
                    case 400:
                        status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    default:
                        status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }
        });
    }

    /**
     * Asks the server to push notice nid. The notice it returns is saved over the local row, so
     * is_pushed takes whatever value the server reports.
     */
    public void pushNotice(int nid, final int gid, final Context context, final ReportListCallback callback) {
        Log.d("DayNoticeModule:", "pushNotice");
        String suffix = "/notices/push";
        String url = ApiClient.baseUrl + suffix;
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", nid);
        ApiClient.getSecureInstance(context).post(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    JSONObject data = result.getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        // The returned object is wrapped in a one-element array, as in
                        // modifyNotice, so the shared parse and save path can be used.
                        JSONArray pushNotice = new JSONArray();
                        pushNotice.put(data);
                        ArrayList<Announcement> notices = parseNotices(pushNotice, gid, context);
                        saveNoticesToDb(notices, gid, context);
                        callback.onSuccess(notices);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                ResponseStatus.DayDataCode status;
                switch (statusCode) {
                    case 500:
                        status = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    case 403:
                        status = ResponseStatus.DayDataCode.DAY_DATA_ADMIN_NOT_ROOT;
                        break;
                    case 400:
                        status = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        status = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    // In this call, 409 means the notice was already pushed, which is a different
                    // meaning from the same status in modifyNotice and deleteNotice.
                    case 409:
                        status = ResponseStatus.DayDataCode.DAY_DATA_NOTICE_ALREADY_PUSH;
                        break;
                    default:
                        status = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResponseStatus.fromCode(status));
            }
        });

    }

}
