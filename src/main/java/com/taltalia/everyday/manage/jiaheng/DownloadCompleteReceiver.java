/*
 * Passes the local file URI of one finished DownloadManager download to a registered listener. It
 * acts only on the download whose id is stored under "downloadId" in the preferences file named by
 * DOWNLOAD_GYM_VIDEO. VideoPlayerActivity writes that id when it enqueues a download, sets the
 * listener and registers this receiver.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    /**
     * Name of the private preferences file that this receiver and the activity that enqueues
     * downloads both use for the key "downloadId".
     */
    public static final String DOWNLOAD_GYM_VIDEO = "download_gym_video";
    private DownloadCompleteListener listener;

    public interface DownloadCompleteListener {
        void onDownloaded(String path);
    }

    public void setListener(DownloadCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an id gives -1, and an unset stored id reads as 0, so that pair does
        // not match.
        long downloadedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        SharedPreferences sharedPreferences = context.getSharedPreferences(DOWNLOAD_GYM_VIDEO, Context.MODE_PRIVATE);
        if (sharedPreferences.getLong("downloadId", 0) == downloadedId) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadedId);
            Cursor cursor = downloadManager.query(query);
            // If there is no row for the id, nothing is reported.
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    // Only a successful download reaches the listener; failures and other statuses
                    // are ignored.
                    case DownloadManager.STATUS_SUCCESSFUL:
                        String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        listener.onDownloaded(uriString);
                        break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
