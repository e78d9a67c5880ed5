/*
 * Exercises the gym's room screens against the test server: rooms are seeded straight into
 * `server.store`, activities are launched and then followed through the intents that Robolectric
 * records, and each test checks both the visible views and the stored rows. `openRooms` refreshes
 * the shared `rooms` field. Any later read of started intents uses whichever list was opened last,
 * so a list must be opened before its buttons are clicked. `openFirstRoom` and `openModify` chain
 * list to detail to modify for the rename, picture and delete tests.
 */
package com.taltalia.everyday.manage.jiaheng;

import static com.taltalia.everyday.manage.jiaheng.GymProfileTest.edit;
import static com.taltalia.everyday.manage.jiaheng.GymProfileTest.text;
import static com.taltalia.everyday.manage.jiaheng.GymProfileTest.waitForPicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.GymManager;
import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.dialog.EditDialog;
import com.taltalia.everyday.manage.jiaheng.gymActivities.RoomActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.RoomAddActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.RoomDetailActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.RoomModifyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The gym's rooms: the list (RoomActivity, started from the gym menu with no extras), adding a
 * room, and a room's detail and modify screens.
 */
public class GymRoomsTest extends ScreenTest {
    /**
     * Replaced on every `openRooms` call, so `getNextStartedActivity` reads from the most recently
     * opened list.
     */
    private RoomActivity rooms;

    /** Opens the room list and waits until it shows the server's rooms. */
    private ListView openRooms(int count) {
        // Requests are counted before launching so the wait below needs a new `/gymRooms/listAll`
        // fetch. When the list is reopened after one earlier fetch, `fetched` is 1 and the wait
        // holds until a second fetch is seen.
        long fetched = server.requests.stream().filter("/gymRooms/listAll"::equals).count();
        rooms = launch(RoomActivity.class);
        ListView list = (ListView) rooms.findViewById(R.id.gym_room_list);
        // Both conditions are needed: with `count` 0, an adapter that is still empty before the
        // server answers would otherwise pass at once.
        waitFor(() -> server.requests.stream().filter("/gymRooms/listAll"::equals).count() > fetched
                && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Indexes the stored table in insertion order, not a position in the on-screen list.
     */
    private JSONObject room(int row) {
        return server.store.table("rooms").get(row);
    }

    /** With two rooms stored, opens the first one's detail from the list. */
    private RoomDetailActivity openFirstRoom() throws Exception {
        // The insertion order makes `room(0)` 动感单车房. The detail check below and the rename and
        // delete tests rely on that.
        for (String name : new String[]{"动感单车房", "瑜伽房"})
            server.store.insert("rooms", new JSONObject().put("gid", 1).put("name", name).put("info", "").put("img", ""));
        login();
        ListView list = openRooms(2);
        // Clicking position 0 starts the detail screen. Its `gym_room_id` extra must carry the
        // first stored room's id.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(rooms).getNextStartedActivity();
        assertEquals(room(0).getInt("id"), intent.getIntExtra("gym_room_id", 0));
        RoomDetailActivity detail = launch(RoomDetailActivity.class, intent);
        assertEquals("动感单车房", text(detail, R.id.room_detail_name));
        return detail;
    }

    /**
     * Launches whatever the modify button started as a `RoomModifyActivity`, reusing the started
     * intent so its extras reach the new screen.
     */
    private static RoomModifyActivity openModify(RoomDetailActivity detail) {
        detail.findViewById(R.id.btn_room_modify).performClick();
        return launch(RoomModifyActivity.class, shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void roomIsAddedWithANameAndAPictureAndListed() throws Exception {
        login();
        openRooms(0);
        // With no name and no picture, confirm is refused twice, first for the name and then for
        // the picture. No `/gymRooms/add` request is sent either time.
        rooms.findViewById(R.id.btn_room_add).performClick();
        RoomAddActivity add = launch(RoomAddActivity.class, shadowOf(rooms).getNextStartedActivity());
        add.findViewById(R.id.btn_gym_room_add_confirm).performClick();
        assertEquals(add.getString(R.string.name_should_not_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.gym_room_add_name_value)).setText("动感单车房");
        add.findViewById(R.id.btn_gym_room_add_confirm).performClick();
        assertEquals(add.getString(R.string.image_should_not_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.contains("/gymRooms/add"));

        // The camera permission is granted before the picture area is tapped. `pickImage` then
        // supplies the picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.gym_room_add_img_area).performClick();
        pickImage(add);
        add.findViewById(R.id.btn_gym_room_add_confirm).performClick();
        waitFor(add::isFinishing);
        assertEquals("动感单车房", room(0).getString("name"));
        String img = room(0).getString("img");
        // The stored `img` is the file base followed by a key. Stripping the base must give a file
        // that the server actually received.
        assertTrue(server.store.files.containsKey(img.substring(server.fileBase().length())));

        // A fresh list launch must fetch again and now hold the one added room. Its row shows the
        // name and the loaded picture.
        ListView list = openRooms(1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("动感单车房", ((TextView) row.findViewById(R.id.room_item_name)).getText().toString());
        waitForPicture((ImageView) row.findViewById(R.id.room_item_img), 360);
    }

    @Test
    public void roomIsRenamedUnlessAnotherRoomHasTheName() throws Exception {
        // Renaming the first room to the second room's name draws a "Name Duplicate" toast. The
        // edit dialog stays open and the stored name is unchanged.
        RoomModifyActivity modify = openModify(openFirstRoom());
        EditDialog dialog = edit(modify, R.id.gym_room_modify_name_area, "瑜伽房");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Name Duplicate", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("动感单车房", room(0).getString("name"));

        ((EditText) dialog.findViewById(R.id.dialog_edit_value)).setText("单车房");
        dialog.findViewById(R.id.dialog_edit_confirm).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("单车房", room(0).getString("name"));
        assertEquals("单车房", text(modify, R.id.gym_room_modify_name_value));
        // The rename leaves `GymManager`'s loaded room list at two rooms, with no duplicate or
        // lost entry.
        assertEquals(2, GymManager.getInstance().loadGymRooms(context).size());
    }

    @Test
    public void roomPictureIsReplacedAndTheRoomDeletedAfterConfirming() throws Exception {
        RoomDetailActivity detail = openFirstRoom();
        RoomModifyActivity modify = openModify(detail);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        modify.findViewById(R.id.gym_room_modify_img_area).performClick();
        pickImage(modify);
        waitForPicture((ImageView) modify.findViewById(R.id.gym_room_modify_img_img), 360);
        // The replaced picture is stored as a file-base URL, just as an added room's picture is.
        assertTrue(room(0).getString("img").startsWith(server.fileBase()));

        // The detail screen is relaunched with its original intent so that it loads the room again
        // with the new picture.
        detail = launch(RoomDetailActivity.class, detail.getIntent());
        waitForPicture((ImageView) detail.findViewById(R.id.room_detail_img), 360);
        detail.findViewById(R.id.btn_room_delete).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getCancelButton().performClick();
        assertEquals(2, server.store.table("rooms").size());
        detail.findViewById(R.id.btn_room_delete).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        // `detail` was reassigned above, so an unchanging copy is needed for the method reference.
        RoomDetailActivity deleting = detail;
        waitFor(deleting::isFinishing);
        // Only 瑜伽房 remains at index 0, which shows that the first room was the one deleted. The
        // reopened list agrees.
        assertEquals("瑜伽房", room(0).getString("name"));
        assertEquals(1, server.store.table("rooms").size());
        assertEquals(1, openRooms(1).getAdapter().getCount());
    }
}
