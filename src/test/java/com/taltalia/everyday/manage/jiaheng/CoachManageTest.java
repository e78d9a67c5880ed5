/*
 * Robolectric tests for the coach-management screens, run against the stub server. Each test seeds
 * the store's coaches, memberCards and lessons tables directly. It then opens the coach list
 * through the main screen and follows the first row's areas into the lesson detail, booking and
 * student screens. Each screen is launched from the intent the previous activity recorded, so
 * every step also checks the navigation. Loading is awaited by polling the shared progress area,
 * and rows are read by binding adapter views directly. Times are epoch seconds in the local zone,
 * like Store.now().
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.CoachRepository;
import com.taltalia.everyday.manage.jiaheng.coachManage.CoachBookActivity;
import com.taltalia.everyday.manage.jiaheng.coachManage.CoachLessonActivity;
import com.taltalia.everyday.manage.jiaheng.coachManage.CoachLessonDetailActivity;
import com.taltalia.everyday.manage.jiaheng.coachManage.CoachStudentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import stubserver.Store;

/** Coach management: every coach's lessons by period, one coach's lessons, bookings and students. */
public class CoachManageTest extends ScreenTest {

    /** A coach record as the stub's /coaches/add makes it. */
    private JSONObject coach(int gid, String name) throws Exception {
        // Only the returned id and gid are used later. Gid 1 puts the coach in the gym the screens
        // show; gid 2 coaches check that another gym's coaches are excluded or refused.
        return server.store.insert("coaches", new JSONObject().put("gid", gid).put("name", name)
                .put("phone", "13900000000").put("title", "私教").put("info", "").put("img", "").put("head", "")
                .put("is_blocked", false).put("is_star", false));
    }

    /** A member with one card of a new card type, as /memberCardTypes/add and /members/add store them. */
    private JSONObject card(String name, String phone, String typeName, int price) throws Exception {
        // Each call creates its own card type, so two members never share one. The detail screen
        // shows the price divided by 100, so 30000 appears as ￥300.00.
        JSONObject type = server.store.insert("memberCardTypes", new JSONObject().put("gid", 1).put("type", 1)
                .put("name", typeName).put("price", price));
        JSONObject member = server.store.insert("members", new JSONObject().put("gid", 1).put("phone", phone)
                .put("name", name).put("nickname", "").put("img", "").put("id_card", ""));
        // The card runs from 400 days before now to 400 days after, allows 100 lessons and starts
        // with none learnt.
        return server.store.insert("memberCards", new JSONObject().put("gid", 1).put("uid", member.getInt("id"))
                .put("member_card_type_id", type.getInt("id")).put("start_time", Store.now() - 400 * 86400L)
                .put("end_time", Store.now() + 400 * 86400L).put("total", 100).put("learnt", 0).put("is_canceled", 0));
    }

    /** An hour's lesson as /lessons/add records it, confirmed by the member or not. */
    private void lesson(JSONObject coach, JSONObject card, long start, boolean confirmed) throws Exception {
        // Counts the lesson on the card object passed in, so its learnt field matches the number
        // of lesson() calls made for that card.
        card.put("learnt", card.getInt("learnt") + 1);
        // A confirm_time of 0 marks an unconfirmed lesson. The detail screen is expected to end
        // such a row's time with the not-yet-confirmed suffix.
        server.store.insert("lessons", new JSONObject().put("gid", 1).put("uid", card.getInt("uid"))
                .put("cid", coach.getInt("id")).put("member_card_id", card.getInt("id")).put("start_time", start)
                .put("end_time", start + 3600).put("record_time", Store.now())
                .put("confirm_time", confirmed ? Store.now() : 0).put("confirm_type", 0));
    }

    /** Local time in seconds. */
    private static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current minutes, seconds and milliseconds so the result falls exactly
        // on the hour. The month is converted from 1-based to Calendar's 0-based value. For
        // example, at(2023, 3, 15, 19) is 19:00 on 15 March 2023 in the default zone.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /** Logs in and opens coach management from the main screen; waits for its list. */
    private CoachLessonActivity openCoachManage() {
        login();
        MainActivity main = launch(MainActivity.class);
        // The main screen fills the coach cache that the coach screens read their coach from.
        long coaches = server.store.table("coaches").stream().filter(coach -> coach.optInt("gid") == 1).count();
        // Only gid 1 rows are counted, so the wait completes only when the cache holds exactly
        // this gym's coaches.
        waitFor(() -> CoachRepository.getInstance().getCoaches(context).size() == coaches);
        main.findViewById(R.id.main_coach_manage).performClick();
        // Robolectric only records startActivity calls, so the recorded intent is launched by
        // hand.
        CoachLessonActivity activity = launch(CoachLessonActivity.class, shadowOf(main).getNextStartedActivity());
        waitLoaded(activity);
        return activity;
    }

