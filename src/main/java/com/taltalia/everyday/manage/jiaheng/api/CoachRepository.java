/*
 * Moves coach data between the server and a local SQLite table. Network methods post through
 * ApiClient, parse the coach objects under result.data in the reply, write them to the coaches
 * table and then pass them to the caller's callback, while the read methods query that table only.
 * Error codes come from mapping the HTTP status in each onFailure, and any JSON parsing failure is
 * reported as DAY_DATA_FAIL. Writes go through DatabaseHelper's openDatabase and closeDatabase
 * pair, while reads use getReadableDatabase and close it directly. Image uploads chain a token
 * request, the file upload and a local update of the coach row, and addCoach chains up to two such
 * uploads after creating the coach.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
 * Eagerly created singleton that pairs server calls with the local coaches table. Rows are scoped
 * by the gym id from AdminManager.
 */
public class CoachRepository {

    /**
     * Created when the class loads; getInstance returns this same object every time.
     */
    private static CoachRepository instance = new CoachRepository();

    private CoachRepository() {

    }

    public static CoachRepository getInstance() {
        return instance;
    }

    /**
     * Maps the current cursor row to a Coach by column position, assuming the order id, gid, name,
     * phone, title, info, image_uri, image_path, head_uri, head_path, is_blocked, the same order
     * in which the INSERT statements name their columns. Column 1, the gym id, is not kept on the
     * Coach. A nonzero is_blocked reads as true and zero as false.
     */
    private Coach parseCoach(Cursor cursor) {
        int coachId = cursor.getInt(0);
        cursor.getInt(1);
        String name = cursor.getString(2);
        String phone = cursor.getString(3);
        String title = cursor.getString(4);
        String info = cursor.getString(5);
        String imageUri = cursor.getString(6);
        String imagePath = cursor.getString(7);
        String headUri = cursor.getString(8);
        String headPath = cursor.getString(9);
        Boolean isBlocked = (cursor.getInt(10) == 0) ? false : true;
        return new Coach(coachId, name, phone, title, info, imageUri, imagePath, headUri, headPath, isBlocked);
    }

