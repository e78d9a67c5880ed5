/*
 * Covers a member's lesson tab: counting lessons by period, recording a lesson on a chosen card,
 * editing a lesson's card, coach and times, deleting a lesson, and tab switching. Member, card,
 * card type and coach rows come from `MemberScreenTest`. Lessons are inserted directly by
 * `lesson`, which also raises the card's `learnt` count so that the seeded state matches what
 * adding through the server produces. `openLessons` opens the member, switches to the lesson tab
 * and waits for the period label and progress area to settle. `detailRow` then reaches the first
 * listed lesson's coach, start and end rows by child index 0, 1 and 2.
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

public class MemberLessonsTest extends MemberScreenTest {

    @Test
    public void lessonsAreCountedByPeriod() throws Exception {
        JSONObject member = member("张三", "13800000001");
        JSONObject card = card(member, cardType("次卡", 1, 20000), 10, 0, 30);
        JSONObject coach = coach("王教练");
        long now = System.currentTimeMillis();
        // Averages, in milliseconds, now and the later of the week and month starts, then divides
        // by 1000 more to get seconds. The lesson therefore falls inside this week, this month and
        // this year.
        lesson(member, card, coach, (Math.max(AppUtils.getWeekStart(), AppUtils.getMonthStart()) + now) / 2000);
        // In seconds, 400 days back, so outside this year. Only the whole-period button counts it.
        long old = now / 1000 - 400 * DAY;
        lesson(member, card, coach, old);
        MemberDetailActivity detail = openLessons(member).get();
        // The tab opens on the whole period, which counts both lessons.
        assertEquals(count(2), text(detail, R.id.member_period_label));
        int[] buttons = {R.id.btn_this_week, R.id.btn_this_month, R.id.btn_this_year, R.id.btn_whole_period};
        int[] counts = {1, 1, 1, 2};
        // Clicks week, month, year and whole period in turn, expecting counts 1, 1, 1 and 2.
        for (int i = 0; i < buttons.length; i++) {
            detail.findViewById(buttons[i]).performClick();
            assertEquals(count(counts[i]), text(detail, R.id.member_period_label));
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(old * 1000);
        // Start and end are both set to the old lesson's day. That one-day range counts only the
        // old lesson, and the first listed lesson then shows its start time in row 1.
        detail.findViewById(R.id.member_period_start).performClick();
        pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 0, 0);
        detail.findViewById(R.id.member_period_end).performClick();
        pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 0, 0);
        assertEquals(count(1), text(detail, R.id.member_period_label));
        assertEquals(AppUtils.formatDateTime(old * 1000), content(detailRow(detail, 1)));
    }

    @Test
    public void lessonIsRecordedOnTheChosenCard() throws Exception {
        JSONObject member = member("张三", "13800000001");
        JSONObject later = card(member, cardType("年卡", 2, 99900), 20, 0, 60);
        JSONObject sooner = card(member, cardType("次卡", 1, 20000), 10, 0, 30);
        JSONObject coach = coach("王教练");
        ActivityController<MemberDetailActivity> controller = openLessons(member);
        MemberDetailActivity detail = controller.get();
        detail.findViewById(R.id.btn_add_member_lesson).performClick();
        AddMemberLessonActivity add = launch(AddMemberLessonActivity.class, shadowOf(detail).getNextStartedActivity());
        // The add screen opens with the 次卡 card chosen, although it was inserted second. Choosing
        // row 0 of the card list switches to 年卡.
        assertEquals("次卡", text(add, R.id.tv_add_member_lesson_card_name));
        choose(add, R.id.rl_add_member_lesson_card_type_area, SelectMemberCardActivity.class, R.id.lv_member_card, 0);
        assertEquals("年卡", text(add, R.id.tv_add_member_lesson_card_name));
        ViewGroup rows = add.findViewById(R.id.ll_add_member_lesson_detail_area);
        choose(add, rows.getChildAt(0), SelectMemberCoachActivity.class, R.id.coach_star_coach_list, 0);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        rows.getChildAt(1).performClick();
        // An end at 9:00 before a start at 10:00 on the same day is refused with a toast, and the
        // screen stays open.
        pickDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH), 10, 0);
        rows.getChildAt(2).performClick();
        pickDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH), 9, 0);
        add.findViewById(R.id.btn_confirm_add_member_lesson).performClick();
        assertEquals(add.getString(R.string.text_start_time_must_be_end_time), ShadowToast.getTextOfLatestToast());
        rows.getChildAt(2).performClick();
        // Moving the end to 11:30 gives a span of 90 minutes, stored as 5400 seconds.
        pickDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH), 11, 30);
        add.findViewById(R.id.btn_confirm_add_member_lesson).performClick();
        waitFor(add::isFinishing);
        JSONObject lesson = server.store.table("lessons").get(0);
        assertEquals(later.getInt("id"), lesson.getInt("member_card_id"));
        assertEquals(coach.getInt("id"), lesson.getInt("cid"));
        assertEquals(5400, lesson.getLong("end_time") - lesson.getLong("start_time"));
        // Only the chosen card's `learnt` count rises.
        assertEquals(1, later.getInt("learnt"));
        assertEquals(0, sooner.getInt("learnt"));
        // Pausing and resuming makes the detail screen reload, so the new lesson appears in the
        // list.
        controller.pause().resume();
        ListView list = detail.findViewById(R.id.lv_member_lesson);
        waitFor(() -> list.getCount() == 1);
        waitForProgress(detail, R.id.fragment_lesson_progress_area);
        ViewGroup summary = detail.findViewById(R.id.ll_member_content_detail_area);
        waitFor(() -> text(summary.getChildAt(0), R.id.tv_right).equals("29"));
        assertEquals("王教练", content(detailRow(detail, 0)));
    }

    @Test
    public void usedUpCardIsRefusedByTheServer() throws Exception {
        JSONObject member = member("张三", "13800000001");
        // The card is created with 1 and 1 in the positions where the other tests pass 10 and 0.
        // The server refuses the lesson, the screen stays open, and no lesson is stored.
        card(member, cardType("次卡", 1, 20000), 1, 1, 30);
        coach("王教练");
        MemberDetailActivity detail = openLessons(member).get();
        detail.findViewById(R.id.btn_add_member_lesson).performClick();
        AddMemberLessonActivity add = launch(AddMemberLessonActivity.class, shadowOf(detail).getNextStartedActivity());
        ViewGroup rows = add.findViewById(R.id.ll_add_member_lesson_detail_area);
        choose(add, rows.getChildAt(0), SelectMemberCoachActivity.class, R.id.coach_star_coach_list, 0);
        rows.getChildAt(1).performClick();
        // Only the start is picked here, and the end row is left as the screen sets it.
        pickDate(2024, 3, 1, 10, 0);
        add.findViewById(R.id.btn_confirm_add_member_lesson).performClick();
        waitFor(() -> add.getString(R.string.text_not_add_lesson).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertEquals(0, server.store.table("lessons").size());
    }

    @Test
    public void lessonCardCoachAndTimesAreChanged() throws Exception {
        JSONObject member = member("张三", "13800000001");
        JSONObject first = card(member, cardType("次卡", 1, 20000), 10, 0, 30);
        JSONObject second = card(member, cardType("年卡", 2, 99900), 20, 0, 60);
        JSONObject coach = coach("王教练");
        JSONObject other = coach("李教练");
        JSONObject lesson = lesson(member, first, coach, System.currentTimeMillis() / 1000 - DAY);
        MemberDetailActivity detail = openLessons(member).get();
        // Moving the lesson to the second card takes the used lesson off the first card and puts
        // it on the second.
        row(detail, R.id.lv_member_lesson, 0).findViewById(R.id.rl_member_lesson_card_type_area).performClick();
        SelectMemberCardActivity cards = launch(SelectMemberCardActivity.class, shadowOf(detail).getNextStartedActivity());
        pickRow(cards, R.id.lv_member_card, 1);
        confirm(cards);
        waitFor(cards::isFinishing);
        assertEquals(second.getInt("id"), lesson.getInt("member_card_id"));
        assertEquals(0, first.getInt("learnt"));
        assertEquals(1, second.getInt("learnt"));

        detailRow(detail, 0).performClick();
        SelectMemberCoachActivity coaches = launch(SelectMemberCoachActivity.class, shadowOf(detail).getNextStartedActivity());
        pickRow(coaches, R.id.coach_star_coach_list, 0);
        // Confirming row 0 is refused with the please-select-coach toast, and the unchanged
        // request count shows nothing was sent. Row 1, 李教练, is then accepted.
        int sent = server.requests.size();
        confirm(coaches);
        assertEquals(coaches.getString(R.string.text_please_select_coach), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.requests.size());
        pickRow(coaches, R.id.coach_star_coach_list, 1);
        confirm(coaches);
        waitFor(coaches::isFinishing);
        assertEquals(other.getInt("id"), lesson.getInt("cid"));

        // Each time change is sent on its own. The wait is for the stored value to differ from
        // what it was before.
        long start = lesson.getLong("start_time");
        detailRow(detail, 1).performClick();
        pickDate(2024, 3, 1, 8, 0);
        waitFor(() -> lesson.optLong("start_time") != start);
        long end = lesson.getLong("end_time");
        detailRow(detail, 2).performClick();
        pickDate(2030, 3, 1, 9, 0);
        waitFor(() -> lesson.optLong("end_time") != end);
        // `seconds` gives the expected stored value of each picked date and hour.
        assertEquals(seconds(2024, 3, 1, 8), lesson.getLong("start_time"));
        assertEquals(seconds(2030, 3, 1, 9), lesson.getLong("end_time"));
    }

    @Test
    public void deletedLessonIsGivenBack() throws Exception {
        JSONObject member = member("张三", "13800000001");
        JSONObject card = card(member, cardType("次卡", 1, 20000), 10, 0, 30);
        lesson(member, card, coach("王教练"), System.currentTimeMillis() / 1000 - DAY);
        MemberDetailActivity detail = openLessons(member).get();
        // Deleting after confirming removes the stored lesson, returns it to the card so `learnt`
        // is 0 again, and updates the period label to 0.
        row(detail, R.id.lv_member_lesson, 0).findViewById(R.id.btn_member_lesson_delete).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        ListView list = detail.findViewById(R.id.lv_member_lesson);
        waitFor(() -> list.getCount() == 0);
        assertEquals(0, server.store.table("lessons").size());
        assertEquals(0, card.getInt("learnt"));
        assertEquals(count(0), text(detail, R.id.member_period_label));
    }

    @Test
    public void tabsSwitchedBeforeTheAnswersArriveLeaveOneFragment() throws Exception {
        JSONObject member = member("张三", "13800000001");
        card(member, cardType("次卡", 1, 20000), 10, 0, 30);
        MemberDetailActivity detail = openMember(member).get();
        // Lesson, detail, then lesson, clicked back to back without waiting for any answer.
        for (int tab : new int[]{R.id.member_lesson_selector, R.id.member_detail_selector, R.id.member_lesson_selector}) {
            detail.findViewById(tab).performClick();
        }
        // Lets a full second of wall time pass so that the answers to all three switches arrive.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        List<Fragment> fragments = detail.getSupportFragmentManager().getFragments();
        // Only one fragment remains, the lesson one. The member's name is still shown from the
        // detail data.
        assertEquals(1, fragments.size());
        assertTrue(fragments.get(0) instanceof MemberLessonFragment);
        assertEquals("张三", text(detail, R.id.tv_member_detail_name));
    }

    @Test
    public void memberNotCachedShowsNothingOnEitherTab() {
        login();
        // Launched without any member extras, so the screen has no member to show.
        MemberDetailActivity detail = launch(MemberDetailActivity.class);
        detail.findViewById(R.id.member_lesson_selector).performClick();
        // Runs the main looper's pending work, so the tab switch takes effect before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        waitForProgress(detail, R.id.fragment_lesson_progress_area);
        assertEquals(0, ((ListView) detail.findViewById(R.id.lv_member_lesson)).getCount());
    }

    @Test
    public void recycledRowOfACardWithoutTypeSelectsNothing() throws Exception {
        JSONObject member = member("张三", "13800000001");
        JSONObject typed = card(member, cardType("次卡", 1, 20000), 10, 0, 30);
        // This card type is removed after its card is made, so that card has no stored type.
        JSONObject gone = cardType("旧卡", 2, 99900);
        card(member, gone, 10, 0, 60);
        server.store.table("memberCardTypes").remove(gone);
        openMember(member);
        SelectMemberCardActivity cards = launch(SelectMemberCardActivity.class, new Intent(context, SelectMemberCardActivity.class)
                .putExtra("request_start_type", 1).putExtra("send_select_add_lesson_mid", typed.getInt("id"))
                .putExtra("send_select_add_lesson_uid", member.getInt("id")));
        ListView list = cards.findViewById(R.id.lv_member_card);
        waitFor(() -> list.getCount() == 2);
        // Row 0's view is passed back as the recycled view for row 1. The type name must be
        // cleared to "" rather than keep 次卡.
        View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("", text(recycled, R.id.tv_member_card_type_name));
        // Clicking the typeless card's row and confirming still returns the card id passed in
        // `send_select_add_lesson_mid`.
        recycled.performClick();
        confirm(cards);
        assertEquals(typed.getInt("id"), shadowOf(cards).getResultIntent().getIntExtra("result_select_mid", -1));
    }

    /** A confirmed lesson of an hour, taken from the card, as /lessons/add records it. */
    private JSONObject lesson(JSONObject member, JSONObject card, JSONObject coach, long start) throws Exception {
        // Raises `learnt` as recording a lesson through the server does, so the seeded card counts
        // stay consistent with the lessons.
        card.put("learnt", card.getInt("learnt") + 1);
        // One-hour lesson whose record and confirm times equal its start, stored with
        // `confirm_type` 0.
        return server.store.insert("lessons", new JSONObject().put("gid", 1).put("uid", member.getInt("id"))
                .put("cid", coach.getInt("id")).put("member_card_id", card.getInt("id")).put("start_time", start)
                .put("end_time", start + 3600).put("record_time", start).put("confirm_time", start).put("confirm_type", 0));
    }

    /** Opens the member's lesson tab and waits for its lessons. */
    private ActivityController<MemberDetailActivity> openLessons(JSONObject member) throws Exception {
        ActivityController<MemberDetailActivity> controller = openMember(member);
        MemberDetailActivity detail = controller.get();
        detail.findViewById(R.id.member_lesson_selector).performClick();
        // The label exists only once the lesson fragment's view is created. It must also be filled
        // before the counts are read.
        waitFor(() -> detail.findViewById(R.id.member_period_label) != null
                && !text(detail, R.id.member_period_label).isEmpty());
        waitForProgress(detail, R.id.fragment_lesson_progress_area);
        return controller;
    }

    /** A row (coach, start, end) of the first lesson in the list. */
    private static View detailRow(MemberDetailActivity detail, int index) {
        // Index 0 is the coach row, 1 the start time and 2 the end time, all of the first listed
        // lesson.
        return ((ViewGroup) row(detail, R.id.lv_member_lesson, 0).findViewById(R.id.ll_member_lesson_detail_area)).getChildAt(index);
    }

    /**
     * The expected label text for a given number of lessons, built from the same string resource
     * the screen uses.
     */
    private String count(int lessons) {
        return context.getString(R.string.lesson_period_count_text, lessons);
    }
}
