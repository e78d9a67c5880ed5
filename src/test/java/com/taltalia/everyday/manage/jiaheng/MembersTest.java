/*
 * Robolectric tests of the member screens: searching the main list, adding a member through the
 * form, and reading the detail screen. They also cover editing member fields, adding, changing,
 * blocking and unblocking cards, and managing a supplement user. Each test seeds the fake server's
 * store, drives the screens with the MemberScreenTest helpers, and then checks the store records
 * or what the screen shows. After a change made on another screen, tests cycle the detail
 * controller through pause() and resume() and wait for its progress area, so that the screen shows
 * the new data. Tests of refused input check the toast text and also check that no request reached
 * the server.
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class MembersTest extends MemberScreenTest {
    /**
     * The form accepts this ID card number, while the same digits ending in 7 are refused. Several
     * tests rely on that difference.
     */
    private static final String ID_CARD = "110105199005010018";

    @Test
    public void memberListIsSearchedByNameOrPhone() throws Exception {
        member("张三", "13800000001");
        member("李四", "13900000002");
        login();
        MainActivity main = launch(MainActivity.class);
        ListView list = main.findViewById(R.id.main_member_list);
        // Waits until both seeded members have loaded before filtering. Otherwise the filter could
        // run on an empty list.
        waitFor(() -> list.getCount() == 2);
        setText(main, R.id.main_search, "李");
        // "李" matches only 李四 by name. "1380" on the next filter matches 张三 by the start of the
        // phone number.
        assertEquals(1, list.getCount());
        assertEquals("13900000002", text(row(main, R.id.main_member_list, 0), R.id.tv_main_member_phone));
        setText(main, R.id.main_search, "1380");
        assertEquals("张三", text(row(main, R.id.main_member_list, 0), R.id.tv_main_member_name));
        list.performItemClick(null, 0, 0);
        Intent open = waitForStarted(main);
        assertEquals(MemberDetailActivity.class.getName(), open.getComponent().getClassName());
        // The default of -1 makes the check fail if the extra is missing. Only one member exists
        // in the store, so index 0 is 张三.
        assertEquals(server.store.table("members").get(0).getInt("id"), open.getIntExtra("send_member_uid", -1));
    }

    @Test
    public void addedMemberOpensWithItsCard() throws Exception {
        JSONObject coach = coach("王教练");
        cardType("年卡", 2, 99900);
        login();
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.main_add_member).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Drains the duplicate started-activity entry, as choose does.
        shadowOf(main).getNextStartedActivity();
        AddMemberActivity add = launch(AddMemberActivity.class, request.intent);
        fillPerson(add, "13800000001");
        choose(add, R.id.rl_add_member_coach, SelectMemberCoachActivity.class, R.id.coach_star_coach_list, 0);
        assertEquals("王教练", text(add, R.id.tv_add_member_coach));
        add.findViewById(R.id.rl_add_member_sex).performClick();
        // The store check below expects option 1 to record the member as male.
        pickOption(1);
        add.findViewById(R.id.rl_add_member_birthday).performClick();
        pickDate(1990, 5, 1, 0, 0);
        // Buy date is the 1st of this month and the deadline is a year later, so the dates pass
        // and the card gets 10 lessons.
        fillCard(add, 0, 1);
        confirm(add);
        // The form finishes only after a successful save, so the store reads below happen after
        // /members/add has run.
        waitFor(add::isFinishing);

        JSONObject member = server.store.table("members").get(0);
        assertEquals(true, member.getBoolean("ismale"));
        assertEquals(175, member.getInt("height"));
        assertEquals(ID_CARD, member.getString("id_card"));
        assertEquals(coach.getInt("id"), member.getInt("cid"));
        assertEquals(seconds(1990, 5, 1, 0), member.getLong("birthday"));
        // Hands the add screen's result to the main screen, which then opens the new member's
        // detail, as waitForStarted shows.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        MemberDetailActivity detail = launch(MemberDetailActivity.class, waitForStarted(main));
        waitForProgress(detail, R.id.fragment_member_progress_area);
        assertEquals("张三", text(detail, R.id.tv_member_detail_name));
        assertEquals("年卡", text(row(detail, R.id.lv_member_card, 0), R.id.tv_member_card_name));
        assertEquals(10, server.store.table("memberCards").get(0).getInt("total"));
    }

    @Test
    public void addMemberFormRefusesBadPhoneIdCardAndDates() throws Exception {
        cardType("年卡", 2, 99900);
        login();
        AddMemberActivity add = launch(AddMemberActivity.class);
        // Only 10 digits, so the phone check fails first. Each fix below then brings up the next
        // check in turn.
        fillPerson(add, "1380000000");
        confirm(add);
        assertEquals(add.getString(R.string.text_please_right_phone_number), ShadowToast.getTextOfLatestToast());
        setText(add, R.id.et_add_member_phone, "13800000001");
        // A value too large for an int must be refused by the height check, not crash the form.
        setText(add, R.id.et_add_member_height, "9999999999");
        confirm(add);
        assertEquals(add.getString(R.string.text_please_right_height), ShadowToast.getTextOfLatestToast());
        setText(add, R.id.et_add_member_height, "175");
        setText(add, R.id.et_add_member_id_card, "110105199005010017");
        confirm(add);
        assertEquals(add.getString(R.string.text_please_right_id_card), ShadowToast.getTextOfLatestToast());
        // An empty ID card passes, so the form goes on to the card checks.
        setText(add, R.id.et_add_member_id_card, "");
        // Buy date next year and deadline last year, so the date check fails once the lesson count
        // is valid.
        fillCard(add, 1, -1);
        // An overflowing lesson count is reported with the lesson-count message before the dates
        // are checked.
        setText(add, R.id.et_add_member_card_lesson_count, "9999999999");
        confirm(add);
        assertEquals(add.getString(R.string.text_please_input_lesson_count), ShadowToast.getTextOfLatestToast());
        setText(add, R.id.et_add_member_card_lesson_count, "10");
        confirm(add);
        assertEquals(add.getString(R.string.text_start_must_be_end), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // None of the refusals may reach the server.
        assertFalse(server.requests.contains("/members/add"));
    }

    @Test
    public void detailShowsHeaderRowsAndActiveCardsFirst() throws Exception {
        JSONObject member = member("张三", "13800000001");
        // Changes the stored member in place after insertion, so openMember sees these fields.
        member.put("nickname", "小张").put("ismale", true).put("height", 175).put("id_card", ID_CARD);
        JSONObject type = cardType("次卡", 1, 20000);
        JSONObject active = card(member, type, 10, 3, 30);
        // A second card that is canceled. Its 5 lessons must not count.
        card(member, type, 5, 0, 60).put("is_canceled", 1);
        MemberDetailActivity detail = openMember(member).get();
        View root = detail.getWindow().getDecorView();
        assertEquals("13800000001", text(root, R.id.tv_member_detail_phone));
        assertEquals(detail.getString(R.string.text_validate), text(root, R.id.tv_member_detail_is_block));
        ViewGroup top = detail.findViewById(R.id.ll_member_top_detail_area);
        // Remaining lessons come only from the active card: total 10 − learnt 3 = 7.
        assertEquals("7", content(top.getChildAt(0)));
        // End dates are stored in seconds, and formatDate is given milliseconds.
        assertEquals(AppUtils.formatDate(active.getLong("end_time") * 1000), content(top.getChildAt(1)));
        ViewGroup rows = detail.findViewById(R.id.ll_member_content_detail_area);
        // The detail rows are hidden until the top area is tapped.
        detail.findViewById(R.id.rl_member_top_area).performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals("2", content(rows.getChildAt(0)));
        assertEquals("张三", content(rows.getChildAt(1)));
        assertEquals("小张", content(rows.getChildAt(2)));
        assertEquals("13800000001", content(rows.getChildAt(3)));
        assertEquals("男", content(rows.getChildAt(4)));
        assertEquals("175 cm", content(rows.getChildAt(5)));
        // The active card is row 0 with the block label. The canceled card comes after it with the
        // other label.
        assertEquals(detail.getString(R.string.text_block), text(row(detail, R.id.lv_member_card, 0), R.id.btn_member_card_is_block));
        assertEquals(detail.getString(R.string.text_key), text(row(detail, R.id.lv_member_card, 1), R.id.btn_member_card_is_block));
        // Type 1 card, and the supplement button is expected to stay hidden. The supplement test
        // uses a type 3 card instead.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_add_supplement_member).getVisibility());
    }

    @Test
    public void memberFieldsAreModified() throws Exception {
        JSONObject member = member("张三", "13800000001");
        card(member, cardType("次卡", 1, 20000), 10, 0, 30);
        ActivityController<MemberDetailActivity> controller = openMember(member);
        MemberDetailActivity detail = controller.get();
        ViewGroup rows = detail.findViewById(R.id.ll_member_content_detail_area);
        // Row indices in this area: 1 name, 2 nickname, 3 phone, 4 sex, 5 height, 6 birthday, 7 ID
        // card.
        ModifyMemberDetailActivity name = edit(detail, rows.getChildAt(1));
        refused(name, "", R.string.text_please_input_name);
        save(name, "张大三");
        save(edit(detail, rows.getChildAt(2)), "小张");
        ModifyMemberDetailActivity height = edit(detail, rows.getChildAt(5));
        // 250 is out of range even though it is a plain number, and the next value overflows an
        // int. Both must be refused without sending a request.
        refused(height, "250", R.string.text_please_right_height);
        refused(height, "9999999999", R.string.text_please_right_height);
        save(height, "180");
        ModifyMemberDetailActivity idCard = edit(detail, rows.getChildAt(7));
        refused(idCard, "110105199005010017", R.string.text_please_right_id_card);
        save(idCard, ID_CARD);
        rows.getChildAt(4).performClick();
        pickOption(1);
        // Sex and birthday are saved straight from the pickers, with no edit screen. The test
        // waits until the stored record changes.
        waitFor(() -> member.optBoolean("ismale"));
        rows.getChildAt(6).performClick();
        pickDate(1991, 2, 3, 0, 0);
        waitFor(() -> member.optLong("birthday") != 0);
        ModifyMemberDetailActivity phone = edit(detail, rows.getChildAt(3));
        refused(phone, "1370000000", R.string.text_please_right_phone_number);
        save(phone, "13700000003");
        // Reload so the header shows the new name taken from the server.
        controller.pause().resume();
        waitForProgress(detail, R.id.fragment_member_progress_area);
        assertEquals("张大三", text(detail.findViewById(R.id.rl_member_top_area), R.id.tv_member_detail_name));
        // The store record is the same object the test inserted, so these checks read the server's
        // saved values.
        assertEquals("张大三", member.getString("name"));
        assertEquals("小张", member.getString("nickname"));
        assertEquals(180, member.getInt("height"));
        assertEquals(ID_CARD, member.getString("id_card"));
        assertEquals("13700000003", member.getString("phone"));
        assertEquals(seconds(1991, 2, 3, 0), member.getLong("birthday"));
    }

    @Test
    public void cardIsAddedAndRemainingLessonsFollow() throws Exception {
        JSONObject member = member("张三", "13800000001");
        JSONObject type = cardType("次卡", 1, 20000);
        card(member, type, 10, 0, 30);
        ActivityController<MemberDetailActivity> controller = openMember(member);
        MemberDetailActivity detail = controller.get();
        detail.findViewById(R.id.btn_add_member_card).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        // The detail screen passes the member's phone to the add-card screen.
        assertEquals("13800000001", started.getStringExtra("send_add_member_card_phone"));
        AddMemberCardActivity add = launch(AddMemberCardActivity.class, started);
        choose(add, R.id.rl_add_member_card_type_area, SelectMemberCardTypeActivity.class, R.id.lv_member_card_type, 0);
        setText(add, R.id.et_add_member_card_lesson_count, "20");
        ViewGroup dates = add.findViewById(R.id.ll_add_member_card_detail_area);
        Calendar today = Calendar.getInstance();
        dates.getChildAt(0).performClick();
        // Buy date is the 1st of this month and the end date a year later, so the start comes
        // before the end.
        pickDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, 1, 0, 0);
        dates.getChildAt(1).performClick();
        pickDate(today.get(Calendar.YEAR) + 1, today.get(Calendar.MONTH) + 1, 1, 0, 0);
        add.findViewById(R.id.btn_confirm_add_member_card).performClick();
        waitFor(add::isFinishing);
        assertEquals(2, server.store.table("memberCards").size());
        controller.pause().resume();
        waitForProgress(detail, R.id.fragment_member_progress_area);
        ViewGroup top = detail.findViewById(R.id.ll_member_top_detail_area);
        // Remaining lessons add up over active cards: 10 from the old card + 20 from the new one =
        // 30.
        assertEquals("30", content(top.getChildAt(0)));
    }

    @Test
    public void cardIsChangedBlockedAndUnblocked() throws Exception {
        JSONObject member = member("张三", "13800000001");
        JSONObject card = card(member, cardType("次卡", 1, 20000), 10, 0, 30);
        JSONObject other = cardType("年卡", 2, 99900);
        ActivityController<MemberDetailActivity> controller = openMember(member);
        MemberDetailActivity detail = controller.get();
        row(detail, R.id.lv_member_card, 0).findViewById(R.id.rl_member_card_type_area).performClick();
        // The type screen is started without a result request. It saves the change itself before
        // it finishes.
        SelectMemberCardTypeActivity types = launch(SelectMemberCardTypeActivity.class, shadowOf(detail).getNextStartedActivity());
        pickRow(types, R.id.lv_member_card_type, 0);
        confirm(types);
        waitFor(types::isFinishing);
        // The assertion expects row 0 of the type list to be the 年卡 type.
        assertEquals(other.getInt("id"), card.getInt("member_card_type_id"));
        // Card detail rows: 1 lesson total, 2 start date, 3 end date.
        save(edit(detail, cardRow(detail, 1)), "12");
        assertEquals(12, card.getInt("total"));
        // Keeps the old end time so the wait below can see when it changes.
        long end = card.getLong("end_time");
        cardRow(detail, 2).performClick();
        pickDate(2030, 1, 1, 0, 0);
        // A start date in 2030 comes after the card's end (about 30 days away), so it is refused
        // with a toast.
        assertEquals(detail.getString(R.string.text_start_must_be_end), ShadowToast.getTextOfLatestToast());
        cardRow(detail, 3).performClick();
        pickDate(2030, 1, 1, 0, 0);
        // The same date is accepted as the end date. The check below makes sure the stored value
        // is midnight on 1 January 2030.
        waitFor(() -> card.optLong("end_time") != end);
        assertEquals(seconds(2030, 1, 1, 0), card.getLong("end_time"));
        row(detail, R.id.lv_member_card, 0).findViewById(R.id.btn_member_card_is_block).performClick();
        waitFor(() -> card.optInt("is_canceled") == 1);
        waitForProgress(detail, R.id.fragment_member_progress_area);
        ViewGroup top = detail.findViewById(R.id.ll_member_top_detail_area);
        // A blocked card is canceled and no longer counts, so 0 lessons remain.
        assertEquals("0", content(top.getChildAt(0)));
        row(detail, R.id.lv_member_card, 0).findViewById(R.id.btn_member_card_is_block).performClick();
        waitFor(() -> card.optInt("is_canceled") == 0);
        waitForProgress(detail, R.id.fragment_member_progress_area);
        // Unblocking brings back the total set earlier: 12 − 0 learnt = 12.
        assertEquals("12", content(top.getChildAt(0)));
    }

    @Test
    public void supplementUserIsAddedModifiedAndDeleted() throws Exception {
        JSONObject member = member("张三", "13800000001");
        // A type 3 card, as the supplement button needs in these tests.
        card(member, cardType("情侣卡", 3, 30000), 10, 0, 30);
        ActivityController<MemberDetailActivity> controller = openMember(member);
        MemberDetailActivity detail = controller.get();
        detail.findViewById(R.id.btn_add_supplement_member).performClick();
        AddMemberActivity add = launch(AddMemberActivity.class, shadowOf(detail).getNextStartedActivity());
        // In supplement mode the add form hides its card section, so only a name and phone are
        // given.
        assertEquals(View.GONE, add.findViewById(R.id.add_member_member_card_area).getVisibility());
        setText(add, R.id.et_add_member_name, "李四");
        setText(add, R.id.et_add_member_phone, "13900000002");
        confirm(add);
        waitFor(add::isFinishing);
        controller.pause().resume();
        waitForProgress(detail, R.id.fragment_member_progress_area);
        assertEquals("李四", text(detail, R.id.tv_member_supplement_detail_name));
        detail.findViewById(R.id.supplement_info_top_area).performClick();
        // Supplement rows: 0 name, 1 nickname, 2 phone. They become clickable after the top area
        // is tapped.
        ViewGroup rows = detail.findViewById(R.id.ll_member_supplement_content_detail_area);
        ModifyMemberDetailActivity name = edit(detail, rows.getChildAt(0));
        assertTrue(name.getIntent().getBooleanExtra("is_modify_supplement_user", false));
        save(name, "李小四");
        save(edit(detail, rows.getChildAt(1)), "小李");
        save(edit(detail, rows.getChildAt(2)), "13900000003");
        // The supplement user is a separate member record, found through the main member's
        // supplement_uid.
        JSONObject user = server.store.find("members", member.getInt("supplement_uid"));
        assertEquals("李小四", user.getString("name"));
        assertEquals("小李", user.getString("nickname"));
        assertEquals("13900000003", user.getString("phone"));
        // Edits to the supplement user must leave the main member unchanged.
        assertEquals("张三", member.getString("name"));
        assertEquals("13800000001", member.getString("phone"));
        controller.pause().resume();
        waitForProgress(detail, R.id.fragment_member_progress_area);
        assertEquals("李小四", text(detail, R.id.tv_member_supplement_detail_name));
        assertEquals("13900000003", text(detail, R.id.tv_member_supplement_detail_phone));
        detail.findViewById(R.id.btn_member_supplement_delete).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        waitFor(() -> !member.has("supplement_uid"));
        waitForProgress(detail, R.id.fragment_member_progress_area);
        assertEquals(View.GONE, detail.findViewById(R.id.supplement_info_top_area).getVisibility());
    }

    /**
     * Valid person fields. Only the phone varies, so form tests can pass a bad one.
     */
    private static void fillPerson(AddMemberActivity add, String phone) {
        setText(add, R.id.et_add_member_name, "张三");
        setText(add, R.id.et_add_member_phone, phone);
        setText(add, R.id.et_add_member_height, "175");
        setText(add, R.id.et_add_member_id_card, ID_CARD);
    }

    /** Card type, ten lessons, and a buy date and deadline this many years from now. */
    private static void fillCard(AddMemberActivity add, int buyYears, int deadlineYears) {
        // Picks the first card type. In these tests the store holds only one type when this runs.
        choose(add, R.id.rl_add_member_card_type, SelectMemberCardTypeActivity.class, R.id.lv_member_card_type, 0);
        setText(add, R.id.et_add_member_card_lesson_count, "10");
        Calendar today = Calendar.getInstance();
        add.findViewById(R.id.rl_add_member_card_buy_time).performClick();
        pickDate(today.get(Calendar.YEAR) + buyYears, today.get(Calendar.MONTH) + 1, 1, 0, 0);
        add.findViewById(R.id.rl_add_member_card_deadline_time).performClick();
        pickDate(today.get(Calendar.YEAR) + deadlineYears, today.get(Calendar.MONTH) + 1, 1, 0, 0);
    }

    private static View cardRow(MemberDetailActivity detail, int index) {
        // Detail rows of the first card in the card list, counted by index.
        return ((ViewGroup) row(detail, R.id.lv_member_card, 0).findViewById(R.id.ll_member_card_detail_area)).getChildAt(index);
    }

    /** Taps a detail row and starts the edit screen it asks for. */
    private static ModifyMemberDetailActivity edit(Activity detail, View row) {
        row.performClick();
        // The tapped row must start an activity, which is then launched with that intent.
        return launch(ModifyMemberDetailActivity.class, shadowOf(detail).getNextStartedActivity());
    }

    private static void save(ModifyMemberDetailActivity modify, String value) {
        setText(modify, R.id.et_member_card_detail, value);
        confirm(modify);
        // Waiting for the screen to finish makes sure the save call has completed before the test
        // checks the store.
        waitFor(modify::isFinishing);
    }

    private void refused(ModifyMemberDetailActivity modify, String value, int message) {
        // Counts the requests before and after, so a refused value is shown to send nothing. The
        // edit screen also stays open for the next try.
        int sent = server.requests.size();
        setText(modify, R.id.et_member_card_detail, value);
        confirm(modify);
        assertEquals(modify.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.requests.size());
    }
}