    // type 2 uploads the head image, type 3 the coach image
    private void uploadTypedImage(final int coachId, final int type, final File file, final Context context, final RecordListCallback callback) {
        Log.d("COACH_MODULE", "uploading image for coach " + coachId + " type " + type);
        // Any type other than 2 or 3 returns without calling the callback at all.
        if (type == 2 || type == 3) {
            // Two steps: first get a key and token for this type and coach, then upload the file
            // with them. A failure at either step ends in callback.onError.
            UploadManager.getInstance().applyImageUpload(type, coachId, context, new TokenCallback() {
                @Override
                public void onError(ResponseStatus error) {
                    Log.d("COACH_MODULE", "Apply key and token failed");
                    // The token failure goes to the caller as it is, and the file upload is not
                    // attempted.
                    callback.onError(error);
                }

                @Override
                public void onSuccess(final String key, String token, String uploadBase, final String imageBase) {
                    UploadManager.getInstance().uploadImage(uploadBase, file, key, token, context, new StringCallback() {
                        @Override
                        public void onError(ResponseStatus error) {
                            Log.d("COACH_MODULE", "upload file failed");
                            callback.onError(error);
                        }

                        @Override
                        public void onSuccess(String result) {
                            // The coach is reloaded from the local table rather than taken from
                            // the server, so its other fields are whatever was last saved for this
                            // id and gym.
                            Coach coach = CoachRepository.this.getCoach(coachId, context);
                            if (type == 2) {
                                // The stored URI is the plain concatenation of imageBase and key,
                                // e.g. "d/" and "k1" give "d/k1".
                                coach.setHeadUri(imageBase + key);
                            } else {
                                coach.setImageUri(imageBase + key);
                            }
                            // Resolving after setting the URI makes the stored path match the new
                            // URI before the row is saved.
                            coach.resolveLocalPaths(context);
                            ArrayList<Coach> coaches = new ArrayList<>();
                            coaches.add(coach);
                            // Saving before calling back means a getCoaches call made from inside
                            // the callback already sees the new URI.
                            CoachRepository.this.saveCoach(coach, context);
                            callback.onSuccess(coaches);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds one Coach per array element and resolves its local image paths. A malformed element
     * throws out of the loop, so the list holds only the coaches parsed before it. An empty array
     * gives an empty list.
     */
    private ArrayList<Coach> parseCoaches(JSONArray response, Context context) {
        ArrayList<Coach> coaches = new ArrayList<>();
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject coachJson = response.getJSONObject(i);
                Coach coach = new Coach(coachJson);
                coach.resolveLocalPaths(context);
                coaches.add(coach);
            }
        } catch (
                JSONException e) {
            e.printStackTrace();
        }
        return coaches;
    }

    // updates the coach row if it exists, inserts it otherwise
    private void saveCoach(Coach coach, Context context) {
        // Looks up the row by gym id and coach id to choose between UPDATE and INSERT. The same
        // coach id stored under another gym counts as absent for this lookup.
        int gymId = AdminManager.getInstance().getGid(context);
        SQLiteDatabase database = DatabaseHelper.getInstance(context).openDatabase(context);
        Cursor cursor = database.rawQuery("SELECT * FROM coaches WHERE gid=? AND id=?;",
                new String[]{Integer.toString(gymId), Integer.toString(coach.getCoachId())});
        // Booleans are stored as 1 or 0 and passed as strings, like every bound value in these
        // statements.
        int blocked = coach.isBlocked() ? 1 : 0;
        if (cursor.moveToNext()) {
            database.execSQL("UPDATE coaches SET gid=?, name=?, phone=?, title=?, info=?, image_uri=?, image_path=?,head_uri=?, head_path=?, is_blocked=? WHERE id=?;",
                    new String[]{Integer.toString(gymId), coach.getName(), coach.getPhone(), coach.getTitle(), coach.getInfo(),
                            coach.getImageUri(), coach.getImagePath(), coach.getHeadUri(), coach.getHeadPath(),
                            Integer.toString(blocked), Integer.toString(coach.getCoachId())});
        } else {
            database.execSQL("INSERT INTO coaches (id, gid,name,phone,title,info,image_uri,image_path,head_uri,head_path,is_blocked) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                    new String[]{Integer.toString(coach.getCoachId()), Integer.toString(gymId), coach.getName(), coach.getPhone(),
                            coach.getTitle(), coach.getInfo(), coach.getImageUri(), coach.getImagePath(), coach.getHeadUri(),
                            coach.getHeadPath(), Integer.toString(blocked)});
        }
        // The openDatabase call above is paired with the closeDatabase below, after the cursor is
        // done.
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    // replaces all stored coaches of the current gym
    private void saveCoaches(ArrayList<Coach> coaches, Context context) {
        // Deletes every row of the current gym before inserting, so afterwards the gym's rows are
        // the given list. An empty list clears them, and a coach missing from the list is dropped
        // locally. Rows of other gyms are untouched.
        int gymId = AdminManager.getInstance().getGid(context);
        SQLiteDatabase database = DatabaseHelper.getInstance(context).openDatabase(context);
        database.execSQL("DELETE FROM coaches WHERE gid=?;", new String[]{Integer.toString(gymId)});
        for (int i = 0; i < coaches.size(); i++) {
            Coach coach = coaches.get(i);
            database.execSQL("INSERT INTO coaches (id, gid,name,phone,title,info,image_uri,image_path,head_uri,head_path,is_blocked) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                    new String[]{Integer.toString(coach.getCoachId()), Integer.toString(gymId), coach.getName(), coach.getPhone(),
                            coach.getTitle(), coach.getInfo(), coach.getImageUri(), coach.getImagePath(), coach.getHeadUri(),
                            coach.getHeadPath(), Integer.toString(coach.isBlocked() ? 1 : 0)});
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Unlike getCoach, this takes the gym id from the caller instead of AdminManager, so it can
     * read another gym's rows. It returns null when no row matches and reads columns by the same
     * positions as parseCoach.
     */
    private Coach queryCoach(int coachId, int gymId, Context context) {
        Log.d("COACH_MODULE", "QueryCoach");
        Coach coach = null;
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM coaches WHERE id=? AND gid=?;",
                new String[]{Integer.toString(coachId), Integer.toString(gymId)});
        if (cursor.moveToNext()) {
            String name = cursor.getString(2);
            String phone = cursor.getString(3);
            String title = cursor.getString(4);
            String info = cursor.getString(5);
            String imageUri = cursor.getString(6);
            String imagePath = cursor.getString(7);
            String headUri = cursor.getString(8);
            String headPath = cursor.getString(9);
            Boolean isBlocked = cursor.getInt(10) != 0;
            coach = new Coach(coachId, name, phone, title, info, imageUri, imagePath, headUri, headPath, isBlocked);
        }
        cursor.close();
        database.close();
        return coach;
    }

    /**
     * Filters by the current gym id from AdminManager. If several rows matched, the loop would
     * keep the last one. With no match the result is null, which callers must check.
     */
    public Coach getCoach(int coachId, Context context) {
        Coach coach = null;
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM coaches WHERE gid=? And id=?;",
                new String[]{Integer.toString(AdminManager.getInstance().getGid(context)), Integer.toString(coachId)});
        while (cursor.moveToNext()) {
            coach = parseCoach(cursor);
        }
        cursor.close();
        database.close();
        return coach;
    }

    /**
     * Returns an empty string rather than null when the coach is not in the local table.
     */
    public String getCoachName(int coachId, int gymId, Context context) {
        Coach coach = queryCoach(coachId, gymId, context);
        return coach != null ? coach.getName() : "";
    }

    /**
     * Reads only the local table, so the list reflects the last fetchCoaches or single-coach save
     * for the current gym. No network call is made.
     */
    public ArrayList<Coach> getCoaches(Context context) {
        ArrayList<Coach> coaches = new ArrayList<>();
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM coaches WHERE gid=?;",
                new String[]{Integer.toString(AdminManager.getInstance().getGid(context))});
        while (cursor.moveToNext()) {
            coaches.add(parseCoach(cursor));
        }
        cursor.close();
        database.close();
        return coaches;
    }

    /**
     * Type 3 selects the coach image. On success the callback gets the coach reloaded from the
     * local table with its new image URI.
     */
    public void uploadCoachImage(int coachId, File file, Context context, RecordListCallback callback) {
        uploadTypedImage(coachId, 3, file, context, callback);
    }

    /**
     * Sends the coach id plus one field, named by key, with its new value. The updated coach the
     * server returns in result.data replaces the local row and is passed back as a one-element
     * list.
     */
    public void modifyCoach(int coachId, String key, String value, final Context context, final RecordListCallback callback) {
        String url = ApiClient.baseUrl + "/coaches/modify";
        RequestParams params = new RequestParams();
        params.put("id", coachId);
        params.put(key, value);
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Status mapping: 400 is a format error, 401 not logged in, 500 a server failure,
                // and any other status is treated as a network access failure.
                ResponseStatus.DayDataCode code;
                switch (statusCode) {
                    case 400:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 500:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // getJSONObject throws JSONException when result or data is missing, and the
                    // catch below reports that as DAY_DATA_FAIL.
                    JSONObject data = new JSONObject(responseString).getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        Coach coach = new Coach(data);
                        coach.resolveLocalPaths(context);
                        ArrayList<Coach> coaches = new ArrayList<>();
                        coaches.add(coach);
                        CoachRepository.this.saveCoach(coach, context);
                        callback.onSuccess(coaches);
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
     * The blocked flag is sent as 1 or 0. On success the returned coach overwrites the local row,
     * so the local is_blocked follows the server's answer, not the requested value.
     */
    public void blockCoach(int coachId, boolean blocked, final Context context, final RecordListCallback callback) {
        String url = ApiClient.baseUrl + "/coaches/block";
        RequestParams params = new RequestParams();
        params.put("id", coachId);
        params.put("is_blocked", blocked ? 1 : 0);
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode code;
                switch (statusCode) {
                    case 400:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    // Only this call and addCoach map 409; here it means the coach id does not
                    // exist.
                    case 409:
                        code = ResponseStatus.DayDataCode.DAY_DATA_CID_NOT_EXIST;
                        break;
                    case 500:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject data = new JSONObject(responseString).getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        Coach coach = new Coach(data);
                        coach.resolveLocalPaths(context);
                        CoachRepository.this.saveCoach(coach, context);
                        ArrayList<Coach> coaches = new ArrayList<>();
                        coaches.add(coach);
                        callback.onSuccess(coaches);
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
     * Requests every coach with no parameters. On success it replaces all local rows of the
     * current gym with the parsed list, then calls back with that same list.
     */
    public void fetchCoaches(final Context context, final RecordListCallback callback) {
        String url = ApiClient.baseUrl + "/coaches/listAll";
        RequestParams params = new RequestParams();
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode code;
                switch (statusCode) {
                    case 400:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 500:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONArray data = new JSONObject(responseString).getJSONObject("result").getJSONArray("data");
                    if (data != null) {
                        // If an element fails to parse, parseCoaches returns the shorter list, and
                        // saveCoaches then stores only those coaches for the gym.
                        ArrayList<Coach> coaches = CoachRepository.this.parseCoaches(data, context);
                        CoachRepository.this.saveCoaches(coaches, context);
                        callback.onSuccess(coaches);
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
     * Returns the starred coach ids from result.data.cids as integers. Nothing is written to the
     * local table.
     */
    public void fetchStarCoaches(Context context, final IntegerListCallback callback) {
        String url = ApiClient.baseUrl + "/coaches/listStar";
        RequestParams params = new RequestParams();
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject data = new JSONObject(responseString).getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        JSONArray coachIds = data.getJSONArray("cids");
                        ArrayList<Integer> ids = new ArrayList<>();
                        // An empty cids array yields an empty list, which still goes to onSuccess.
                        for (int i = 0; i < coachIds.length(); i++) {
                            ids.add(coachIds.getInt(i));
                        }
                        callback.onSuccess(ids);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode code;
                switch (statusCode) {
                    case 400:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 500:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }
        });
    }

    // adds the coach, then uploads the head image and the coach image if local files are given
    public void addCoach(final Coach newCoach, final Context context, final RecordListCallback callback) {
        Log.d("COACH_MODULE", "Add Coach " + newCoach.getName());
        String url = ApiClient.baseUrl + "/coaches/add";
        // Only phone, name, title and info are sent. The id comes from the server's reply, and
        // newCoach's head and image paths are used only as local files to upload afterwards.
        RequestParams params = new RequestParams();
        params.put("phone", newCoach.getPhone());
        params.put("name", newCoach.getName());
        params.put("title", newCoach.getTitle());
        params.put("info", newCoach.getInfo());
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode code;
                switch (statusCode) {
                    case 400:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    // For this call 409 maps to a missing gym and 410 to a badly formatted phone
                    // number.
                    case 409:
                        code = ResponseStatus.DayDataCode.DAY_DATA_GYM_NOT_EXIST;
                        break;
                    case 410:
                        code = ResponseStatus.DayDataCode.DAY_DATA_PHONE_ERROR_FORMAT;
                        break;
                    case 500:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject data = new JSONObject(responseString).getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        // The server's coach is saved without resolving local paths first, so its
                        // path columns hold the constructor's empty defaults until an upload step
                        // saves the row again.
                        Coach coach = new Coach(data);
                        ArrayList<Coach> coaches = new ArrayList<>();
                        coaches.add(coach);
                        CoachRepository.this.saveCoach(coach, context);
                        // When both files are given, the head is uploaded first and the coach
                        // image is uploaded from inside the head upload's success. The caller
                        // receives the list from the last step to finish. With only an image path,
                        // the head step is skipped and the result of uploadCoachImage goes
                        // straight to the callback. A failed head upload ends the chain, so the
                        // image is not uploaded.
                        if (newCoach.getHeadPath() != null && !newCoach.getHeadPath().isEmpty()) {
                            File headFile = new File(newCoach.getHeadPath());
                            CoachRepository.this.uploadCoachHead(coach.getCoachId(), headFile, context, new RecordListCallback() {
                                @Override
                                public void onError(ResponseStatus error) {
                                    callback.onError(error);
                                }

                                @Override
                                public void onSuccess(ArrayList<Coach> updatedCoaches) {
                                    if (newCoach.getImagePath() != null && !newCoach.getImagePath().isEmpty()) {
                                        // The id comes from the coach returned by the head upload,
                                        // which is that same coach reloaded from the local table.
                                        Coach updatedCoach = updatedCoaches.get(0);
                                        File imageFile = new File(newCoach.getImagePath());
                                        CoachRepository.this.uploadCoachImage(updatedCoach.getCoachId(), imageFile, context, callback);
                                    } else {
                                        callback.onSuccess(updatedCoaches);
                                    }
                                }
                            });
                        } else if (newCoach.getImagePath() != null && !newCoach.getImagePath().isEmpty()) {
                            File imageFile = new File(newCoach.getImagePath());
                            CoachRepository.this.uploadCoachImage(coach.getCoachId(), imageFile, context, callback);
                        } else {
                            // With no files to upload, the caller gets the coach as the server
                            // returned it.
                            callback.onSuccess(coaches);
                        }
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

    public void starCoaches(ArrayList<Integer> coachIds, Context context, final IntegerListCallback callback) {
        String url = ApiClient.baseUrl + "/coaches/star";
        // The ids go as one string field holding a JSON array; for example, ids 3 and 5 are sent
        // as the text [3,5].
        JSONArray idArray = new JSONArray(coachIds);
        RequestParams params = new RequestParams();
        params.put("cids", idArray.toString());
        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject data = new JSONObject(responseString).getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        // The reply's cids list is returned as the starred ids, and the local
                        // table is not changed.
                        JSONArray starredIds = data.getJSONArray("cids");
                        ArrayList<Integer> ids = new ArrayList<>();
                        for (int i = 0; i < starredIds.length(); i++) {
                            ids.add(starredIds.getInt(i));
                        }
                        callback.onSuccess(ids);
                    } else {
                        callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResponseStatus.DayDataCode code;
                switch (statusCode) {
                    case 400:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResponseStatus.DayDataCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 500:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResponseStatus.DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }
        });
    }

    /**
     * Type 2 selects the head image in uploadTypedImage.
     */
    public void uploadCoachHead(int coachId, File file, Context context, RecordListCallback callback) {
        uploadTypedImage(coachId, 2, file, context, callback);
    }
}
