/*
 * Robolectric tests for the gym profile screen and its video player, run against the stub server,
 * whose store holds gym 1. Profile tests log in, open the screen and wait for the name to load.
 * They then edit rows through EditDialog or the picker and check both the screen and the store's
 * gym record. Video tests set a Wi-Fi, mobile or absent connection and start VideoPlayerActivity
 * with the VideoPath extra. They then play the DownloadManager's part: creating the file, marking
 * the request successful and broadcasting its completion. MediaPlayer instances are collected
 * through ShadowMediaPlayer's create listener so their state can be checked.
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.dialog.EditDialog;
import com.taltalia.everyday.manage.jiaheng.gymActivities.GymDescActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The gym's profile (GymDescActivity, started from the gym menu with no extras) and its video
 * (VideoPlayerActivity, started from the profile's play button).
 */
public class GymProfileTest extends ScreenTest {
    private JSONObject gym() {
        // This is the store's own record: fields put on it, as the logo and photo test does,
        // change what the server serves.
        return server.store.find("gyms", 1);
    }

    private GymDescActivity openProfile() {
        login();
        GymDescActivity screen = launch(GymDescActivity.class);
        // The profile loads asynchronously; waiting for the name means later reads see the loaded
        // record.
        waitFor(() -> text(screen, R.id.gym_chinese_name_value).equals("佳恒健身"));
        return screen;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the row, types the value into the edit dialog it opens and confirms. */
    static EditDialog edit(Activity screen, int row, String value) {
        screen.findViewById(row).performClick();
        // Cast to EditDialog so callers can check isShowing after the request.
        EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_value)).setText(value);
        dialog.findViewById(R.id.dialog_edit_confirm).performClick();
        return dialog;
    }

    /** Waits until the view shows a downloaded picture of that width. */
    static void waitForPicture(ImageView view, int width) {
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width);
    }

    /**
     * A blank PNG of the given size; only its width is checked, by waitForPicture.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void profileShowsTheGymWithItsLogoAndPhoto() throws Exception {
        // Files are keyed by path relative to fileBase, while the gym fields hold the full URLs.
        server.store.files.put("img/logo.png", png(120, 120));
        server.store.files.put("img/hall.png", png(320, 180));
        gym().put("logo", server.fileBase() + "img/logo.png").put("img", server.fileBase() + "img/hall.png");
        GymDescActivity screen = openProfile();
        assertEquals("Jiaheng Fitness", text(screen, R.id.gym_english_name_value));
        assertEquals("010-88886666", text(screen, R.id.gym_telephone_value));
        assertEquals("幸福路 8 号", text(screen, R.id.gym_address_value));
        assertEquals("器械区、操课房和私教区。", text(screen, R.id.gym_description_value));
        // The open and close times are seconds after midnight (23400 is 6.5 hours, 77400 is 21.5
        // hours) and are formatted from milliseconds, hence the factor of 1000.
        assertEquals(AppUtils.formatTime(23400 * 1000L), text(screen, R.id.gym_open_time_value));
        assertEquals(AppUtils.formatTime(77400 * 1000L), text(screen, R.id.gym_close_time_value));
        waitForPicture((ImageView) screen.findViewById(R.id.gym_logo_img), 120);
        waitForPicture((ImageView) screen.findViewById(R.id.gym_big_img), 320);
    }

    @Test
    public void textFieldsAreEditedThroughTheDialog() throws Exception {
        GymDescActivity screen = openProfile();
        EditDialog unchanged = edit(screen, R.id.gym_chinese_name_area, "佳恒健身");
        // Confirming an unchanged value closes the dialog without sending a request.
        assertFalse(unchanged.isShowing());
        assertFalse(server.requests.contains("/gyms/modify"));

        String video = server.fileBase() + "video/new.mp4";
        // Each row holds the area id, the value view id (0 when there is no text view to check),
        // the store field and the new value.
        Object[][] rows = {
                {R.id.gym_chinese_name_area, R.id.gym_chinese_name_value, "name", "佳恒健身二店"},
                {R.id.gym_english_name_area, R.id.gym_english_name_value, "name_en", "Jiaheng Fitness 2"},
                {R.id.gym_telephone_area, R.id.gym_telephone_value, "tel", "010-66668888"},
                {R.id.gym_address_area, R.id.gym_address_value, "location", "幸福路 10 号"},
                {R.id.gym_description_area, R.id.gym_description_value, "info", "新增了游泳池。"},
                {R.id.gym_video_play_area, 0, "video", video}};
        for (Object[] row : rows) {
            EditDialog dialog = edit(screen, (int) row[0], (String) row[3]);
            waitFor(() -> !dialog.isShowing());
            assertEquals(row[3], gym().getString((String) row[2]));
            // The video row has no text to compare; its new URL is checked through the play
            // button's intent instead.
            if ((int) row[1] != 0)
                assertEquals(row[3], text(screen, (int) row[1]));
        }
        screen.findViewById(R.id.gym_video_play).performClick();
        assertEquals(video, shadowOf(screen).getNextStartedActivity().getStringExtra("VideoPath"));
    }

    @Test
    public void editsOutOfRangeOrForAGymTheServerLostAreRefused() throws Exception {
        GymDescActivity screen = openProfile();
        // A two-character address is below the 3 to 200 character range, so the dialog stays open
        // and nothing is sent.
        EditDialog shortAddress = edit(screen, R.id.gym_address_area, "8号");
        assertEquals(screen.getString(R.string.text_input_length_range, 3, 200), ShadowToast.getTextOfLatestToast());
        assertTrue(shortAddress.isShowing());
        assertFalse(server.requests.contains("/gyms/modify"));
        shortAddress.dismiss();

        // With the gym gone from the store, the server refuses the edit. The dialog stays open and
        // the shown name keeps its old value.
        server.store.table("gyms").clear();
        EditDialog dialog = edit(screen, R.id.gym_chinese_name_area, "佳恒健身二店");
        waitFor(() -> "Gym Not Exist".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertEquals("佳恒健身", text(screen, R.id.gym_chinese_name_value));
    }

    @Test
    public void openAndCloseTimesAreSetWithThePicker() throws Exception {
        GymDescActivity screen = openProfile();
        screen.findViewById(R.id.gym_open_time_area).performClick();
        pickDate(2026, 1, 1, 7, 30);
        waitFor(() -> text(screen, R.id.gym_open_time_value).equals("07:30"));
        // The stored value is parseTime of the time alone, so the picked date does not reach the
        // store.
        assertEquals(AppUtils.parseTime("07:30") / 1000, gym().getLong("open_time"));

        screen.findViewById(R.id.gym_close_time_area).performClick();
        pickDate(2026, 1, 1, 23, 0);
        waitFor(() -> text(screen, R.id.gym_close_time_value).equals("23:00"));
        assertEquals(AppUtils.parseTime("23:00") / 1000, gym().getLong("close_time"));
        // Setting the close time leaves the open time unchanged.
        assertEquals(AppUtils.parseTime("07:30") / 1000, gym().getLong("open_time"));
    }

    @Test
    public void newLogoAndPhotoArePickedCroppedAndUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GymDescActivity screen = openProfile();
        screen.findViewById(R.id.gym_logo_area).performClick();
        pickImage(screen);
        // The test expects the logo 500 pixels wide and the photo 480, whatever the size of the
        // picked image.
        waitForPicture((ImageView) screen.findViewById(R.id.gym_logo_img), 500);
        String logo = gym().getString("logo");
        assertTrue(server.store.files.containsKey(logo.substring(server.fileBase().length())));

        screen.findViewById(R.id.gym_big_img_area).performClick();
        pickImage(screen);
        waitForPicture((ImageView) screen.findViewById(R.id.gym_big_img), 480);
        assertTrue(gym().getString("img").startsWith(server.fileBase()));
        // Uploading the photo must leave the logo field unchanged.
        assertEquals(logo, gym().getString("logo"));
    }

    /**
     * Filled by startPlayer's create listener in creation order across the whole test, so index 1
     * is the second player created.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the player as the profile does, and creates its surface as the platform would. */
    private ActivityController<VideoPlayerActivity> startPlayer(Intent intent) {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity player = controller.get();
        player.surfaceCreated(((SurfaceView) player.findViewById(R.id.video_surface)).getHolder());
        // Idling the main looper runs the work the activity posted during setup and surface
        // creation.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private DownloadManager downloads() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void videoIsDownloadedOnceThenPlayedFromStorage() throws Exception {
        GymDescActivity profile = openProfile();
        profile.findViewById(R.id.gym_video_play).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(server.fileBase() + "video/gym.mp4", intent.getStringExtra("VideoPath"));
        network(ConnectivityManager.TYPE_WIFI);
        ActivityController<VideoPlayerActivity> first = startPlayer(intent);
        VideoPlayerActivity player = first.get();

        // On Wi-Fi the player requests the download at once, exactly once.
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        // The player keeps its download id under downloadId in these preferences, which is how the
        // test finds the request.
        long id = context.getSharedPreferences(DownloadCompleteReceiver.DOWNLOAD_GYM_VIDEO, 0).getLong("downloadId", 0);
        DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
        assertEquals(intent.getStringExtra("VideoPath"), shadowOf(request).getUri().toString());
        // The download manager stores the file and reports its completion.
        Uri stored = shadowOf(request).getDestination();
        File file = new File(stored.getPath());
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A 125000 ms duration is registered for the stored file so it can be prepared; it shows
        // as 02:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stored.toString()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        player.onVideoSizeChanged(players.get(0), 360, 640);

        waitFor(() -> text(player, R.id.video_duration).equals("02:05"));
        assertTrue(players.get(0).isPlaying());
        // Five seconds of looper time bring the label to 02:00, so it counts down the time
        // remaining.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> text(player, R.id.video_duration).equals("02:00"));
        player.findViewById(R.id.video_pause_start).performClick();
        assertFalse(players.get(0).isPlaying());
        // While paused, the button is selected.
        assertTrue(player.findViewById(R.id.video_pause_start).isSelected());
        player.findViewById(R.id.video_pause_start).performClick();
        assertTrue(players.get(0).isPlaying());
        // The screen pauses while a progress tick's updates wait on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        long tick = System.currentTimeMillis() + 5000;
        // Sleeps until a posted tick reaches the main looper, for at most five seconds, so the
        // destroy below happens with that update still queued.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < tick)
            Thread.sleep(10);
        first.pause().stop().destroy();

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        ActivityController<VideoPlayerActivity> second = startPlayer(intent);
        // The second start plays the stored file directly and adds no download request.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(players.get(1)).getDataSource());
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        second.pause().stop().destroy();
    }

    @Test
    public void videoDownloadedWhileTheScreenIsAwayIsKept() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        ActivityController<VideoPlayerActivity> player = startPlayer(new Intent(context, VideoPlayerActivity.class)
                .putExtra("VideoPath", server.fileBase() + "video/gym.mp4"));
        long id = context.getSharedPreferences(DownloadCompleteReceiver.DOWNLOAD_GYM_VIDEO, 0).getLong("downloadId", 0);
        // The completion arrives while the screen is stopped; destroying the screen afterwards
        // must not start a second download.
        player.pause().stop();
        shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        player.destroy();
        assertEquals(1, shadowOf(downloads()).getRequestCount());
    }

    @Test
    public void withoutNetworkThePlayerClosesAndOnMobileDataItAsksFirst() {
        Intent intent = new Intent(context, VideoPlayerActivity.class).putExtra("VideoPath", server.fileBase() + "video/gym.mp4");
        network(-1);
        VideoPlayerActivity offline = startPlayer(intent).get();
        assertEquals(offline.getString(R.string.str_err_network_failure), ShadowToast.getTextOfLatestToast());
        // Without a network the player toasts and finishes at once.
        assertTrue(offline.isFinishing());

        network(ConnectivityManager.TYPE_MOBILE);
        VideoPlayerActivity mobile = startPlayer(intent).get();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        // On mobile data the player asks first; cancelling finishes it before any download is
        // requested.
        assertEquals(mobile.getString(R.string.text_warn_for_mobile_network), dialog.getMessageView().getText().toString());
        dialog.getCancelButton().performClick();
        assertTrue(mobile.isFinishing());
        assertEquals(0, shadowOf(downloads()).getRequestCount());
    }
}
