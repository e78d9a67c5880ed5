/*
 * Drives the suggestion list and the trial-request screens against the stub server's store. Tests
 * seed or change records through server.store, open a screen from a MainActivity entry, wait until
 * the list adapter reaches an expected count, then compare row texts read through column. Later
 * checks read the stored records again after an action. openDetail keeps the trial list activity
 * and the detail intent in fields, so a test can hand a result back to that list. The tests rely
 * on the server's seeded records: three suggestions and three trial requests, with 小明 as id 1 and
 * 刘洋 as id 3.
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Members' suggestions and trial-lesson requests, from MainActivity's entries on.
 */
public class TriesTest extends ScreenTest {
    /** Opens a MainActivity entry and starts the screen it asks for. */
    private <T extends Activity> T open(int entry, Class<T> type) {
        login();
        MainActivity main = launch(MainActivity.class);
        main.findViewById(entry).performClick();
        Intent intent = waitForStarted(main);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Robolectric only records the intent, so the screen is built here with it, and any extras
        // the entry added reach the screen.
        return launch(type, intent);
    }

    /** The text of one view in each row of the list, top to bottom. */
    private static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Each row is built fresh from the adapter with a null convertView. The texts are
        // therefore what the adapter binds for position i, whether or not that row is on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return texts;
    }

    @Test
    public void suggestionsNewestFirstAndFilteredByPhone() throws Exception {
        // The first record shares the gym id of the seeded ones, and its timestamp is expected to
        // put it ahead of them. The second has gid 2, so the list expects 3 seeded plus 1 = 4
        // rows, without it.
        server.store.insert("suggestions", new JSONObject().put("gid", 1).put("nickname", "阿杰")
                .put("phone", "13655550000").put("timestamp", 1797000000L).put("content", "跑步机太少了"));
        server.store.insert("suggestions", new JSONObject().put("gid", 2).put("nickname", "别家会员")
                .put("phone", "13800000000").put("timestamp", 1797000000L).put("content", "不是本馆的"));
        SuggestionActivity screen = open(R.id.main_suggestion, SuggestionActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.suggestion_items_list);
        // The list fills from a server reply, so the test waits for the adapter count rather than
        // reading it right away.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(List.of("阿杰", "赵磊", "静静", "小明"), column(list, R.id.suggestion_item_nickname));
        assertEquals("跑步机太少了", column(list, R.id.suggestion_item_contents).get(0));

        ((EditText) screen.findViewById(R.id.search_bar_edit_text)).setText("1380");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("13800990011", "13800138001"), column(list, R.id.suggestion_item_phone));

        // Tapping the cancel area clears the filter, and the wait passes only once all 4 rows are
        // back.
        screen.findViewById(R.id.search_bar_cancel_area).performClick();
        waitFor(() -> list.getAdapter().getCount() == 4);
    }

    /**
     * Set by openTries and kept so that the cancel test can deliver the detail screen's result to
     * the same list activity.
     */
    private TryActivity tries;
    /**
     * Set by openDetail. receiveResult on the list activity needs this exact intent to match the
     * recorded request for a result.
     */
    private Intent detailIntent;

    /** Opens the trial requests from MainActivity and waits until the server's are listed. */
    private ListView openTries(int count) {
        tries = open(R.id.main_try, TryActivity.class);
        ListView list = (ListView) tries.findViewById(R.id.lv_try_content_area);
        // The expected count is passed in because one test adds records first; 3 is the seeded
        // number.
        waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    /** Taps the listed request of that person and starts the detail screen it asks for. */
    private TryDetailActivity openDetail(String nickname) {
        ListView list = openTries(3);
        // Looks the row up by name, so the tests do not depend on the list order. A name that is
        // not listed gives -1.
        int row = column(list, R.id.tv_try_name).indexOf(nickname);
        // Clicking the view from getView fires whatever click listener the adapter set on that row
        // view. The list's own item-click listener is not used.
        list.getAdapter().getView(row, null, list).performClick();
        ShadowActivity.IntentForResult started = shadowOf(tries).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        detailIntent = started.intent;
        return launch(TryDetailActivity.class, detailIntent);
    }

    /** Clicks the view, confirms the dialog it shows and waits for the toast of the answer. */
    private static void clickAndConfirm(Activity screen, int id) {
        // The click must show the app's ConfirmDialog as the latest dialog, or the cast fails.
        screen.findViewById(id).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        // The wait ends once any toast exists. A toast already shown earlier in the same test ends
        // it at once.
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private JSONObject tryRequest(int id) {
        return server.store.find("tryRequests", id);
    }

    @Test
    public void triesListActiveFirstThenCancelled() {
        ListView list = openTries(3);
        // Expected order: the two active requests first, then the cancelled one last. Index 0 has
        // no confirmed time, and index 2 shows the cancelled state.
        assertEquals(List.of("刘洋", "小明", "静静"), column(list, R.id.tv_try_name));
        assertEquals(tries.getString(R.string.text_not_confirm_time), column(list, R.id.tv_try_confirm_timestamp).get(0));
        assertEquals(tries.getString(R.string.text_already_cancel), column(list, R.id.tv_try_state).get(2));
        View empty = tries.findViewById(R.id.iv_not_loading_data);
        // With rows listed, the no-data image must be hidden.
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void triesArePagedByIdAndOnlyTheGymsOwn() throws Exception {
        // new JSONObject(toString()) parses a separate copy, so each put changes only the copy and
        // not record 3. The loop adds 会员0 to 会员30.
        for (int i = 0; i < 31; i++)
            server.store.insert("tryRequests", new JSONObject(tryRequest(3).toString()).put("nickname", "会员" + i));
        server.store.insert("tryRequests", new JSONObject(tryRequest(3).toString()).put("gid", 2));
        ListView list = openTries(34);
        // 会员30, the last record inserted, is expected at the top.
        assertEquals("会员30", column(list, R.id.tv_try_name).get(0));
        // Exactly two listAll calls are expected to load all 34 rows, so the list is fetched in
        // pages.
        assertEquals(2, server.requests.stream().filter("/tryRequests/listAll"::equals).count());
    }

    @Test
    public void markingTheVisitShowsItsTimeAndLocksTheRequest() throws Exception {
        TryDetailActivity detail = openDetail("小明");
        assertEquals("李教练", text(detail, R.id.tv_try_detail_coach_name));
        clickAndConfirm(detail, R.id.btn_to_the_gym);
        assertEquals(detail.getString(R.string.text_close_try_success), ShadowToast.getTextOfLatestToast());
        long closed = tryRequest(1).getLong("close_time");
        assertTrue(closed > 0);
        assertEquals(AppUtils.formatDate(closed * 1000), text(detail, R.id.tv_try_detail_to_the_gym_timestamp));
        // After the visit is marked, both action buttons are hidden and the time and remark areas
        // are disabled, so the request can no longer be changed from this screen.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_to_the_gym).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_cancel_try).getVisibility());
        assertFalse(detail.findViewById(R.id.rl_try_detail_confirm_time_area).isEnabled());
        assertFalse(detail.findViewById(R.id.ll_try_detail_remark_area).isEnabled());
    }

    @Test
    public void confirmedTimeIsSetWithThePicker() throws Exception {
        TryDetailActivity detail = openDetail("刘洋");
        assertEquals(detail.getString(R.string.text_not_write), text(detail, R.id.tv_try_detail_confirm_timestamp));
        detail.findViewById(R.id.rl_try_detail_confirm_time_area).performClick();
        pickDate(2026, 12, 20, 15, 30);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(detail.getString(R.string.text_modify_try_confirm_time_success), ShadowToast.getTextOfLatestToast());
        Calendar picked = Calendar.getInstance();
        picked.set(2026, Calendar.DECEMBER, 20, 15, 30, 0);
        assertEquals(picked.getTimeInMillis() / 1000, tryRequest(3).getLong("reserve_time"));
        assertEquals("2026-12-20 15:30", text(detail, R.id.tv_try_detail_confirm_timestamp));
        assertEquals(11, tryRequest(3).getInt("cid"));
    }

    @Test
    public void remarkIsEditedAndShownKeepingTheConfirmedTime() throws Exception {
        TryDetailActivity detail = openDetail("小明");
        assertEquals("想了解私教课", text(detail, R.id.tv_try_detail_remark_content));
        detail.findViewById(R.id.ll_try_detail_remark_area).performClick();
        // Tapping the remark area starts InputRemarkActivity for a result. The test builds that
        // activity itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        InputRemarkActivity remark = launch(InputRemarkActivity.class, started.intent);
        EditText input = (EditText) remark.findViewById(R.id.et_remark_content);
        assertEquals("想了解私教课", input.getText().toString());
        input.setText("周六上午来，想上私教课");
        remark.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        // Confirming finishes the remark screen, possibly only after a reply, so the test waits
        // until isFinishing is true.
        waitFor(remark::isFinishing);
        ShadowActivity result = shadowOf(remark);
        // Robolectric does not pass results back by itself. The remark screen's result code and
        // intent are handed to the detail screen by hand, keyed by the intent that started it.
        shadowOf(detail).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        assertEquals("周六上午来，想上私教课", text(detail, R.id.tv_try_detail_remark_content));
        assertEquals("周六上午来，想上私教课", tryRequest(1).getString("remarks"));
        // reserve_time must still hold its seeded value after the remark is saved, showing that
        // the edit does not reset the confirmed time.
        assertEquals(1796468400L, tryRequest(1).getLong("reserve_time"));
    }

    @Test
    public void cancelledRequestGreysOutAndMovesBelowTheActive() throws Exception {
        TryDetailActivity detail = openDetail("刘洋");
        detail.findViewById(R.id.btn_cancel_try).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getCancelButton().performClick();
        clickAndConfirm(detail, R.id.btn_cancel_try);
        assertEquals(detail.getString(R.string.text_cancel_try_success), ShadowToast.getTextOfLatestToast());
        assertTrue(tryRequest(3).getLong("cancel_time") > 0);
        Button cancel = (Button) detail.findViewById(R.id.btn_cancel_try);
        assertEquals(detail.getString(R.string.text_already_cancel), cancel.getText().toString());
        assertFalse(cancel.isEnabled());
        assertEquals(AppUtils.getColor(R.color.try_detail_cancel_text_color, detail),
                ((TextView) detail.findViewById(R.id.tv_try_detail_name)).getCurrentTextColor());
        assertEquals(1, server.requests.stream().filter("/tryRequests/cancel"::equals).count());

        // The detail screen is not finished here. Its result is delivered as RESULT_CANCELED with
        // no data, and the list is read at once with no wait.
        shadowOf(tries).receiveResult(detailIntent, Activity.RESULT_CANCELED, null);
        ListView list = (ListView) tries.findViewById(R.id.lv_try_content_area);
        // 刘洋 moves from first to second, below the still active 小明, and above 静静, who was
        // cancelled earlier.
        assertEquals(List.of("小明", "刘洋", "静静"), column(list, R.id.tv_try_name));
    }

    @Test
    public void aRequestClosedMeanwhileRefusesChangesWithTheServersReason() throws Exception {
        TryDetailActivity detail = openDetail("小明");
        // close_time is set after the detail has loaded, so the screen still offers cancelling.
        // The test expects this change to reach the server's check, and the toast to carry the
        // server's message.
        tryRequest(1).put("close_time", 1796470000L);
        clickAndConfirm(detail, R.id.btn_cancel_try);
        assertEquals("该预约体验已经关闭，不支持修改", ShadowToast.getTextOfLatestToast());
        // cancel_time must stay 0 and the button must keep its normal text, so a refused cancel
        // changes neither the record nor the screen.
        assertEquals(0, tryRequest(1).getLong("cancel_time"));
        assertEquals(detail.getString(R.string.text_cancel_try), ((Button) detail.findViewById(R.id.btn_cancel_try)).getText().toString());
    }
}
