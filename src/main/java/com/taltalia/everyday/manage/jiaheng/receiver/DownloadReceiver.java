/*
 * Handles a download-finished broadcast by comparing its id with the one saved in the
 * download_new_apk preferences. When they match and the download succeeded, it starts the system
 * installer view for the file.
 */
package com.taltalia.everyday.manage.jiaheng.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the installer for the update APK once its download completes. Only the download whose id
 * UpdateChecker.downloadApk stored is handled; other completions are ignored.
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an id gets -1, which never matches a stored id.
        long downloadedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // A missing stored id reads as 0, which does not equal the broadcast's default of -1.
        if (context.getSharedPreferences("download_new_apk", Context.MODE_PRIVATE).getLong("downloadId", 0) == downloadedId) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The uri is null unless the download's status is successful.
            Uri apkUri = downloadManager.getUriForDownloadedFile(downloadedId);
            if (apkUri != null) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // NEW_TASK is needed because the receiver's context is not an activity; the read
                // grant lets the installer open the content uri.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(install);
            }
        }
    }
}
