/*
 * Checks for and downloads newer app builds. fetchLatestPackage asks the API server for the latest
 * package under a name and returns it as an AppVersion. isUpdateRequired compares that version
 * string with the installed versionName, and downloadApk hands the version's link to the system
 * DownloadManager. The two static helpers need no instance; only the fetch goes through the
 * singleton and ApiClient's secure client. The download id is kept in shared preferences under
 * download_new_apk.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus.DayDataCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    public static UpdateChecker instance = new UpdateChecker();

    private UpdateChecker() {
    }

    public static UpdateChecker getInstance() {
        return instance;
    }

    /**
     * Both version strings must have at least three dot-separated integer parts; any parts after
     * the third are ignored.
     */
    public static boolean isUpdateRequired(AppVersion version, Context context) {
        String myVersion;
        String[] versionArray = new String[3];
        try {
            myVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionArray = myVersion.split("\\.");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String serverVersion = version.getVersion();
        String[] serverVersionArray = serverVersion.split("\\.");
        // Packs major, minor and patch into one number as major*100000 + minor*1000 + patch. For
        // example, server "1.10.0" gives 110000 and installed "1.2.3" gives 102003, so an update
        // is required.
        int serverVersionCode = Integer.parseInt(serverVersionArray[0]) * 1000 * 100 + Integer.parseInt(serverVersionArray[1]) * 1000 + Integer.parseInt(serverVersionArray[2]);
        int myVersionCode = Integer.parseInt(versionArray[0]) * 1000 * 100 + Integer.parseInt(versionArray[1]) * 1000 + Integer.parseInt(versionArray[2]);

        // Only a strictly higher server code returns true; equal versions return false.
        if (serverVersionCode - myVersionCode > 0) {
            return true;
        }

        return false;
    }

    public static void downloadApk(AppVersion version, Context context) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The link is parsed as given. The APK is saved as coach.apk in the app's external
        // Downloads directory, so each download targets the same file name.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(version.getLink()));
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "coach.apk");
        request.allowScanningByMediaScanner();
        request.setTitle(context.getString(R.string.app_name));
        request.setDescription(context.getString(R.string.app_name));
        // The notification is shown while downloading and stays after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long downloadId = downloadManager.enqueue(request);
        // Each call overwrites the stored id, so only the latest enqueued download is recorded.
        // apply writes it asynchronously.
        SharedPreferences sPre = context.getSharedPreferences("download_new_apk", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPre.edit();
        ed.putLong("downloadId", downloadId);
        ed.apply();
    }

    public void fetchLatestPackage(final Context context, String name, final ResultCallback callback) {
        Log.d("INSTALL_PACKAGE_MODULE", "start get package info");
        RequestParams params = new RequestParams();
        params.put("name", name);
        // The package name is the only parameter, and the reply's result.data is parsed by
        // AppVersion.
        ApiClient.getSecureInstance(context).post(ApiClient.baseUrl + "/installPackages/latest", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject = jsonObject.getJSONObject("result").getJSONObject("data");
                    if (jsonObject != null) {
                        AppVersion version = new AppVersion(jsonObject);
                        callback.onSuccess(version);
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
                    // 409 maps to DAY_DATA_PACKAGE_NOT_EXIST; any status not listed keeps
                    // DAY_DATA_NETWORK_ACCESS_FAIL.
                    case 409:
                        code = DayDataCode.DAY_DATA_PACKAGE_NOT_EXIST;
                        break;
                    case 500:
                        code = ResponseStatus.DayDataCode.DAY_DATA_FAIL;
                        break;
                }
                callback.onError(ResponseStatus.fromCode(code));
            }
        });
    }
}
