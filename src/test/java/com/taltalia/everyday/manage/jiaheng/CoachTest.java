/*
 * Robolectric tests for the gym's coach screens, run against the stub server's store. Most tests
 * seed coach records, log in and open the coach list first, because that list stores the server's
 * coaches locally. The preview and modify screens then find their coach through the cid extra.
 * Edits go through the shared edit or confirm dialog, found with ShadowDialog. Each test then
 * checks both the screen and the seeded record, which the stub updates in place. Image tests grant
 * the camera permission before the pick flow and wait for a bitmap of the expected width.
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus.DayDataCode;
import com.taltalia.everyday.manage.jiaheng.gymActivities.AddCoachActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.CoachActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.CoachModifyActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.CoachPreviewActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.StarCoachActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gym's coaches: list, add, preview and block, modify, star coaches. */
public class CoachTest extends ScreenTest {

    /** A coach record as the stub's /coaches/add makes it. */
    private JSONObject coach(String name, String phone, boolean blocked) throws Exception {
        // Every coach is in gym 1 with empty head and img strings; the image tests later fill
        // these with upload URLs.
        return server.store.insert("coaches", new JSONObject().put("gid", 1).put("name", name).put("phone", phone)
                .put("title", "私教").put("info", "十年教龄").put("img", "").put("head", "")
                .put("is_blocked", blocked).put("is_star", false));
    }

    /** Logs in and opens the coach list, which stores the server's coaches locally. */
    private ActivityController<CoachActivity> openList(int count) {
        login();
        // setup() drives the activity through create, start and resume before the list is polled.
        ActivityController<CoachActivity> controller = Robolectric.buildActivity(CoachActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.coach_coach_list);
        // The wait is for an exact count, so callers can pass 0 for an empty list.
        waitFor(() -> list.getAdapter().getCount() == count);
        return controller;
    }

