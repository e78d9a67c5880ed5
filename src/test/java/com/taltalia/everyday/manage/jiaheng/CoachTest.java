package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.gymActivities.CoachActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.CoachPreviewActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.StarCoachActivity;

import org.json.JSONObject;
import org.junit.Test;

/** The gym's coaches: list, add, preview and block, modify, star coaches. */
public class CoachTest extends ScreenTest {

    /** A coach record as the stub's /coaches/add makes it. */
    private JSONObject coach(String name, String phone, boolean blocked) throws Exception {
        return server.store.insert("coaches", new JSONObject().put("gid", 1).put("name", name).put("phone", phone)
                .put("title", "私教").put("info", "十年教龄").put("img", "").put("head", "")
                .put("is_blocked", blocked).put("is_star", false));
    }

    /** The list's row at this position, laid out. */
    private static android.view.View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsServerCoachesUnblockedFirst() throws Exception {
        coach("李四", "13800000001", true);
        JSONObject zhang = coach("张三", "13800000002", false);
        login();
        CoachActivity activity = launch(CoachActivity.class);
        ListView list = activity.findViewById(R.id.coach_coach_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        android.view.View first = row(list, 0);
        assertEquals("张三", text(first, R.id.coach_item_name));
        assertEquals("13800000002", text(first, R.id.coach_item_phone));
        assertEquals(activity.getString(R.string.coach_not_blocked), text(first, R.id.coach_item_status));
        assertEquals(activity.getString(R.string.coach_blocked), text(row(list, 1), R.id.coach_item_status));

        first.performClick();
        Intent preview = waitForStarted(activity);
        assertEquals(CoachPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(zhang.getInt("id"), preview.getIntExtra("cid", 0));
    }

    @Test
    public void starChoiceIsSavedAndShownOnNextVisit() throws Exception {
        JSONObject zhang = coach("张三", "13800000001", false);
        JSONObject li = coach("李四", "13800000002", false);
        zhang.put("is_star", true);
        login();
        StarCoachActivity activity = launch(StarCoachActivity.class);
        ListView list = activity.findViewById(R.id.coach_star_coach_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.coach_star_item_check)).isChecked());
        row(list, 0).performClick();
        row(list, 1).performClick();
        activity.findViewById(R.id.rl_common_actionbar_save).performClick();
        waitFor(activity::isFinishing);
        assertFalse(zhang.getBoolean("is_star"));
        assertTrue(li.getBoolean("is_star"));

        StarCoachActivity again = launch(StarCoachActivity.class);
        ListView shown = again.findViewById(R.id.coach_star_coach_list);
        waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 2);
        assertFalse(((CheckBox) row(shown, 0).findViewById(R.id.coach_star_item_check)).isChecked());
        assertTrue(((CheckBox) row(shown, 1).findViewById(R.id.coach_star_item_check)).isChecked());
    }
}
