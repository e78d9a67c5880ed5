/*
 * Helpers for Robolectric screen tests of a gym's members. Some helpers insert gym 1 records
 * straight into the fake server's store and return them; the tests keep those objects and check
 * them after the screens have called the server. The other helpers drive the screens. openMember
 * logs in and goes from the main list to a member's detail screen, then waits for that screen to
 * finish loading. The choose helpers answer a screen that was started for a result: they launch
 * it, click one of its rows, confirm, and hand the result back to the caller.
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/**
 * Shared steps of the member screen tests: records that other screens make, opening a member
 * from the main list, and answering the picker screens.
 */
abstract class MemberScreenTest extends ScreenTest {
    /**
     * One day in seconds (86,400), because the store keeps card times as Unix seconds.
     */
    static final long DAY = 24 * 3600L;

    /** A card type of the gym, as the card-types screen makes it (price in cents). */
    JSONObject cardType(String name, int type, int price) throws Exception {
        return server.store.insert("memberCardTypes", new JSONObject().put("gid", 1).put("name", name)
                .put("type", type).put("price", price));
    }

    /** A coach of the gym, as the coaches screens make it. */
    JSONObject coach(String name) throws Exception {
        return server.store.insert("coaches", new JSONObject().put("gid", 1).put("name", name)
                .put("phone", "13900000000").put("title", "").put("info", "").put("img", "").put("head", "")
                .put("is_blocked", false));
    }

    /** A member as /members/add keeps it, without cards. */
    JSONObject member(String name, String phone) throws Exception {
        return server.store.insert("members", new JSONObject().put("gid", 1).put("phone", phone).put("name", name)
                .put("nickname", "").put("img", "").put("id_card", ""));
    }

    /** A card bought yesterday that ends in the given number of days. */
    JSONObject card(JSONObject member, JSONObject type, int total, int learnt, long endDays) throws Exception {
        // Server times are in seconds. The card starts a day ago and ends endDays from now, so
        // endDays 30 gives now + 2,592,000, and a negative endDays gives a card that has already
        // expired.
        long now = System.currentTimeMillis() / 1000;
        return server.store.insert("memberCards", new JSONObject().put("gid", 1).put("uid", member.getInt("id"))
                .put("member_card_type_id", type.getInt("id")).put("start_time", now - DAY)
                .put("end_time", now + endDays * DAY).put("total", total).put("learnt", learnt).put("is_canceled", 0));
    }

    /** Logs in and opens the member from the main list, which caches card types and members first. */
    ActivityController<MemberDetailActivity> openMember(JSONObject member) throws Exception {
        login();
        MainActivity main = launch(MainActivity.class);
        ListView list = main.findViewById(R.id.main_member_list);
        // Waiting until rows appear makes sure the list has loaded. The search then narrows it to
        // this member's phone, so row 0 is the member to open.
        waitFor(() -> list.getCount() > 0);
        ((EditText) main.findViewById(R.id.main_search)).setText(member.getString("phone"));
        list.performItemClick(null, 0, 0);
        // setup() takes the detail activity through create, start and resume with the intent the
        // main screen fired. The controller is returned so that callers can pause() and resume()
        // it to make the screen reload.
        ActivityController<MemberDetailActivity> detail =
                Robolectric.buildActivity(MemberDetailActivity.class, waitForStarted(main)).setup();
        waitForProgress(detail.get(), R.id.fragment_member_progress_area);
        return detail;
    }

    static void waitForProgress(Activity activity, int progressId) {
        // The progress area going GONE is how these tests know a screen has finished loading.
        waitFor(() -> activity.findViewById(progressId).getVisibility() == View.GONE);
    }

    /** Clicks the view, answers the list screen started for a result by picking a row, and hands its result back. */
    static void choose(Activity caller, int viewId, Class<? extends Activity> screenType, int listId, int row) {
        choose(caller, caller.findViewById(viewId), screenType, listId, row);
    }

    /**
     * The click must start an activity for a result, or request will be null.
     */
    static void choose(Activity caller, View view, Class<? extends Activity> screenType, int listId, int row) {
        view.performClick();
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        // startActivityForResult is also recorded as an ordinary started activity. Draining it
        // here stops a later getNextStartedActivity on the caller from returning this old intent.
        shadowOf(caller).getNextStartedActivity();
        Activity screen = launch(screenType, request.intent);
        pickRow(screen, listId, row);
        confirm(screen);
        // The result goes back with the original request intent, so the caller matches it to the
        // request it made.
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static void pickRow(Activity screen, int listId, int row) {
        ListView list = screen.findViewById(listId);
        waitFor(() -> list.getCount() > row);
        // Clicks a row view that the adapter builds fresh. This reaches click listeners that the
        // adapter sets on the row itself, not the ListView's item click.
        list.getAdapter().getView(row, null, list).performClick();
    }

    /** The action bar's confirm text. */
    static void confirm(Activity screen) {
        screen.findViewById(R.id.tv_common_actionbar_confirm).performClick();
    }

    static void setText(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The value of a detail row. */
    static String content(View row) {
        return text(row, R.id.tv_member_detail_content);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Seconds of that local day and time (month 1-12). */
    static long seconds(int year, int month, int day, int hour) {
        // Calendar months count from zero, hence month - 1. For example, seconds(1990, 5, 1, 0) is
        // midnight on 1 May 1990 in the default time zone, in seconds.
        return new Calendar.Builder().setDate(year, month - 1, day).setTimeOfDay(hour, 0, 0).build().getTimeInMillis() / 1000;
    }

    /** The row of a list as its adapter draws it. */
    static View row(Activity screen, int listId, int row) {
        ListView list = screen.findViewById(listId);
        return list.getAdapter().getView(row, null, list);
    }
}
