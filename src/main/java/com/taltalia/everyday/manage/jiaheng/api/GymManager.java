/*
 * Keeps the current gym's profile and its room list in step between the server and a local SQLite
 * cache. Each fetch or modify call posts to an ApiClient endpoint and parses the JSON result.data
 * into GymInfo or GymRoom. It writes that object to the gyms or gymRooms table and only then hands
 * it to the callback, while the load methods read the cache alone. The gym id comes from
 * AdminManager at each call, so cached rows and queries follow whichever gym is current. Picture
 * uploads apply through UploadManager for a key and token, send the file, then rewrite the cached
 * URI.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance created eagerly; it holds no fields, so all state lives in the database and in
 * AdminManager.
 */
public class GymManager {
    private static GymManager instance = new GymManager();
    private GymManager() {}
    public static GymManager getInstance() {
        return instance;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // private functions
    //
    ////////////////////////////////////////////////////////////////////////////
    private ArrayList<GymRoom> parseRooms(JSONArray rooms, Context context) {
        // Returns null, not a partial list, when any entry fails to read, so callers treat the
        // whole response as failed; an empty array gives an empty list.
        ArrayList<GymRoom> result = new ArrayList<>();
        try {
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject one = rooms.getJSONObject(i);
                GymRoom room = new GymRoom(one);
                // The local image path is resolved per room before the list is returned, so
                // saveRooms stores it with the row.
                room.prepareImagePath(context);
                result.add(room);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * type picks the picture kind sent to UploadManager: 6 from uploadLogo updates the logo, and
     * any other value, such as 7 from uploadPhoto, updates the main image.
     */
    private void uploadGymPicture(int type, final File file, final Context context, final ObjectCallback callback) {
        int gid = AdminManager.getInstance().getGid(context);
        Log.d("DAY_GYM_MODULE", "uploading image for gym " + gid);
        // The key, token and both base URLs come back from this apply step and are used only
        // inside the nested upload.
        UploadManager.getInstance().applyImageUpload(type, gid,
                context, new TokenCallback() {
                    @Override
                    public void onSuccess(String key, String token, String uploadBase, String imageBase) {
                        UploadManager.getInstance().uploadImage(uploadBase, file, key, token, context, new StringCallback() {
                            @Override
                            public void onSuccess(String data) {
                                // Rebuilt from the cache rather than the server, so the result
                                // holds the previously cached fields plus the new URI.
                                GymInfo info = loadGymInfo(context);
                                // With no gym cached there is nothing local to update.
                                if (info == null) {
                                    callback.onSuccess(null);
                                    return;
                                }
                                // The stored URI is imageBase followed directly by key, e.g. "cdn/"
                                // + "a1.jpg" gives "cdn/a1.jpg". No separator is added between
                                // them.
                                if (type == 6) {
                                    info.setLogoUri(imageBase + key);
                                }
                                else {
                                    info.setImageUri(imageBase + key);
                                }
                                // Paths are resolved before saving so the stored logo_path or
                                // image_path matches the new URI.
                                info.resolveLocalPaths(context);
                                saveGymInfo(info, context);//把这个GymInfo在本地存下来
                                callback.onSuccess(info);
                            }
                            @Override
                            public void onError(ResponseStatus status) {
                                Log.d("DAY_GYM_MODULE", "upload file failed");
                                // Errors from either step are passed on unchanged, and the cached
                                // gym is not touched.
                                callback.onError(status);
                            }
                        });
                    }

                    @Override
                    public void onError(ResponseStatus status) {
                        Log.d("DAY_GYM_MODULE", "Apply key and token failed");
                        callback.onError(status);
                    }
                });
    }

    /**
     * Writes one GymInfo into gyms, updating the row for its id or inserting one. The skip check
     * compares against loadGymInfo, which reads the row of AdminManager's current gid, while the
     * upsert below keys on info's own id.
     */
    private void saveGymInfo(GymInfo info, Context context) {
        GymInfo prevInfo = loadGymInfo(context);
        // An unchanged gym costs no write; any field difference, even a local path, goes on to
        // save.
        if (prevInfo != null && prevInfo.isSameAs(info)) {
            Log.d("DAY_GYM_MODULE", "gym not changed, ignore " + Integer.toString(info.getId()));
            return;
        }

        Log.d("DAY_GYM_MODULE", "saving gym data to db " + Integer.toString(info.getId()));

        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);

        // This cursor only tests whether a row already exists for the id.
        Cursor c = db.rawQuery("SELECT * FROM gyms WHERE gid=?;", new String[]{Integer.toString(info.getId())});

        ContentValues cv = new ContentValues();
        cv.put("gid", info.getId());
        cv.put("name", info.getName());
        cv.put("name_en", info.getNameEn());
        cv.put("logo_uri", info.getLogoUri());
        cv.put("logo_path", info.getLogoPath());
        cv.put("image_uri", info.getImageUri());
        cv.put("image_path", info.getImagePath());
        cv.put("video_uri", info.getVideoUri());
        cv.put("location", info.getLocation());
        cv.put("tel", info.getTel());
        cv.put("info", info.getInfo());
        // Milliseconds back to the seconds kept in the table: 28800000 becomes 28800, and integer
        // division drops any sub-second part.
        cv.put("open_time", info.getOpenTime()/1000);
        cv.put("close_time", info.getCloseTime()/1000);
        cv.put("lat", info.getLat());
        cv.put("lon", info.getLon());

        // An existing row is updated in place, otherwise one is inserted, so a second save for the
        // same gid updates rather than adds.
        if (c.moveToNext()) {
            Log.d("DAY_GYM_MODULE", "update gym " + Integer.toString(info.getId()));
            db.update("gyms", cv, "gid=?", new String[]{Integer.toString(info.getId())});
        }
        else {
            Log.d("DAY_GYM_MODULE", "enter insert gym");
            db.insert("gyms", null, cv);
        }

        // The cursor is closed before the shared helper closes the database.
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Caches the given rooms under the current gym. With replaceAll (the server's whole list) all
     * rows for the gid are deleted first; otherwise only each given room's own row is replaced and
     * the other rooms stay. Room ids come from the rooms, but the gid always comes from
     * AdminManager, not from the room.
     */
    private void saveRooms(ArrayList<GymRoom> rooms, boolean replaceAll, Context context) {
        int gid = AdminManager.getInstance().getGid(context);
        Log.d("DAY_GYM_MODULE", "save Gym Rooms to db");

        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);

        // With replaceAll, rooms dropped on the server vanish from the cache too: cached rooms 1,
        // 2, 3 and a server list of 1, 3 leave rows 1 and 3.
        if (replaceAll) {
            db.execSQL("DELETE FROM gymRooms WHERE gid=?;",
                    new String[]{Integer.toString(gid)});
        }

        // An empty list does nothing beyond the optional bulk delete, so an empty server list
        // clears this gid's rooms.
        for (int i = 0; i < rooms.size(); i++) {
            GymRoom room = rooms.get(i);
            // This delete matches on room id alone, so the insert that follows replaces the room's
            // row wherever it was and files it under the current gid.
            db.execSQL("DELETE FROM gymRooms WHERE id=?;", new String[]{Integer.toString(room.getId())});
            db.execSQL("INSERT INTO gymRooms (id, gid,name,info,image_uri,image_path) VALUES (?, ?, ?, ?, ?, ?);",
                    new String[]{Integer.toString(room.getId()),
                            Integer.toString(gid),
                            room.getName(),
                            room.getInfo(),
                            room.getImg(),
                            room.getImagePath()
                    });
        }

        DatabaseHelper.getInstance(context).closeDatabase();

    }


    /**
     * Returns every cached room for the given gid, or an empty list when there are none; it never
     * contacts the server.
     */
    private ArrayList<GymRoom> queryRooms(int gid, Context context) {
        Log.d("DAY_GYM_MODULE", "Load Gym Rooms from db");
        ArrayList<GymRoom> rooms = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM gymRooms WHERE gid=?;", new String[]{Integer.toString(gid)});

        while (c.moveToNext()) {
            // Columns are read by position: 0 id, 2 name, 3 info, 4 image_uri and 5 image_path,
            // skipping gid at 1. This depends on the table's column order matching the insert in
            // saveRooms.
            int id = c.getInt(0);
            String name = c.getString(2);
            String info = c.getString(3);
            String imageUri = c.getString(4);
            String imagePath = c.getString(5);

            rooms.add(new GymRoom(id, name, info, imageUri, imagePath));
        }

        c.close();
        db.close();

        return rooms;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // public functions
    //
    ////////////////////////////////////////////////////////////////////////////

    //这里的GymInfo的信息是从数据库里面读取的，而不是从服务器那里实时更新。实时更新是通过调用fetchGymInfo这个函数
    public GymInfo loadGymInfo(Context context) {
        // Returns null when the current gid has no cached row or the query throws SQLiteException;
        // saveGymInfo and uploadGymPicture both read null as nothing cached.
        int gid = AdminManager.getInstance().getGid(context);
        GymInfo info = null;
        Log.d("DAY_GYM_MODULE", "loading gym profile data from db");

        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);

            Cursor c = db.rawQuery("SELECT * FROM gyms WHERE gid=?", new String[]{Integer.toString(gid)});

            // Columns 1 to 14 follow gid at 0 in the same order saveGymInfo fills them, so a
            // change to the table layout must keep this order.
            if (c.moveToFirst()) {
                String name = c.getString(1);
                String nameEn = c.getString(2);
                String logoUri = c.getString(3);
                String logoPath = c.getString(4);
                String imageUri = c.getString(5);
                String imagePath = c.getString(6);
                String videoUri = c.getString(7);
                String location = c.getString(8);
                String tel = c.getString(9);
                String gymInfo = c.getString(10);
                // Stored seconds back to milliseconds: 28800 becomes 28800000. This matches what
                // the JSON constructor produces, so isSameAs can compare a cached gym with a
                // fetched one.
                Long openTime = c.getLong(11) * 1000L;
                Long closeTime = c.getLong(12) * 1000L;
                int lat = c.getInt(13);
                int lon = c.getInt(14);

                info = new GymInfo(gid, name, nameEn, logoUri, logoPath,
                        imageUri, imagePath, videoUri, location, tel, gymInfo,
                        openTime, closeTime, lat, lon);
            }

            c.close();
        }
        catch (SQLiteException e) {
            e.printStackTrace();
            e.getMessage();
        }
        finally {
            // The finally closes through the helper whether the query succeeded or threw.
            DatabaseHelper.getInstance(context).closeDatabase();
        }

        return info;
    }

    /**
     * Reads one cached room restricted to the current gid, so a room id cached under another gym
     * returns null.
     */
    public GymRoom loadRoom(int id, Context context) {
        GymRoom result = null;
        Log.d("DAY_GYM_MODULE", "Load Single Gym Room from db");

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM gymRooms WHERE gid=? AND id=?;",
                new String[]{Integer.toString(AdminManager.getInstance().getGid(context)),
                        Integer.toString(id)});

        if (c.moveToNext()) {
            int roomId = c.getInt(0);
            String name = c.getString(2);
            String info = c.getString(3);
            String imageUri = c.getString(4);
            String imagePath = c.getString(5);

            result = new GymRoom(roomId, name, info, imageUri, imagePath);
        }

        c.close();
        db.close();

        return result;
    }


    /**
     * Cache-only read of the current gym's rooms; fetchRooms refreshes them from the server.
     */
    public ArrayList<GymRoom> loadGymRooms(Context context) {
        int gid = AdminManager.getInstance().getGid(context);
        return queryRooms(gid, context);
    }

    public void uploadLogo(File file, Context context, final ObjectCallback callback) {
        uploadGymPicture(6, file, context, callback); //在这里上传logo，6这个数字代表上传logo的这个type
    }

    public void uploadPhoto(File file, Context context, final ObjectCallback callback) {
        uploadGymPicture(7, file, context, callback); //在这里上传gym的博光图，7这个数字代表上传博光图的这个type
    }

    /**
     * Removes the row only if it belongs to the current gid; a missing row leaves the table
     * unchanged.
     */
    public void deleteRoomLocal(int id, Context context) {
        int gid = AdminManager.getInstance().getGid(context);

        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);

        db.execSQL("DELETE FROM gymRooms WHERE gid=? AND id=?;",
                new String[]{Integer.toString(gid), Integer.toString(id)});

        DatabaseHelper.getInstance(context).closeDatabase();
    }


