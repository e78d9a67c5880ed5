/*
 * Mirrors the current admin's group suggestions between the server's listAll endpoint and the
 * local suggestions table. listSuggestions posts a paging window, parses result.data into
 * Suggestion objects, upserts them by id, then passes them to the callback. loadSuggestions and
 * searchSuggestionsByPhone only read the table. No method takes a group id: each one asks
 * AdminManager for it at call time, so parsing, loading and searching all follow whichever group
 * AdminManager reports at that moment.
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

public class SuggestionManager {
    /**
     * Created eagerly at class load. With the private constructor, this is the only instance, and
     * it holds no other state.
     */
    private static SuggestionManager instance = new SuggestionManager();

    private SuggestionManager() {
    }

    public static SuggestionManager getInstance() {
        return instance;
    }

    /**
     * Tags every parsed suggestion with AdminManager's current gid, so the stored gid reflects the
     * admin who fetched the list rather than anything in the JSON. A JSONException, such as one
     * from a non-object element, ends the loop and returns the suggestions parsed so far.
     */
    private ArrayList<Suggestion> parseSuggestions(JSONArray suggestionArray, Context context) {
        ArrayList<Suggestion> suggestions = new ArrayList<>();
        try {
            for (int i = 0; i < suggestionArray.length(); i++) {
                JSONObject suggestionJson = suggestionArray.getJSONObject(i);
                Suggestion suggestion = new Suggestion(suggestionJson, AdminManager.getInstance().getGid(context));
                suggestions.add(suggestion);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return suggestions;
    }

    /**
     * Upserts by id alone. An existing row has every field rewritten, including gid; otherwise a
     * new row is inserted through ContentValues. Timestamps are stored as whole seconds, so 12345
     * ms becomes 12. The text column is named contents, while the model field is content.
     */
    private void saveSuggestionsToDb(ArrayList<Suggestion> suggestions, Context context) {

        Log.d("DAY_SUGGESTION_MODULE", "Save suggestions To DB ");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);

        for (Suggestion suggestion : suggestions) {
            Cursor cursor = db.rawQuery("SELECT * from suggestions where id=?;", new String[]{Integer.toString(suggestion.getId())});
            if (cursor.moveToNext()) {
                db.execSQL("UPDATE suggestions SET gid=?, contents=?, timestamp=?, phone=?, nickname=? WHERE id=?;",
                        new String[]{
                                Integer.toString(suggestion.getGid()),
                                suggestion.getContent(),
                                Long.toString(suggestion.getTimestamp() / 1000),
                                suggestion.getPhone(),
                                suggestion.getNickname(),
                                Integer.toString(suggestion.getId())
                        });
            } else {
                ContentValues values = new ContentValues();
                values.put("id", suggestion.getId());
                values.put("gid", suggestion.getGid());
                values.put("contents", suggestion.getContent());
                values.put("timestamp", suggestion.getTimestamp() / 1000);
                values.put("phone", suggestion.getPhone());
                values.put("nickname", suggestion.getNickname());
                // db.insert reports a failure through its return value rather than by throwing.
                db.insert("suggestions", null, values);
            }
            cursor.close();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Returns every stored suggestion for the current gid, reading columns by position: 0 id, 2
     * contents, 3 timestamp (seconds scaled to milliseconds), 4 phone, 5 nickname. Index 1 is
     * skipped, and gid comes from AdminManager. The list is empty when nothing is stored.
     */
    public ArrayList<Suggestion> loadSuggestions(Context context) {
        Log.d("DAY_SUGGESTION_MODULE", "load suggestions from db");

        int gid = AdminManager.getInstance().getGid(context);
        ArrayList<Suggestion> suggestions = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM suggestions WHERE gid=?;", new String[]{Integer.toString(gid)});

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String content = cursor.getString(2);
            Long timestamp = cursor.getLong(3) * 1000;
            String phone = cursor.getString(4);
            String nickname = cursor.getString(5);
            suggestions.add(new Suggestion(id, gid, content, timestamp, nickname, phone));
        }

        cursor.close();
        db.close();

        return suggestions;
    }

    /**
     * Filters the current gid's rows to phones containing the given text anywhere: input 138
     * becomes the pattern %138% and matches both 13800000000 and 00138. An empty input becomes %%
     * and matches every row with a non-null phone. The pattern is a bound argument, and the column
     * positions match loadSuggestions.
     */
    public ArrayList<Suggestion> searchSuggestionsByPhone(String phone, Context context){
        ArrayList<Suggestion> suggestions = new ArrayList<>();
        int gid = AdminManager.getInstance().getGid(context);

        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM suggestions WHERE gid=? AND phone LIKE ?;",
                new String[]{Integer.toString(gid), "%" + phone + "%"});

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String content = cursor.getString(2);
            Long timestamp = cursor.getLong(3) * 1000;
            String phoneNumber = cursor.getString(4);
            String nickname = cursor.getString(5);
            suggestions.add(new Suggestion(id, gid, content, timestamp, nickname, phoneNumber));
        }
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();

        return suggestions;
    }

    /**
     * Requests one page of suggestions by start and span. They are stored before
     * callback.onSuccess runs, so calling loadSuggestions inside the callback sees them. Local
     * rows missing from the page are left alone.
     */
    public void listSuggestions(final int start, final int span, final Context context, final NoteListCallback callback) {
        Log.d("DAY_SUGGESTION_MODULE", "list suggestion of user");
        String suffix = "/suggestions/listAll";
        String url = ApiClient.baseUrl + suffix;
        RequestParams requestParams = new RequestParams();
        requestParams.put("start", start);
        requestParams.put("span", span);
        ApiClient.getSecureInstance(context).post(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // If the response lacks result or data, a JSONException is thrown, which the
                    // catch below reports as DAY_DATA_FAIL.
                    JSONArray data = result.getJSONObject("result").getJSONArray("data");
                    if (data != null) {
                        ArrayList<Suggestion> suggestions = parseSuggestions(data, context);
                        saveSuggestionsToDb(suggestions, context);
                        callback.onSuccess(suggestions);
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
}
