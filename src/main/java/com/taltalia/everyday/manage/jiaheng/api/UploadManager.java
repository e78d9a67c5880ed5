/*
 * Moves images between the app and remote storage in three steps. applyImageUpload asks the API
 * server, through the secure client, for an upload key, token, upload base URL and image base URL
 * for a target. uploadImage then posts the file with that key and token to the upload base through
 * the plain client, and downloadImage fetches raw bytes from a URL. An upload therefore needs the
 * key, token and uploadBase from a prior apply call. The manager keeps no state besides its lazily
 * created instance.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.util.Log;

import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus.DayDataCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadManager {

    private static UploadManager instance = null;

    private UploadManager() {
    }

    /**
     * Creates the instance on the first call and returns it on every later call.
     */
    public static UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    /**
     * Logs type and target id, then reports through TokenCallback. Statuses other than 400, 401
     * and 500 map to DAY_DATA_NETWORK_ACCESS_FAIL.
     */
    public void applyImageUpload(int type, int targetId, final Context context, final TokenCallback callback) {
        Log.d("IMAGE_MODULE", "Do Image Upload Apply:  " + type + ", id: " + targetId);
        String url = ApiClient.baseUrl + "/imgs/applyUpload";
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("target_id", targetId);

        ApiClient.getSecureInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject = jsonObject.getJSONObject("result").getJSONObject("data");
                    if (jsonObject != null) {
                        // All four strings must be present in result.data. A missing one throws
                        // JSONException, and the caller gets DAY_DATA_FAIL instead of a partial
                        // result.
                        String key = jsonObject.getString("key");
                        String token = jsonObject.getString("token");
                        String uploadBase = jsonObject.getString("uploadBase");
                        String imageBase = jsonObject.getString("imageBase");
                        callback.onSuccess(key, token, uploadBase, imageBase);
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
                    case 500:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }
        });
    }

    public void uploadImage(String uploadBase, File image, String key, String token, final Context context, final StringCallback callback) {
        Log.d("IMAGE_MODULE", "Do Image Upload, key:" + key);
        RequestParams params = new RequestParams();
        params.put("key", key);
        params.put("token", token);
        FileInputStream fis;
        // If the file cannot be opened, the method reports a failure without sending a request.
        try {
            fis = new FileInputStream(image);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onError(ResponseStatus.fromCode(DayDataCode.DAY_DATA_FAIL));
            return;
        }
        // The stream is sent as the file part, with key as its file name.
        params.put("file", fis, key);
        // uploadBase is used as the full post URL, with no ApiClient.baseUrl prefix.
        ApiClient.getPlainInstance(context).post(uploadBase, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The response body is not read; success is reported with an empty string.
                callback.onSuccess("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // Every upload failure, whatever its status, becomes DAY_DATA_FAIL.
                DayDataCode code = DayDataCode.DAY_DATA_FAIL;
                callback.onError(ResponseStatus.fromCode(code));
            }
        });
    }

    /**
     * The response body is passed to callback as raw bytes, with no parsing.
     */
    public void downloadImage(final String url, String key, final Context context, final BytesCallback callback) {
        Log.d("IMAGE_MODULE", "downloading Image: " + url);
        // An empty url sends no request and calls neither onSuccess nor onError.
        if (!url.isEmpty()) {
            ApiClient.getPlainInstance(context).get(url, new com.loopj.android.http.AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    callback.onSuccess(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                    // Failures log the status code and URL, then report DAY_DATA_FAIL regardless
                    // of status.
                    Log.d("IMAGE_MODULE", "download file error: " + statusCode + "," + url);
                    callback.onError(ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FAIL));
                }
            });
        }
    }
}
