/*
 * Robolectric screen tests of a gym's notice screens, run against the stub server that ScreenTest
 * starts. Each test seeds the stub's notices table, logs in and opens the list from the main
 * screen. It then drives rows, the bottom option sheet, confirm dialogs and the add, modify and
 * detail editors by clicking views and handing activity results back by hand. Outcomes are checked
 * both on screen (rows, visibility, toasts) and in the store's JSON rows, which keep showing what
 * the server later writes into them. Every server answer arrives asynchronously, so each step that
 * talks to the server is followed by a waitFor on a visible effect.
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.dialog.BottomDialog;
import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog2;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

public class NoticeTest extends ScreenTest {

    /** A notice of gym 1 in the stub's store, made as the server would have stored it. */
    private JSONObject notice(String title, String info, String detail, int pushed) throws Exception {
        // The timestamp is in seconds, and the list test expects the date of 1500000000000 ms, the
        // same instant. gid 1 is the gym whose notices the list shows, since a gid 2 row stays out
        // of it.
        return server.store.insert("notices", new JSONObject().put("gid", 1).put("timestamp", 1500000000L)
                .put("title", title).put("img", "").put("info", info).put("detail", detail)
                .put("is_pushed", pushed).put("last_modify", 1500000000L));
    }

    /** Logs in and opens the notices from the main screen's entry, once the list is synced. */
    private NoticeActivity openNotices() {
        login();
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.main_notice).performClick();
        // The main screen starts the notices screen with a plain start, so the test builds the
        // screen itself from the captured intent.
        Intent next = waitForStarted(main);
        assertEquals(NoticeActivity.class.getName(), next.getComponent().getClassName());
        NoticeActivity notices = launch(NoticeActivity.class, next);
        // The progress area covers the list until the first sync answers; returning earlier would
        // read an empty adapter.
        waitFor(() -> !progress(notices));
        return notices;
    }

    private static boolean progress(Activity activity) {
        return activity.findViewById(R.id.common_progress_area).getVisibility() == View.VISIBLE;
    }

    private static ListView list(NoticeActivity notices) {
        return (ListView) notices.findViewById(R.id.gym_notice_list);
    }

    private static View row(NoticeActivity notices, int position) {
        // Builds a fresh row view from the adapter, with no recycled view, so each call shows the
        // adapter's current data rather than what the ListView last laid out.
        return list(notices).getAdapter().getView(position, null, list(notices));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static BottomDialog options(NoticeActivity notices, int position) {
        // Clicking a row opens its option sheet, and the latest shown dialog is taken to be that
        // sheet.
        row(notices, position).performClick();
        return (BottomDialog) ShadowDialog.getLatestDialog();
    }

    /** Confirms the dialog the action opened, and waits for the toast of the answer. */
    private static void confirm() {
        // Reset first, so the wait below stops on the toast of this answer and not on one left
        // from an earlier step.
        ShadowToast.reset();
        ((ConfirmDialog2) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    /** True once the picture shows a loaded image, wider than high, instead of the square placeholder. */
    private static boolean wide(ImageView picture) {
        Drawable drawable = picture.getDrawable();
        // A drawable that is not a bitmap is rejected before the cast. For example, the 160x90
        // test image passes, and a placeholder with equal sides does not.
        return drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap().getWidth() > ((BitmapDrawable) drawable).getBitmap().getHeight();
    }

    /**
     * Opens the detail editor of one row, saves the text and hands the result back. The editor
     * gets a copy of the intent, as through the system: its notice is not the caller's object.
     */
    private static void editField(ModifyNoticeActivity modify, int row, String text) {
        modify.findViewById(row).performClick();
        // The editor is started for a result, and this record keeps the intent its request code is
        // matched by in receiveResult at the end.
        ShadowActivity.IntentForResult edit = shadowOf(modify).getNextStartedActivityForResult();
        // The intent is written into a Parcel and, after rewinding to position 0, read back as a
        // new Intent, so every extra is rebuilt from the bytes.
        Parcel parcel = Parcel.obtain();
        edit.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ModifyNoticeDetailActivity detail = launch(ModifyNoticeDetailActivity.class, Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        ((EditText) detail.findViewById(R.id.et_notice_detail_content)).setText(text);
        detail.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        // The editor saves to the server and finishes only when the save works, so this waits on
        // its finish rather than a fixed number of looper rounds.
        waitFor(detail::isFinishing);
        // Feeds the editor's result code and data back to the modify screen under the request it
        // was started with, as the system would after the editor closes.
        shadowOf(modify).receiveResult(edit.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }

    @Test
    public void listShowsTheGymsNoticesNewestFirst() throws Exception {
        // A 160x90 red PNG put into the stub's files; being wider than high, it is told apart from
        // the square placeholder by wide().
        Bitmap image = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.store.files.put("img/old.png", png.toByteArray());
        // put changes the stored row itself, pointing the first notice's img at that file.
        notice("开业公告", "本周末开业", "", 0).put("img", server.fileBase() + "img/old.png");
        notice("停水通知", "", "", 0);
        // A notice of another gym, which the list must leave out; hence the count of 2 below.
        server.store.insert("notices", new JSONObject().put("gid", 2).put("title", "别的场馆").put("is_pushed", 0));

        NoticeActivity notices = openNotices();

        assertEquals(2, list(notices).getAdapter().getCount());
        // The notice inserted last comes first, and its empty info and img leave the content and
        // picture views hidden.
        View newest = row(notices, 0);
        assertEquals("停水通知", text(newest, R.id.notice_element_title));
        assertEquals(View.GONE, newest.findViewById(R.id.notice_element_content).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.notice_element_picture).getVisibility());
        View older = row(notices, 1);
        assertEquals("开业公告", text(older, R.id.notice_element_title));
        // The row shows the stored seconds as milliseconds, 1500000000 × 1000, formatted by
        // AppUtils.formatDate.
        assertEquals(AppUtils.formatDate(1500000000000L), text(older, R.id.notice_element_date));
        assertEquals("本周末开业", text(older, R.id.notice_element_content));
        // is_pushed 0 keeps the pushed marker hidden.
        assertEquals(View.GONE, older.findViewById(R.id.notice_element_is_push).getVisibility());
        ImageView picture = (ImageView) older.findViewById(R.id.notice_element_picture);
        waitFor(() -> wide(picture));
        // The pixel at (80, 45) is the centre of the 160x90 image, which was filled red.
        assertEquals(Color.RED, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(80, 45));
    }

    @Test
    public void listPagesOnByTheHighestId() throws Exception {
        // The notices get rising ids, so the last one, number 30, must head the list.
        for (int i = 0; i < 31; i++)
            notice("公告" + i, "", "", 0);
        NoticeActivity notices = openNotices();
        assertEquals(31, list(notices).getAdapter().getCount());
        assertEquals("公告30", text(row(notices, 0), R.id.notice_element_title));
        // Loading all 31 notices takes exactly two listAll requests, not one and not more.
        assertEquals(2, server.requests.stream().filter("/notices/listAll"::equals).count());
    }

    @Test
    public void addNoticeWithCroppedImage() throws Exception {
        NoticeActivity notices = openNotices();
        // The action bar's confirm button on the list opens the add screen for a result, which is
        // answered at the end.
        notices.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        ShadowActivity.IntentForResult started = shadowOf(notices).getNextStartedActivityForResult();
        AddNoticeActivity add = launch(AddNoticeActivity.class, started.intent);
        ((EditText) add.findViewById(R.id.et_add_notice_title)).setText("团课上新");
        ((EditText) add.findViewById(R.id.et_add_notice_link)).setText("https://example.com/class");
        ((EditText) add.findViewById(R.id.et_add_notice_info)).setText("每周三晚瑜伽");
        // The image area asks for CAMERA before starting the chooser that pickImage answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.iv_add_notice_image).performClick();
        pickImage(add);
        add.findViewById(R.id.btn_add_notice_confirm).performClick();
        // Saving works asynchronously, and the screen finishes once the server has answered.
        waitFor(add::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(add.getString(R.string.text_add_notice_success), ShadowToast.getTextOfLatestToast());
        // No notices were seeded, so the first row of the table is the one just added.
        JSONObject stored = server.store.table("notices").get(0);
        assertEquals("团课上新", stored.getString("title"));
        // The link field is stored in the detail column.
        assertEquals("https://example.com/class", stored.getString("detail"));
        assertEquals("每周三晚瑜伽", stored.getString("info"));
        // img holds the file base followed by a key, and that key must name a file uploaded to the
        // stub.
        String key = stored.getString("img").substring(server.fileBase().length());
        assertTrue(server.store.files.containsKey(key));

        // Handing RESULT_OK back to the list makes it show the new notice at the top, with its
        // uploaded picture loaded.
        shadowOf(notices).receiveResult(started.intent, Activity.RESULT_OK, null);
        View added = row(notices, 0);
        assertEquals("团课上新", text(added, R.id.notice_element_title));
        ImageView picture = (ImageView) added.findViewById(R.id.notice_element_picture);
        waitFor(() -> wide(picture));
    }

    @Test
    public void emptyTitleIsRefusedWithoutRequest() {
        login();
        // The add screen is launched directly, since the list plays no part in the refusal.
        AddNoticeActivity add = launch(AddNoticeActivity.class);
        ((EditText) add.findViewById(R.id.et_add_notice_info)).setText("没有标题");
        add.findViewById(R.id.btn_add_notice_confirm).performClick();
        // The title is checked on the click itself, so the toast is there without a waitFor.
        assertEquals(add.getString(R.string.text_please_input_notice_title), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertFalse(server.requests.contains("/notices/add"));
    }

    @Test
    public void modifyEveryFieldAndTheImage() throws Exception {
        // stored is the store's own row, so the asserts below see what the server wrote into it.
        JSONObject stored = notice("旧标题", "旧内容", "https://example.com/old", 0);
        NoticeActivity notices = openNotices();
        // The edit button of the row's option sheet starts the modify screen for a result.
        options(notices, 0).getEditButton().performClick();
        ShadowActivity.IntentForResult started = shadowOf(notices).getNextStartedActivityForResult();
        ModifyNoticeActivity modify = launch(ModifyNoticeActivity.class, started.intent);

        editField(modify, R.id.ll_modify_notice_title, "新标题");
        editField(modify, R.id.ll_modify_notice_link, "https://example.com/new");
        editField(modify, R.id.ll_modify_notice_info, "新内容");
        // Each edited text comes back into the modify screen's matching field.
        assertEquals("新标题", text(modify.getWindow().getDecorView(), R.id.tv_modify_notice_title));
        assertEquals("https://example.com/new", text(modify.getWindow().getDecorView(), R.id.tv_modify_notice_link));
        assertEquals("新内容", text(modify.getWindow().getDecorView(), R.id.tv_modify_notice_info));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        modify.findViewById(R.id.rl_modify_notice_image_area).performClick();
        // The reset comes after the click but before pickImage, so the wait stops on the toast
        // that follows the image upload.
        ShadowToast.reset();
        pickImage(modify);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(modify.getString(R.string.text_modify_notice_image_success), ShadowToast.getTextOfLatestToast());

        // Each field reached the server when its editor was confirmed, with no separate save on
        // the modify screen.
        assertEquals("新标题", stored.getString("title"));
        assertEquals("https://example.com/new", stored.getString("detail"));
        assertEquals("新内容", stored.getString("info"));
        assertTrue(server.store.files.containsKey(stored.getString("img").substring(server.fileBase().length())));
        // Even when the modify screen answers RESULT_CANCELED, the list's first row shows the new
        // title.
        shadowOf(notices).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("新标题", text(row(notices, 0), R.id.notice_element_title));
    }

    @Test
    public void modifyOfANoticeGoneFromTheServerShowsTheError() throws Exception {
        JSONObject stored = notice("旧标题", "", "", 0);
        NoticeActivity notices = openNotices();
        // Removed from the store after the list loaded, so the app still holds the notice and
        // offers to edit it.
        server.store.table("notices").remove(stored);
        options(notices, 0).getEditButton().performClick();
        // Here the started intents are launched directly, without the Parcel copy that editField
        // makes.
        ModifyNoticeActivity modify = launch(ModifyNoticeActivity.class, waitForStarted(notices));
        modify.findViewById(R.id.ll_modify_notice_title).performClick();
        ModifyNoticeDetailActivity detail = launch(ModifyNoticeDetailActivity.class, waitForStarted(modify));
        ((EditText) detail.findViewById(R.id.et_notice_detail_content)).setText("新标题");
        ShadowToast.reset();
        detail.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        // The failed save shows two toasts; the test waits for both and then looks for the failure
        // text among them.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast(detail.getString(R.string.text_modify_notice_fail)));
        // A failed save leaves the editor open.
        assertFalse(detail.isFinishing());
    }

    @Test
    public void pushedNoticeCanNoLongerBePushedOrEdited() throws Exception {
        JSONObject stored = notice("会员日", "", "", 0);
        NoticeActivity notices = openNotices();
        options(notices, 0).getPushButton().performClick();
        ConfirmDialog2 question = (ConfirmDialog2) ShadowDialog.getLatestDialog();
        // The push question shows the notice's title.
        assertEquals("会员日", text(question.getWindow().getDecorView(), R.id.dialog_confirm2_content));
        confirm();

        assertEquals(notices.getString(R.string.text_notice_push_success), ShadowToast.getTextOfLatestToast());
        // The server set the stored row's is_pushed to 1.
        assertEquals(1, stored.getInt("is_pushed"));
        assertEquals(View.VISIBLE, row(notices, 0).findViewById(R.id.notice_element_is_push).getVisibility());
        // Reopening the sheet shows that a pushed notice hides both the push and the edit buttons.
        BottomDialog sheet = options(notices, 0);
        assertEquals(View.GONE, sheet.getPushButton().getVisibility());
        assertEquals(View.GONE, sheet.getEditButton().getVisibility());
    }

    @Test
    public void pushOfANoticePushedElsewhereIsRefused() throws Exception {
        JSONObject stored = notice("会员日", "", "", 0);
        NoticeActivity notices = openNotices();
        // The store marks the notice pushed after the list has loaded, so the sheet still offers
        // push and only the server can refuse.
        stored.put("is_pushed", 1);
        options(notices, 0).getPushButton().performClick();
        confirm();
        // showedToast searches every toast since confirm's reset.
        assertTrue(ShadowToast.showedToast(notices.getString(R.string.text_notice_push_fail)));
        assertEquals(1, stored.getInt("is_pushed"));
    }

    @Test
    public void deleteNoticeAfterConfirming() throws Exception {
        notice("过期活动", "", "", 0);
        NoticeActivity notices = openNotices();
        options(notices, 0).getDeleteButton().performClick();
        confirm();
        assertEquals(notices.getString(R.string.text_notice_delete_success), ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.table("notices").isEmpty());
        // After the last notice is deleted, the adapter is empty and the empty-list background
        // shows instead.
        assertEquals(0, list(notices).getAdapter().getCount());
        assertEquals(View.VISIBLE, notices.findViewById(R.id.notice_background).getVisibility());
    }

    @Test
    public void linkButtonOpensTheLinkOnlyWhenThereIsOne() throws Exception {
        // The notice with a link is inserted first, so newest-first puts it at row 1 and the
        // linkless one at row 0.
        notice("有链接", "", "https://example.com/event", 0);
        notice("无链接", "", "", 0);
        NoticeActivity notices = openNotices();
        assertEquals(View.GONE, options(notices, 0).getLinkButton().getVisibility());
        options(notices, 1).getLinkButton().performClick();
        Intent view = shadowOf(notices).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/event"), view.getData());
        // The link click started exactly one activity.
        assertNull(shadowOf(notices).getNextStartedActivity());
    }
}