    /** Waits until the activity's request has been answered (its progress area is hidden again). */
    private static void waitLoaded(Activity activity) {
        View progress = activity.findViewById(R.id.common_progress_area);
        // The view is looked up once; the lambda then polls its visibility until the request's
        // answer hides it.
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    /** Clicks an area of the coach list's row and starts the screen it asks for. */
    private static <T extends Activity> T openFromRow(CoachLessonActivity activity, int area, Class<T> type) {
        ListView list = activity.findViewById(R.id.lv_works);
        // Only row 0 is clicked, so callers rely on the coach they seeded first being the first
        // row.
        row(list, 0).findViewById(area).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The target is checked before launching, so a wrong destination fails with a clear
        // class-name mismatch.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = launch(type, intent);
        waitLoaded(screen);
        return screen;
    }

    private static View row(ListView list, int position) {
        // Binding with a null convertView builds a fresh row on each call, so it reflects the
        // adapter's current data rather than a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void coachListCountsLessonsAndStudentsByPeriod() throws Exception {
        JSONObject zhang = coach(1, "张教练");
        coach(1, "王教练");
        coach(2, "别馆教练");
        JSONObject li = card("李四", "13800000001", "私教次卡", 30000);
        JSONObject zhao = card("赵六", "13800000003", "私教次卡", 30000);
        lesson(zhang, li, Store.now() - 60, false);
        lesson(zhang, zhao, at(2023, 3, 15, 19), true);
        lesson(zhang, li, at(2023, 3, 16, 9), true);
        CoachLessonActivity activity = openCoachManage();
        ListView list = activity.findViewById(R.id.lv_works);
        // Two rows, not three: the gid 2 coach is left out of this gym's list.
        assertEquals(2, list.getAdapter().getCount());
        // With no period picked, the range runs from the gym's opening up to today.
        assertEquals("开馆至今", text(activity.getWindow().getDecorView(), R.id.lesson_period_start));
        assertEquals("今天", text(activity.getWindow().getDecorView(), R.id.lesson_period_end));
        View row = row(list, 0);
        assertEquals("张教练", text(row, R.id.tv_works_coach_name));
        // All three of the first coach's lessons fall in the default period, including the
        // unconfirmed one that began a minute ago.
        assertEquals("3", text(row, R.id.tv_works_lesson_count));
        // The student total counts distinct members: two, although the first member had two
        // lessons.
        assertEquals("学员总数：2", text(row, R.id.tv_works_coach_student_count));
        // The lesson began 60 seconds ago and lasts an hour, so its member is shown as training.
        // The second coach has no lessons and shows none.
        assertEquals("正在训练：李四", text(row, R.id.coach_lesson_current_training));
        assertEquals("正在训练：无", text(row(list, 1), R.id.coach_lesson_current_training));

        activity.findViewById(R.id.btn_this_week).performClick();
        waitLoaded(activity);
        // This week takes in only the lesson that began a minute ago; the 2023 lessons fall
        // outside it.
        assertEquals("1", text(row(list, 0), R.id.tv_works_lesson_count));

        // Picked days: the end takes in the whole of its day (the lesson at 19:00), not the next one.
        activity.findViewById(R.id.lesson_period_start).performClick();
        pickDate(2023, 3, 15, 0, 0);
        waitLoaded(activity);
        activity.findViewById(R.id.lesson_period_end).performClick();
        pickDate(2023, 3, 15, 0, 0);
        waitLoaded(activity);
        assertEquals("2023-03-15", text(activity.getWindow().getDecorView(), R.id.lesson_period_end));
        // With both ends on 15 March 2023, only the 19:00 lesson counts and the student total
        // drops to one. The 16 March lesson at 09:00 would be counted if the end reached into the
        // next day.
        assertEquals("1", text(row(list, 0), R.id.tv_works_lesson_count));
        assertEquals("学员总数：1", text(row(list, 0), R.id.tv_works_coach_student_count));
    }

    @Test
    public void lessonDetailShowsEveryPageWithCardTypeAndPrice() throws Exception {
        JSONObject zhang = coach(1, "张教练");
        JSONObject li = card("李四", "13800000001", "私教次卡", 30000);
        JSONObject zhao = card("赵六", "13800000003", "团课卡", 5000);
        for (int i = 0; i < 60; i++)
            lesson(zhang, zhao, at(2023, 1, 1 + i, 10), i == 59);
        // This lesson brings the coach to 61, one more than a 60-lesson page, so the screen must
        // fetch a second page before showing the total.
        lesson(zhang, li, Store.now() - 60, false);
        CoachLessonDetailActivity detail = openFromRow(openCoachManage(), R.id.learnt_area, CoachLessonDetailActivity.class);
        TextView count = detail.findViewById(R.id.lesson_period_label);
        // The label is polled because it reaches 61 only after both pages have arrived.
        waitFor(() -> count.getText().toString().equals("该时段共 61 节课"));
        assertEquals("张教练", text(detail.getWindow().getDecorView(), R.id.coach_lesson_detail_coach_name));
        ListView list = detail.findViewById(R.id.coach_lesson_detail_list);
        // Rows run newest first: the current lesson, then the 1 March 2023 one.
        View now = row(list, 0);
        // The second line is the card type name and its price divided by 100: 30000 becomes
        // ￥300.00 and 5000 becomes ￥50.00.
        assertEquals("李四 13800000001\n私教次卡 ￥300.00", text(now, R.id.book_student));
        assertTrue(text(now, R.id.book_date_time).startsWith("今天 "));
        assertTrue(text(now, R.id.book_date_time).endsWith("（尚未确认）"));
        assertEquals("赵六 13800000003\n团课卡 ￥50.00", text(row(list, 1), R.id.book_student));
        assertEquals("2023-03-01 10:00-11:00", text(row(list, 1), R.id.book_date_time));

        // A preset only filters what was fetched: two pages (60 and 1), no new request.
        detail.findViewById(R.id.btn_this_week).performClick();
        assertEquals("该时段共 1 节课", count.getText().toString());
        // Requests are counted over the whole test: one per page, and none added by the preset
        // click.
        assertEquals(2, server.requests.stream().filter("/works/coachLessonList"::equals).count());
    }

    @Test
    public void bookingsAreTheComingLessonsByStartTime() throws Exception {
        JSONObject zhang = coach(1, "张教练");
        JSONObject li = card("李四", "13800000001", "私教次卡", 30000);
        JSONObject zhao = card("赵六", "13800000003", "私教次卡", 30000);
        long later = Store.now() + 2 * 86400;
        long sooner = Store.now() + 86400;
        // Seeded later-first, so the expected order proves sorting by start time rather than by
        // insertion.
        lesson(zhang, zhao, later, false);
        lesson(zhang, li, sooner, false);
        // This past, confirmed lesson must not be listed, which leaves two bookings.
        lesson(zhang, li, Store.now() - 86400, true);
        CoachBookActivity book = openFromRow(openCoachManage(), R.id.book_detail_area, CoachBookActivity.class);
        assertEquals("张教练", text(book.getWindow().getDecorView(), R.id.coach_book_head_coach_name));
        ListView list = book.findViewById(R.id.coach_book_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("李四 13800000001", text(row(list, 0), R.id.book_student));
        assertEquals("赵六 13800000003", text(row(list, 1), R.id.book_student));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The expected text is built with the default locale and zone: date and start time, then
        // the end time an hour later.
        assertEquals(day.format(new Date(sooner * 1000)) + "-" + time.format(new Date((sooner + 3600) * 1000)),
                text(row(list, 0), R.id.book_date_time));
    }

    @Test
    public void studentsAreTheMembersTaughtByTheCoach() throws Exception {
        JSONObject zhang = coach(1, "张教练");
        JSONObject wang = coach(1, "王教练");
        JSONObject li = card("李四", "13800000001", "私教次卡", 30000);
        JSONObject zhao = card("赵六", "13800000003", "私教次卡", 30000);
        JSONObject qian = card("钱七", "13800000004", "私教次卡", 30000);
        lesson(zhang, li, at(2023, 3, 15, 9), true);
        lesson(zhang, zhao, at(2023, 3, 15, 10), true);
        lesson(zhang, li, at(2023, 3, 16, 9), true);
        // The other coach's member must not appear, so the list has two entries rather than three.
        lesson(wang, qian, at(2023, 3, 16, 9), true);
        CoachStudentActivity students = openFromRow(openCoachManage(), R.id.coach_student_area, CoachStudentActivity.class);
        ListView list = students.findViewById(R.id.coach_student_list);
        assertEquals(2, list.getAdapter().getCount());
        // One row per member even though the first member had two lessons. The second-seeded
        // member is expected first.
        assertEquals("赵六", text(row(list, 0), R.id.coach_item_name));
        assertEquals("13800000003", text(row(list, 0), R.id.coach_item_phone));
        assertEquals("李四", text(row(list, 1), R.id.coach_item_name));
    }

    @Test
    public void noCoachShowsTheEmptyImageAndAnotherGymsCoachIsRefused() throws Exception {
        CoachLessonActivity activity = openCoachManage();
        // With no gid 1 coach, the list shows its empty-state image.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_not_loading).getVisibility());

        JSONObject other = coach(2, "别馆教练");
        // Launched directly with another gym's coach id. The screen is expected to toast a
        // permission message and never set an adapter.
        CoachStudentActivity students = launch(CoachStudentActivity.class,
                new Intent(context, CoachStudentActivity.class).putExtra("viewing_coach_id", other.getInt("id")));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("没有权限获得教练列表", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) students.findViewById(R.id.coach_student_list)).getAdapter());

        // Opened without extras, the detail screen still answers the preset with a zero count.
        CoachLessonDetailActivity detail = launch(CoachLessonDetailActivity.class);
        detail.findViewById(R.id.btn_this_week).performClick();
        assertEquals("该时段共 0 节课", text(detail.getWindow().getDecorView(), R.id.lesson_period_label));
    }
}
