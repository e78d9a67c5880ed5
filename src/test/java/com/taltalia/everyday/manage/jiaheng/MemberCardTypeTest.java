/*
 * Drives the member card type list, the detail screen used both to add and to edit a card type,
 * and the single-field modify screen, all against the test server. Card types are seeded with
 * prices in cents, and list rows are read by asking the adapter for a fresh row view. Screens are
 * started for a result and then entered through `follow`, which checks the target class and
 * request code and passes the intent through a `Parcel`. Results come back through `giveBack`. It
 * must run after the finished screen has set its result, and before the starting screen is checked
 * for the change.
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.CardType;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.gymActivities.MemberCardTypeDetailActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.ModifyMemberCardTypeDetailActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.SetMemberCardTypeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Member card types: the list, adding one, and changing one. */
public class MemberCardTypeTest extends ScreenTest {

    /**
     * `cents` is stored as given, and the screens show it divided by 100: 1999 is shown as ¥19.99.
     * The returned object is the one the tests read later to see the server's updates.
     */
    private JSONObject cardType(String name, int type, int cents) throws Exception {
        return server.store.insert("memberCardTypes",
                new JSONObject().put("gid", 1).put("name", name).put("type", type).put("price", cents));
    }

    /** Logs in and opens the card type list as GymActivity does, once it shows the fetched count. */
    private SetMemberCardTypeActivity openList(int count) {
        login();
        SetMemberCardTypeActivity list = launch(SetMemberCardTypeActivity.class);
        // Waits only on the adapter count. Asking for 0 would pass before the fetch answers.
        waitFor(() -> listView(list).getAdapter().getCount() == count);
        return list;
    }

    private static ListView listView(Activity list) {
        return (ListView) list.findViewById(R.id.lv_member_card_type);
    }

    /** The name, price caption and price of a row of the list. */
    private static String row(Activity list, int position) {
        ListView listView = listView(list);
        View row = listView.getAdapter().getView(position, null, listView);
        // Joins the three texts with single spaces. For example, a type-1 card of 1999 cents reads
        // "次卡 单次价格 ¥19.99".
        return text(row, R.id.tv_member_card_type_name) + " " + text(row, R.id.card_price_label) + " "
                + text(row, R.id.tv_member_card_type_price);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Starts the activity for result that the given one has asked for, and returns it. The intent
     * goes through a Parcel as between processes, so its extras arrive as copies.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type, int requestCode) {
        // Takes the most recent start-for-result. The assertions fail fast if the screen started a
        // different activity or used another request code.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        Parcel parcel = Parcel.obtain();
        started.intent.writeToParcel(parcel, 0);
        // Rewinds the parcel after writing. Reading from the end position would produce an intent
        // without the written contents.
        parcel.setDataPosition(0);
        return launch(type, Intent.CREATOR.createFromParcel(parcel));
    }