    /** The list's row at this position, freshly bound. */
    private static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits until the image view shows a downloaded picture of this width instead of its placeholder. */
    private static void waitForImage(ImageView view, int width) {
        // Checking the width tells the downloaded bitmap apart from any bitmap placeholder of
        // another size.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width);
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if no dialog was opened or the latest one has already been dismissed.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Opens the edit dialog of a row on the modify screen, types the value and confirms. */
    private static Dialog edit(Activity activity, int areaId, String value) {
        activity.findViewById(areaId).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_value)).setText(value);
        dialog.findViewById(R.id.dialog_edit_confirm).performClick();
        // The dialog is returned so callers can check whether it stayed open after the request.
        return dialog;
    }

    @Test
    public void listShowsServerCoachesUnblockedFirst() throws Exception {
        coach("李四", "13800000001", true);
        JSONObject zhang = coach("张三", "13800000002", false);
        CoachActivity activity = openList(2).get();
        View first = row(activity, R.id.coach_coach_list, 0);
        // The blocked coach was seeded first but is expected second, because unblocked coaches
        // come first.
        assertEquals("张三", text(first, R.id.coach_item_name));
        assertEquals("13800000002", text(first, R.id.coach_item_phone));
        assertEquals(activity.getString(R.string.coach_not_blocked), text(first, R.id.coach_item_status));
        assertEquals(activity.getString(R.string.coach_blocked), text(row(activity, R.id.coach_coach_list, 1), R.id.coach_item_status));

        first.performClick();
        Intent preview = waitForStarted(activity);
        assertEquals(CoachPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview intent carries the coach's server id as the cid extra.
        assertEquals(zhang.getInt("id"), preview.getIntExtra("cid", 0));
    }

    @Test
    public void addedCoachAppearsInListWithImages() throws Exception {
        ActivityController<CoachActivity> list = openList(0);
        list.get().findViewById(R.id.btn_coach_add).performClick();
        // The add screen is started for a result, which is what lets the list learn about the new
        // coach.
        ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
        AddCoachActivity add = Robolectric.buildActivity(AddCoachActivity.class, started.intent).setup().get();
        type(add, R.id.coach_add_name_value, "王五");
        type(add, R.id.coach_add_tel_value, "13900000003");
        type(add, R.id.coach_add_title_value, "高级私教");
        type(add, R.id.coach_add_desc_value, "擅长增肌减脂");
        // The permission is granted before the image areas are clicked, so the pick flow does not
        // stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.coach_add_head_area).performClick();
        pickImage(add);
        add.findViewById(R.id.coach_add_img_area).performClick();
        pickImage(add);
        add.findViewById(R.id.btn_coach_add_confirm).performClick();
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // The table was empty before, so the new coach is its first record.
        JSONObject coach = server.store.table("coaches").get(0);
        assertEquals("王五", coach.getString("name"));
        assertEquals("擅长增肌减脂", coach.getString("info"));
        for (String image : new String[]{"head", "img"})
            assertTrue(server.store.files.containsKey(coach.getString(image).substring(server.fileBase().length())));
        list.pause();
        // Pausing, delivering the RESULT_OK and resuming mimics the platform returning to the
        // list, after which the new coach is expected in row 0.
        shadowOf(list.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        list.resume();
        View row = row(list.get(), R.id.coach_coach_list, 0);
        assertEquals("王五", text(row, R.id.coach_item_name));
        // 360 dp converted to pixels for the test display's density.
        waitForImage((ImageView) row.findViewById(R.id.coach_item_img), (int) (360 * context.getResources().getDisplayMetrics().density));
    }

    @Test
    public void phoneIsCheckedOnTheFormAndByTheServer() {
        login();
        AddCoachActivity add = launch(AddCoachActivity.class);
        type(add, R.id.coach_add_name_value, "王五");
        // Ten digits fail the form's own check, so no request is sent.
        type(add, R.id.coach_add_tel_value, "1390000000");
        type(add, R.id.coach_add_title_value, "私教");
        type(add, R.id.coach_add_desc_value, "简介");
        add.findViewById(R.id.btn_coach_add_confirm).performClick();
        assertEquals(add.getString(R.string.text_please_right_phone_number), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.contains("/coaches/add"));

        // Eleven characters pass the form; the server refuses what is not a phone number.
        type(add, R.id.coach_add_tel_value, "1390000000x");
        add.findViewById(R.id.btn_coach_add_confirm).performClick();
        // The expected text comes from the app's status mapping for the server's phone-format
        // code.
        String refused = ResponseStatus.fromCode(DayDataCode.DAY_DATA_PHONE_ERROR_FORMAT).getMessage();
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // A refusal keeps the form open and stores nothing.
        assertFalse(add.isFinishing());
        assertTrue(server.store.table("coaches").isEmpty());
    }

    @Test
    public void previewBlocksAndUnblocksCoach() throws Exception {
        JSONObject zhang = coach("张三", "13800000001", false);
        ActivityController<CoachActivity> list = openList(1);
        CoachPreviewActivity preview = launch(CoachPreviewActivity.class,
                new Intent(context, CoachPreviewActivity.class).putExtra("cid", zhang.getInt("id")));
        assertEquals("张三", text(preview.getWindow().getDecorView(), R.id.coach_name_big));
        TextView block = preview.findViewById(R.id.btn_coach_block);
        assertEquals(preview.getString(R.string.block_coach), block.getText().toString());

        block.performClick();
        // Blocking waits for the confirm dialog; the request is made only after confirm is
        // clicked.
        latestDialog().findViewById(R.id.dialog_confirm_confirm).performClick();
        waitFor(() -> block.getText().toString().equals(preview.getString(R.string.unblock_coach)));
        // The stub changed the seeded object itself, so its flag can be read directly.
        assertTrue(zhang.getBoolean("is_blocked"));
        // Pausing and resuming makes the list show the coach's new blocked status.
        list.pause().resume();
        assertEquals(list.get().getString(R.string.coach_blocked), text(row(list.get(), R.id.coach_coach_list, 0), R.id.coach_item_status));

        block.performClick();
        latestDialog().findViewById(R.id.dialog_confirm_confirm).performClick();
        waitFor(() -> block.getText().toString().equals(preview.getString(R.string.block_coach)));
        assertFalse(zhang.getBoolean("is_blocked"));

        // A coach gone from the server answers 409, shown as such.
        server.store.table("coaches").clear();
        block.performClick();
        latestDialog().findViewById(R.id.dialog_confirm_confirm).performClick();
        // The conflict's message is shown as the toast text.
        waitFor(() -> "Coach Not Exist".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void modifyChangesFieldsAndImages() throws Exception {
        JSONObject zhang = coach("张三", "13800000001", false);
        openList(1);
        CoachModifyActivity modify = launch(CoachModifyActivity.class,
                new Intent(context, CoachModifyActivity.class).putExtra("cid", zhang.getInt("id")));
        View screen = modify.getWindow().getDecorView();
        assertEquals("张三", text(screen, R.id.coach_modify_name_value));

        // Each pair is the new value and the store field it must reach, matched by index with
        // areas.
        String[][] edits = {{"张三丰", "name"}, {"总教练", "title"}, {"13800000009", "phone"}, {"太极与力量训练", "info"}};
        int[] areas = {R.id.coach_modify_name_area, R.id.coach_modify_title_area, R.id.coach_modify_phone_area,
                R.id.coach_modify_description_area};
        for (int i = 0; i < areas.length; i++) {
            Dialog dialog = edit(modify, areas[i], edits[i][0]);
            // The dialog closes only after a successful save, so its dismissal marks the end of
            // the request.
            waitFor(() -> !dialog.isShowing());
            assertEquals(edits[i][0], zhang.getString(edits[i][1]));
        }
        assertEquals("太极与力量训练", text(screen, R.id.coach_modify_description_value));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        modify.findViewById(R.id.coach_modify_head_area).performClick();
        pickImage(modify);
        // Waiting on the stored URL means the upload and the modify request have both finished.
        waitFor(() -> !zhang.optString("head").isEmpty());
        modify.findViewById(R.id.coach_modify_img_area).performClick();
        pickImage(modify);
        waitFor(() -> !zhang.optString("img").isEmpty());
        // The test expects the photo shown 480 dp wide, in pixels.
        waitForImage((ImageView) modify.findViewById(R.id.coach_modify_img_img), (int) (480 * context.getResources().getDisplayMetrics().density));
    }

    @Test
    public void headPickedAcrossARecreationIsUploaded() throws Exception {
        JSONObject zhang = coach("张三", "13800000001", false);
        openList(1);
        ActivityController<CoachModifyActivity> controller = Robolectric.buildActivity(CoachModifyActivity.class,
                new Intent(context, CoachModifyActivity.class).putExtra("cid", zhang.getInt("id"))).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.get().findViewById(R.id.coach_modify_head_area).performClick();
        // recreate() rebuilds the activity between starting the pick and delivering its result.
        // The choice of the head area must survive this for the upload to reach the head field.
        controller.recreate();
        pickImage(controller.get());
        waitFor(() -> !zhang.optString("head").isEmpty());
    }

    @Test
    public void failedModifyKeepsTheDialogOpen() throws Exception {
        JSONObject zhang = coach("张三", "13800000001", false);
        openList(1);
        CoachModifyActivity modify = launch(CoachModifyActivity.class,
                new Intent(context, CoachModifyActivity.class).putExtra("cid", zhang.getInt("id")));
        // The coach is removed after the screen has loaded, so the save fails on the server.
        server.store.table("coaches").clear();
        Dialog dialog = edit(modify, R.id.coach_modify_name_area, "张三丰");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Parameter Not Fullfill the API requirement", ShadowToast.getTextOfLatestToast());
        // After the failure the dialog stays open with its confirm button enabled again, so the
        // value can be resubmitted.
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.dialog_edit_confirm).isEnabled());
    }

    @Test
    public void starChoiceIsSavedAndShownOnNextVisit() throws Exception {
        JSONObject zhang = coach("张三", "13800000001", false);
        JSONObject li = coach("李四", "13800000002", false);
        // Flagging the first coach in the store sets the initial check state the screen should
        // show.
        zhang.put("is_star", true);
        login();
        StarCoachActivity activity = launch(StarCoachActivity.class);
        ListView list = activity.findViewById(R.id.coach_star_coach_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View first = row(activity, R.id.coach_star_coach_list, 0);
        assertTrue(((CheckBox) first.findViewById(R.id.coach_star_item_check)).isChecked());
        // Row clicks toggle: the first coach becomes unchecked and the second checked.
        first.performClick();
        row(activity, R.id.coach_star_coach_list, 1).performClick();
        activity.findViewById(R.id.rl_common_actionbar_save).performClick();
        waitFor(activity::isFinishing);
        assertFalse(zhang.getBoolean("is_star"));
        assertTrue(li.getBoolean("is_star"));

        // A fresh launch reads the saved flags back from the server.
        StarCoachActivity again = launch(StarCoachActivity.class);
        ListView shown = again.findViewById(R.id.coach_star_coach_list);
        waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 2);
        assertFalse(((CheckBox) row(again, R.id.coach_star_coach_list, 0).findViewById(R.id.coach_star_item_check)).isChecked());
        assertTrue(((CheckBox) row(again, R.id.coach_star_coach_list, 1).findViewById(R.id.coach_star_item_check)).isChecked());
    }
}
