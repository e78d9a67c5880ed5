/*
 * Full-screen player for one video whose URL arrives in the "VideoPath" intent extra. It plays the
 * video from the app's external Movies folder, downloading it there first if it is not present.
 * Loading starts once a surface exists, from surfaceCreated or from onResume after a pause:
 * loadVideo either plays the local file or calls checkNetworkAndPlay, whose DownloadManager
 * request ends in DownloadCompleteReceiver calling playVideo. Playback begins only after both
 * onPrepared and onVideoSizeChanged have run, and it seeks to savedPosition. A one-second Timer
 * updates the remaining time and the progress bar, and onPause releases the player but keeps the
 * position for the next load.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends Activity implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnPreparedListener, OnVideoSizeChangedListener,
        SurfaceHolder.Callback {

    /**
     * Created anew by each playVideo call and set to null by releasePlayer; the timer task and its
     * posted updates check for null before using it.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Size last accepted by onVideoSizeChanged; startVideoPlayback uses it to fix the surface
     * buffer size, and resetPlaybackState sets it to zero.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Remote URL of the video; its last path segment also names the local copy.
     */
    private String videoPath = "";
    /**
     * Non-null only while progress ticks are scheduled; the pause/start button checks it to decide
     * whether to schedule them again.
     */
    private Timer progressTimer;
    private ProgressBar bufferProgress;
    private ImageButton closeButton;
    private ImageButton pauseStartButton;
    private DownloadCompleteReceiver downloadReceiver;
    private TextView durationText;
    private ViewGroup connectingArea;
    private ViewGroup topControlArea;
    private ViewGroup bottomControlArea;
    /**
     * Together with downloadStarted, lets onDestroy tell an unfinished download from this instance
     * apart from one that finished or was never started.
     */
    private boolean downloadCompleted;
    private boolean downloadStarted;
    private ImageView operateArea;

    /**
     * sizeKnown and prepared are the two conditions for startVideoPlayback, because onPrepared and
     * onVideoSizeChanged may arrive in either order; resetPlaybackState clears both before each
     * load.
     */
    private boolean sizeKnown = false;
    private boolean prepared = false;
    /**
     * Position in milliseconds to seek to on start. It survives reloads, is saved in the instance
     * state, and is reset to 0 when the video completes.
     */
    private int savedPosition = 0;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reloads only while it is set.
     */
    private Boolean surfaceReady = false;

    /**
     * Shows or hides both control bars together, treating the top bar's visibility as the current
     * state.
     */
    private OnClickListener toggleControlsListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (topControlArea.getVisibility() == View.GONE) {
                setControlsVisible(true);
            } else {
                setControlsVisible(false);
            }
        }
    };

    private OnClickListener closeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private OnClickListener pauseStartListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A selected button means paused or not yet started: onCreate and onCompletion select
            // it, and onPrepared clears it.
            if (pauseStartButton.isSelected()) {
                pauseStartButton.setSelected(false);
                mediaPlayer.start();
                // onCompletion stops the progress timer, so a replay of a started video starts it
                // again.
                if (progressTimer == null && sizeKnown) {
                    startProgressTimer();
                }
            } else {
                pauseStartButton.setSelected(true);
                mediaPlayer.pause();
                // onPause records the position only while the video is playing, so a paused video
                // keeps this value across a reload.
                savedPosition = mediaPlayer.getCurrentPosition();
            }
        }
    };

    /**
     * Starts asynchronous preparation of a new player for a local path or URI string and routes
     * all its callbacks to this activity; the player draws into surfaceHolder, and playback starts
     * later from onPrepared or onVideoSizeChanged.
     */
    private void playVideo(String url) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepareAsync();
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Log.e("VideoPlayer", "error: " + e.getMessage(), e);
            AppUtils.showToast(this, R.string.download_video_failed);
            connectingArea.setVisibility(View.GONE);
            setControlsVisible(true);
        }
    }

    /**
     * Enqueues a download with no notification into the app's external Movies folder, under the
     * URL's last path segment. That is the same path isVideoDownloaded checks, so a later load
     * plays the file directly. The id is stored where DownloadCompleteReceiver reads it, and a
     * newer download overwrites it. Each call replaces the receiver's listener with one that plays
     * the finished file.
     */
    private void downloadVideo(final String url, Context context) {
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES, fileName);
        request.allowScanningByMediaScanner();
        long downloadId = downloadManager.enqueue(request);
        // Set right after enqueue so that onDestroy removes the download if the screen closes
        // before it completes.
        downloadStarted = true;
        SharedPreferences sharedPreferences = getSharedPreferences(DownloadCompleteReceiver.DOWNLOAD_GYM_VIDEO, MODE_PRIVATE);
        sharedPreferences.edit().putLong("downloadId", downloadId).apply();
        downloadReceiver.setListener(new DownloadCompleteReceiver.DownloadCompleteListener() {
            @Override
            public void onDownloaded(String videoPath) {
                // Tells onDestroy to keep the download; the path is the local URI string reported
                // by DownloadManager.
                downloadCompleted = true;
                playVideo(videoPath);
            }
        });
    }

    private void setControlsVisible(boolean visible) {
        if (visible) {
            topControlArea.setVisibility(View.VISIBLE);
            bottomControlArea.setVisibility(View.VISIBLE);
        } else {
            topControlArea.setVisibility(View.GONE);
            bottomControlArea.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the prepared and size state but keeps savedPosition, so a reload resumes where
     * playback stopped.
     */
    private void loadVideo() {
        resetPlaybackState();
        if (isVideoDownloaded(videoPath)) {
            String fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length());
            String filePath = getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/" + fileName;
            playVideo(filePath);
        } else {
            checkNetworkAndPlay(videoPath);
        }
    }

    /**
     * Matches by file name alone, so two URLs with the same last segment map to one local file.
     */
    private boolean isVideoDownloaded(String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
        String filePath = getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/" + fileName;
        return new File(filePath).exists();
    }

    /**
     * Stops the timer before releasing the player and sets both fields to null, so a second call,
     * as onDestroy makes after onPause, does nothing.
     */
    private void releasePlayer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void checkNetworkAndPlay(final String url) {
        // A network type other than 0, 1 or 2 matches no case, so nothing is loaded and the
        // connecting area stays visible.
        switch (AppUtils.getNetworkType(this)) {
            case 0:
                // no network
                AppUtils.showToast(this, R.string.str_err_network_failure);
                finish();
                break;
            case 1:
                // Wi-Fi: download right away
                downloadVideo(url, getBaseContext());
                break;
            case 2:
                // mobile data: ask before downloading
                final ConfirmDialog confirmDialog = new ConfirmDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    confirmDialog.create();
                }
                confirmDialog.show();
                confirmDialog.setMessage(R.string.text_warn_for_mobile_network);
                confirmDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.radius_13dp_dialog_bg_white));
                confirmDialog.getMessageView().setTextSize(20);
                confirmDialog.getMessageView().setMaxEms(12);
                // Confirming downloads over mobile data; cancelling closes the player.
                confirmDialog.getConfirmButton().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        downloadVideo(url, getBaseContext());
                    }
                });
                confirmDialog.getCancelButton().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        finish();
                    }
                });
                break;
        }
    }

    /**
     * Leaves savedPosition and the download flags untouched.
     */
    private void resetPlaybackState() {
        videoWidth = 0;
        videoHeight = 0;
        prepared = false;
        sizeKnown = false;
    }

    /**
     * Runs once both prepared and sizeKnown hold. Seeking to savedPosition before start makes a
     * reloaded video resume where it stopped; a position of 0 plays from the beginning.
     */
    private void startVideoPlayback() {
        Log.v("VideoPlayer", "startVideoPlayback");
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        mediaPlayer.seekTo(savedPosition);
        mediaPlayer.start();
        connectingArea.setVisibility(View.GONE);
        startProgressTimer();
    }

    /**
     * 开启播放进度定时器
     */
    public void startProgressTimer() {
        // Ticks every 1000 ms, starting immediately, until cancelled by releasePlayer or
        // onCompletion.
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // The task runs on the Timer thread, and the UI updates are posted to the views.
                // If the player is released between ticks, the resulting exception is caught and
                // only logged; a posted update that runs after the release does nothing.
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        durationText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mediaPlayer == null) {
                                    return;
                                }
                                // Remaining time: at position 50000 ms of a 200000 ms video this
                                // is 150000 ms, shown as "02:30".
                                int duration = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
                                showTime(duration);
                            }
                        });
                        bufferProgress.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mediaPlayer == null) {
                                    return;
                                }
                                // Percentage played: position 50000 of 200000 ms gives 50000 * 100
                                // / 200000 = 25.
                                bufferProgress.setProgress((int) (mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration()));
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("VideoPlayer", "mMediaPlayer released");
                }
            }
        }, 0, 1000);
    }

    /**
     * 显示播放时间
     */
    public void showTime(int time) {
        // Whole hours are dropped, so 3725000 ms becomes 125000 ms and shows "02:05"; exactly
        // 3600000 is not reduced and shows "60:00".
        if (time > 3600000) {
            time = (int) (time % 3600000);
        }
        int minute = time / 60000;
        int second = (time % 60000) / 1000;
        durationText.setText(String.format("%02d:%02d", minute, second));
    }

    /**
     * 加载进度回调
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
        Log.d("VideoPlayer", "onBufferingUpdate percent:" + bufferingProgress);
        // The buffered percentage goes to the secondary progress, while the timer sets the primary
        // progress to the percentage played.
        bufferProgress.setSecondaryProgress(bufferingProgress);
    }

    /**
     * 播放完成回调
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("VideoPlayer", "onCompletion called");
        // Fills the bar, stops the ticks and rewinds to 0 with the button in its paused look, so
        // the next tap replays from the start and the pause/start listener restarts the timer.
        bufferProgress.setProgress(100);
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
        pauseStartButton.setSelected(true);
        savedPosition = 0;
        mediaPlayer.seekTo(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // One receiver per instance; it is registered in onResume and unregistered in onPause, so
        // it reports no download that finishes while the activity is paused.
        downloadReceiver = new DownloadCompleteReceiver();

        operateArea = (ImageView) findViewById(R.id.video_operate_area);
        operateArea.setOnClickListener(toggleControlsListener);

        surfaceView = (SurfaceView) findViewById(R.id.video_surface);
        videoPath = getIntent().getStringExtra("VideoPath");
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        bufferProgress = (ProgressBar) findViewById(R.id.video_buffer_progress);

        closeButton = (ImageButton) findViewById(R.id.video_close);
        closeButton.setOnClickListener(closeListener);

        pauseStartButton = (ImageButton) findViewById(R.id.video_pause_start);
        pauseStartButton.setOnClickListener(pauseStartListener);
        // Starts in the paused look and stays disabled until onPrepared, so the button cannot
        // drive a player that is not yet prepared.
        pauseStartButton.setSelected(true);
        pauseStartButton.setEnabled(false);

        durationText = (TextView) findViewById(R.id.video_duration);
        connectingArea = (ViewGroup) findViewById(R.id.video_connecting_area);

        topControlArea = (ViewGroup) findViewById(R.id.video_top_control);
        bottomControlArea = (ViewGroup) findViewById(R.id.video_bottom_control);

        // Controls start hidden; a tap on the operate area toggles them.
        setControlsVisible(false);

        // Restores the position written by onSaveInstanceState when the activity is recreated;
        // playback still waits for a surface.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("CURRENT_POSITION");
            Log.d("VideoPlayer", "get saved position " + savedPosition);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("VideoPlayer", "destroyed");
        super.onDestroy();
        releasePlayer();
        resetPlaybackState();
        // Only a download that was started here and has not completed is removed from
        // DownloadManager. One that completed while the receiver was unregistered is kept too.
        if (downloadStarted && !downloadCompleted) {
            DownloadManager downloadManager = (DownloadManager) getBaseContext().getSystemService(Context.DOWNLOAD_SERVICE);
            SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences(DownloadCompleteReceiver.DOWNLOAD_GYM_VIDEO, MODE_PRIVATE);
            long downloadId = sharedPreferences.getLong("downloadId", 0);
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            // An id with no row, or any status other than success, counts as unfinished.
            if (!cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                downloadManager.remove(downloadId);
            }
            cursor.close();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        connectingArea.setVisibility(View.GONE);
        setControlsVisible(true);
        AppUtils.showToast(this, R.string.download_video_failed);
        return false;
    }

    @Override
    protected void onPause() {
        Log.d("VideoPlayer", "on Pause called");
        super.onPause();
        // Only a playing video updates savedPosition here; a paused one keeps the position the
        // pause button stored.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            savedPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
        }
        // The player is released on every pause; surfaceCreated or onResume builds a new one
        // through loadVideo.
        releasePlayer();
        resetPlaybackState();
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("VideoPlayer", "onPrepared called");
        prepared = true;
        pauseStartButton.setSelected(false);
        pauseStartButton.setEnabled(true);

        // prepared is already true here, so only the size is awaited: if onVideoSizeChanged ran
        // first, playback starts now; otherwise it starts there.
        if (prepared && sizeKnown) {
            startVideoPlayback();
        }
    }

    @Override
    protected void onResume() {
        Log.d("VideoPlayer", "on resume called");
        super.onResume();
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Reloads only when a surface still exists and a position was recorded; with savedPosition
        // 0, nothing is reloaded here.
        if (surfaceReady && savedPosition > 0) {
            loadVideo();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("VideoPlayer", "save play position");
        super.onSaveInstanceState(outState);
        // onCreate reads this back under the same key.
        outState.putInt("CURRENT_POSITION", savedPosition);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v("VideoPlayer", "onVideoSizeChanged called");
        if (width != 0 && height != 0) {
            // Requests the orientation that matches the video's shape. If the screen is not yet in
            // that orientation, the size is not recorded and this call does not start playback.
            int orientation = getResources().getConfiguration().orientation;
            if (width < height) {
                // 视频方向为竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                    return;
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    return;
                }
            }
            // A size reported again once playback has started must not restart it.
            boolean started = prepared && sizeKnown;
            sizeKnown = true;

            videoWidth = width;
            videoHeight = height;

            // Fits the surface inside the screen while keeping the video's ratio. A 1920x1080
            // video (1.78) on a 1920x1200 screen (1.6) is wider, so it fills the width at
            // 1920x1080; a 1280x720 video on a 2160x1080 screen (2.0) fills the height at
            // 1920x1080.
            float videoRatio = (float) videoWidth / (float) videoHeight;
            int screenWidth = AppUtils.getScreenWidth(this);
            int screenHeight = AppUtils.getScreenHeight(this);
            float screenRatio = (float) screenWidth / (float) screenHeight;

            android.view.ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            if (videoRatio > screenRatio) {
                lp.width = screenWidth;
                lp.height = (int) ((float) screenWidth / videoRatio);
            } else {
                lp.width = (int) (videoRatio * (float) screenHeight);
                lp.height = screenHeight;
            }
            surfaceView.setLayoutParams(lp);

            if (prepared && sizeKnown && !started) {
                this.startVideoPlayback();
            }
        } else {
            Log.e("VideoPlayer", "invalid video width(" + width + ") or height(" + height + ")");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("VideoPlayer", "surfaceChanged called");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("VideoPlayer", "surfaceCreated called");
        // Every time a surface is created, including on returning from the background, the video
        // is loaded again.
        surfaceReady = true;
        loadVideo();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("VideoPlayer", "surfaceDestroyed called");
        // Stops onResume from reloading while no surface exists.
        surfaceReady = false;
    }
}