    //////////////////////////////////////////////////////////////////////////
    //
    // public APIs
    //
    //////////////////////////////////////////////////////////////////////////

    public void fetchGymInfo(final Context context, final ObjectCallback callback) {
        int gid = AdminManager.getInstance().getGid(context);
        Log.d("DAY_GYM_MODULE", "Get GymInfo For Gym:  " + Integer.toString(gid));

        String url = ApiClient.baseUrl + "/gyms/view";
        RequestParams params = new RequestParams();
        // gid goes as a form parameter, and the reply is expected to carry the gym under
        // result.data.
        params.put("gid", gid);

        // The handler runs when the response arrives, so this method returns before any callback.
        // Each path through the handler ends in one callback call.
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    // A missing result or data key throws JSONException and is reported as
                    // DAY_DATA_FAIL.
                    JSONObject result = response.getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");

                    if (data != null) {
                        GymInfo info = new GymInfo(data);
                        // Paths are resolved before saving, so the cached row and the compared
                        // object carry them, and the callback receives the object that was saved.
                        info.resolveLocalPaths(context);
                        saveGymInfo(info, context);
                        callback.onSuccess(info);
                    }
                    else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                ResponseStatus.DayDataCode responseError;
                // Maps the HTTP status: 401 to not logged in, 400 to bad format, 500 to failure,
                // and anything else, e.g. 404, to network access failure.
                switch (statusCode) {
                    case 401:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 500:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }

                // 409 is checked after the switch and replaces the default network code, so a 409
                // reports the gym as missing.
                if (statusCode == 409) responseError = ResponseStatus.DayDataCode.DAY_DATA_GYM_NOT_EXIST;
                callback.onError(ResponseStatus.fromCode(responseError));
            }
        });
    }

    public void fetchRooms(final Context context, final ItemListCallback callback) {
        Log.d("DAY_GYM_MODULE", "Get GymRooms ");

        String url = ApiClient.baseUrl + "/gymRooms/listAll";
        // No gid is sent, yet the returned rooms are saved under AdminManager's current gid.
        RequestParams params = new RequestParams();

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    JSONObject result = response.getJSONObject("result");
                    JSONArray data = result.getJSONArray("data");

                    // parseRooms gives null when an entry is malformed.
                    ArrayList<GymRoom> rooms = data != null ? parseRooms(data, context) : null;
                    if (rooms != null) {
                        // replaceAll is true, so rooms absent from the response are removed from
                        // this gid's cache.
                        saveRooms(rooms, true, context);
                        callback.onSuccess(rooms);
                    }
                    else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                ResponseStatus.DayDataCode responseError;
                switch (statusCode) {
                    case 401:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 500:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }

                if (statusCode == 409) responseError = ResponseStatus.DayDataCode.DAY_DATA_GYM_NOT_EXIST;
                callback.onError(ResponseStatus.fromCode(responseError));
            }
        });
    }

    /**
     * Sends gid plus a single field, e.g. fieldName "tel" with its new value. The reply is taken
     * as the whole updated gym and cached as in fetchGymInfo.
     */
    public void modifyGymInfo(String fieldName, String fieldValue, final Context context, final ObjectCallback callback) {
        int gid = AdminManager.getInstance().getGid(context);
        Log.d("DAY_GYM_MODULE", "Get GymInfo For Gym:  " + Integer.toString(gid));

        String url = ApiClient.baseUrl + "/gyms/modify";
        RequestParams params = new RequestParams();
        params.put("gid", gid);
        params.put(fieldName, fieldValue);

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    JSONObject result = response.getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");

                    if (data != null) {
                        GymInfo info = new GymInfo(data);
                        info.resolveLocalPaths(context);
                        saveGymInfo(info, context);
                        callback.onSuccess(info);
                    }
                    else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                ResponseStatus.DayDataCode responseError;
                switch (statusCode) {
                    case 401:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 500:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }

                if (statusCode == 409) responseError = ResponseStatus.DayDataCode.DAY_DATA_GYM_NOT_EXIST;
                callback.onError(ResponseStatus.fromCode(responseError));
            }
        });
    }

    /**
     * Creates a room on the server from its name only, then uploads the picture at the caller's
     * room image path for the new id. The callback is handed on to uploadRoomPicture, so success
     * is reported only after the upload, with the room as reloaded from the cache.
     */
    public void addRoom(final GymRoom room,
                        final Context context,
                        final ItemListCallback callback) {
        Log.d("DAY_GYM_MODULE", "Add GymRoom " + room.getName());

        String url = ApiClient.baseUrl + "/gymRooms/add";
        RequestParams params = new RequestParams();
        params.put("name", room.getName());

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    JSONObject result = response.getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");

                    if (data != null) {
                        GymRoom newroom = new GymRoom(data);
                        ArrayList<GymRoom> rooms = new ArrayList<>();
                        rooms.add(newroom);//把返回回来的GymRoom存储到本地数据库
                        // Cached before the upload, so a failed upload still leaves the new room
                        // on the server and in the cache, with the error sent to the callback.
                        saveRooms(rooms, false, context);//把房间信息存入数据库
                        // The file is taken from the caller's room, not from the server's reply.
                        File file = new File(room.getImagePath());
                        uploadRoomPicture(newroom.getId(), file, context, callback);
                    }
                    else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                ResponseStatus.DayDataCode responseError;
                switch (statusCode) {
                    case 401:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 500:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }

                if (statusCode == 409) responseError = ResponseStatus.DayDataCode.DAY_DATA_GYM_NOT_EXIST;
                callback.onError(ResponseStatus.fromCode(responseError));
            }
        });
    }

    /**
     * Upload type 8 targets the room id rather than the gid; otherwise the flow mirrors
     * uploadGymPicture.
     */
    public void uploadRoomPicture(final int roomId, final File file, final Context context, final ItemListCallback callback) {
        Log.d("DAY_GYM_MODULE", "uploading image for room " + roomId);
        UploadManager.getInstance().applyImageUpload(8, roomId,
                context, new TokenCallback() {
                    @Override
                    public void onSuccess(String key, String token, String uploadBase, String imageBase) {
                        UploadManager.getInstance().uploadImage(uploadBase, file, key, token, context, new StringCallback() {
                            @Override
                            public void onSuccess(String data) {
                                // loadRoom also filters by the current gid, so a room cached under
                                // another gym counts as missing and yields an empty list.
                                GymRoom room = loadRoom(roomId, context);
                                // With the room not cached there is nothing local to update.
                                if (room == null) {
                                    callback.onSuccess(new ArrayList<GymRoom>());
                                    return;
                                }
                                // URI is imageBase + key, the same concatenation as for gym
                                // pictures.
                                room.setImg(imageBase + key);
                                // Resolves the local path from the new URI before saving, so the
                                // cached image_path follows the picture.
                                room.prepareImagePath(context);
                                ArrayList<GymRoom> rooms = new ArrayList<>();
                                rooms.add(room);
                                saveRooms(rooms, false, context);//把房间的新照片存入数据库
                                callback.onSuccess(rooms);
                            }
                            @Override
                            public void onError(ResponseStatus status) {
                                Log.d("DAY_GYM_MODULE", "upload file failed");
                                callback.onError(status);
                            }
                        });
                    }

                    @Override
                    public void onError(ResponseStatus status) {
                        Log.d("DAY_GYM_MODULE", "Apply key and token failed");
                        callback.onError(status);
                    }
                });
    }

    /**
     * Sends the room id and one field; the reply is parsed as the updated room and replaces its
     * cached row.
     */
    public void modifyRoom(int roomId, String fieldName, String value, final Context context, final ItemListCallback callback) {
        Log.d("DAY_GYM_MODULE", "Get GymRoom " + roomId);

        String url = ApiClient.baseUrl + "/gymRooms/modify";
        RequestParams params = new RequestParams();
        params.put("id", roomId);
        params.put(fieldName, value);

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    JSONObject result = response.getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");

                    if (data != null) {
                        GymRoom newRoom = new GymRoom(data);
                        newRoom.prepareImagePath(context);
                        ArrayList<GymRoom> rooms = new ArrayList<>();
                        rooms.add(newRoom);//把返回回来的GymRoom存储到本地数据库
                        saveRooms(rooms, false, context);
                        callback.onSuccess(rooms);
                    }
                    else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                ResponseStatus.DayDataCode responseError;
                switch (statusCode) {
                    case 401:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 500:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }

                if (statusCode == 409) responseError = ResponseStatus.DayDataCode.DAY_DATA_GYM_NOT_EXIST;
                // Only this call maps 410, to a duplicate room name; 409 still means the gym is
                // missing.
                if (statusCode == 410) responseError = ResponseStatus.DayDataCode.DAY_DATA_GYM_ROOM_NAME_DUPLICATE;
                callback.onError(ResponseStatus.fromCode(responseError));
            }
        });
    }

    public void deleteRoom(final int id, final Context context, final StringCallback callback) {
        Log.d("DAY_GYM_MODULE", "Delete GymRoom " + id);

        String url = ApiClient.baseUrl + "/gymRooms/delete";
        RequestParams params = new RequestParams();
        params.put("id", id);

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    JSONObject result = response.getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");

                    // The cached row is removed only after the server replies with data; on any
                    // failure the cache keeps the room.
                    if (data != null) {
                        deleteRoomLocal(id,context);
                        // Success carries an empty string; nothing from the reply is passed on.
                        callback.onSuccess("");
                    }
                    else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                ResponseStatus.DayDataCode responseError;
                switch (statusCode) {
                    case 401:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 500:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        responseError = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }

                if (statusCode == 409) responseError = ResponseStatus.DayDataCode.DAY_DATA_GYM_NOT_EXIST;
                callback.onError(ResponseStatus.fromCode(responseError));
            }
        });
    }
}