    /** Hands the finished activity's result back to the one that started it. */
    private static void giveBack(Activity from, Activity finished) {
        // Identifies the request by the finished screen's intent and passes along its result code
        // and result intent. This is what the starting screen's result handling receives.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Opens the modify screen from the detail screen's row, saves the value and hands the result back. */
    private void modify(MemberCardTypeDetailActivity detail, int rowId, int requestCode, String value) {
        // `rowId` picks the field to change. The name row is expected to use request code 101 and
        // the price row 102.
        detail.findViewById(rowId).performClick();
        ModifyMemberCardTypeDetailActivity modify = follow(detail, ModifyMemberCardTypeDetailActivity.class, requestCode);
        ((EditText) modify.findViewById(R.id.et_member_card_detail)).setText(value);
        modify.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        // Waits for the save to finish the modify screen, so its result is set before it is handed
        // back.
        waitFor(modify::isFinishing);
        giveBack(detail, modify);
    }

    @Test
    public void listShowsCardTypesWithKindAndPrice() throws Exception {
        cardType("次卡", 1, 1999);
        cardType("双人年卡", 4, 500000);
        SetMemberCardTypeActivity list = openList(2);
        // The later-inserted type is listed first. Type 4 is captioned 双人总价, and 500000 cents is
        // shown as ¥5000.00.
        assertEquals("双人年卡 双人总价 ¥5000.00", row(list, 0));
        assertEquals("次卡 单次价格 ¥19.99", row(list, 1));
        // With rows present, the empty-list background image is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.iv_member_card_type_background).getVisibility());
    }

    @Test
    public void addedCardTypeAppearsInList() throws Exception {
        cardType("次卡", 1, 1000);
        SetMemberCardTypeActivity list = openList(1);

        list.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        // Adding opens the detail screen for a result with request code 102.
        MemberCardTypeDetailActivity detail = follow(list, MemberCardTypeDetailActivity.class, 102);
        ((EditText) detail.findViewById(R.id.et_member_card_type_detail_name)).setText("季卡");
        ((EditText) detail.findViewById(R.id.et_member_card_type_detail_price)).setText("19.99");
        detail.findViewById(R.id.rl_member_card_type_select).performClick();
        // Option 1 is stored as type 2 with the caption 总价. The options map to type index + 1, so
        // option 3 in a later test saves type 4.
        pickOption(1);
        assertEquals("总价", text(detail.getWindow().getDecorView(), R.id.member_card_price_label));
        // Confirming opens a dialog, and the add request is sent only after that dialog is
        // confirmed.
        detail.findViewById(R.id.btn_member_card_type_confirm).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        waitFor(detail::isFinishing);

        // Index 1 because the seeded type is row 0. The typed "19.99" is saved as 1999 cents.
        JSONObject added = server.store.table("memberCardTypes").get(1);
        assertEquals("季卡", added.getString("name"));
        assertEquals(2, added.getInt("type"));
        assertEquals(1999, added.getInt("price"));
        giveBack(list, detail);
        // Handing the result back is enough to refresh the list to two rows, with the new type
        // first.
        assertEquals(2, listView(list).getAdapter().getCount());
        assertEquals("季卡 总价 ¥19.99", row(list, 0));
    }

    @Test
    public void emptyNameOrPriceIsRefusedWithoutRequest() {
        login();
        MemberCardTypeDetailActivity detail = launch(MemberCardTypeDetailActivity.class);
        ((EditText) detail.findViewById(R.id.et_member_card_type_detail_price)).setText("10");
        // The name is checked before the price, so with a price but no name the name prompt is
        // shown.
        detail.findViewById(R.id.btn_member_card_type_confirm).performClick();
        assertEquals(detail.getString(R.string.text_please_input_member_card_type_name), ShadowToast.getTextOfLatestToast());

        ((EditText) detail.findViewById(R.id.et_member_card_type_detail_name)).setText("季卡");
        // An empty price and a lone "." are both refused with the price prompt. Neither reaches a
        // dialog, finishes the screen, or sends a request.
        for (String price : new String[]{"", "."}) {
            // Cleared each round so the assertion sees this round's toast and not the previous
            // one.
            ShadowToast.reset();
            ((EditText) detail.findViewById(R.id.et_member_card_type_detail_price)).setText(price);
            detail.findViewById(R.id.btn_member_card_type_confirm).performClick();
            assertEquals(detail.getString(R.string.text_please_input_member_card_type_price), ShadowToast.getTextOfLatestToast());
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(detail.isFinishing());
        assertFalse(server.requests.contains("/memberCardTypes/add"));
    }

    /** Each change sends the whole card type, so a later change must carry the earlier ones. */
    @Test
    public void changedNamePriceAndKindShowInList() throws Exception {
        JSONObject stored = cardType("次卡", 1, 1000);
        SetMemberCardTypeActivity list = openList(1);
        ListView listView = listView(list);
        listView.getAdapter().getView(0, null, listView).performClick();
        MemberCardTypeDetailActivity detail = follow(list, MemberCardTypeDetailActivity.class, 101);

        // Name and price are saved in separate modify screens. The detail screen then shows the
        // returned values, with the price formatted with ¥.
        modify(detail, R.id.rl_member_card_type_name, 101, "月卡");
        assertEquals("月卡", text(detail.getWindow().getDecorView(), R.id.et_member_card_type_detail_name));
        modify(detail, R.id.rl_member_card_type_price, 102, "19.99");
        assertEquals("¥19.99", text(detail.getWindow().getDecorView(), R.id.et_member_card_type_detail_price));
        // Choosing the kind saves straight from the detail screen. The progress area hides once
        // that request is answered.
        detail.findViewById(R.id.rl_member_card_type_select).performClick();
        pickOption(3);
        waitFor(() -> detail.findViewById(R.id.common_progress_area).getVisibility() == View.GONE);

        // The stored row holds all three changes. The kind change, sent last, carried the earlier
        // name and price with it.
        assertEquals("月卡", stored.getString("name"));
        assertEquals(1999, stored.getInt("price"));
        assertEquals(4, stored.getInt("type"));
        giveBack(list, detail);
        // Type 4 is captioned 双人总价 in the list, as in the first test.
        assertEquals("月卡 双人总价 ¥19.99", row(list, 0));
    }

    @Test
    public void refusedChangeShowsErrorAndStays() throws Exception {
        login();
        // Extra `modify_detail_name` 1 edits the name and 2 edits the price. The card type's id
        // 999 is not in the store.
        Intent intent = new Intent(context, ModifyMemberCardTypeDetailActivity.class)
                .putExtra("modify_detail_name", 1)
                .putExtra("send_modify_member_card_type_data", new CardType(999, 1, "次卡", 1, 10));
        ModifyMemberCardTypeDetailActivity modify = launch(ModifyMemberCardTypeDetailActivity.class, intent);
        EditText value = (EditText) modify.findViewById(R.id.et_member_card_detail);
        assertEquals("次卡", value.getText().toString());

        // An emptied name is refused locally, before any `/memberCardTypes/modify` request.
        value.setText("");
        modify.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        assertEquals(modify.getString(R.string.text_please_input_member_card_type_name), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.contains("/memberCardTypes/modify"));

        // No card type 999 on the server: it answers 400.
        value.setText("月卡");
        modify.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        // The expected text comes from `ResponseStatus` for the 400 code rather than being written
        // out.
        String message = ResponseStatus.fromCode(ResponseStatus.DayDataCode.DAY_DATA_FORMAT_INCORRECT).getMessage();
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // After the server's refusal the screen stays open and nothing is added to the store.
        assertFalse(modify.isFinishing());
        assertTrue(server.store.table("memberCardTypes").isEmpty());

        // Copies the intent with all its extras and switches the edited field to the price. A lone
        // "." is refused as a price there as well.
        ModifyMemberCardTypeDetailActivity price = launch(ModifyMemberCardTypeDetailActivity.class, new Intent(intent).putExtra("modify_detail_name", 2));
        ((EditText) price.findViewById(R.id.et_member_card_detail)).setText(".");
        price.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        assertEquals(price.getString(R.string.text_please_input_member_card_type_price), ShadowToast.getTextOfLatestToast());
        assertFalse(price.isFinishing());
    }
}
