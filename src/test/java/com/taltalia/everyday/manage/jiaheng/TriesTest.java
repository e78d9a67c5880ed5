package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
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
        return launch(type, intent);
    }

    /** The text of one view in each row of the list, top to bottom. */
    private static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return texts;
    }

    @Test
    public void suggestionsNewestFirstAndFilteredByPhone() throws Exception {
        server.store.insert("suggestions", new JSONObject().put("gid", 1).put("nickname", "阿杰")
                .put("phone", "13655550000").put("timestamp", 1797000000L).put("content", "跑步机太少了"));
        server.store.insert("suggestions", new JSONObject().put("gid", 2).put("nickname", "别家会员")
                .put("phone", "13800000000").put("timestamp", 1797000000L).put("content", "不是本馆的"));
        SuggestionActivity screen = open(R.id.main_suggestion, SuggestionActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.suggestion_items_list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(List.of("阿杰", "赵磊", "静静", "小明"), column(list, R.id.suggestion_item_nickname));
        assertEquals("跑步机太少了", column(list, R.id.suggestion_item_contents).get(0));

        ((EditText) screen.findViewById(R.id.search_bar_edit_text)).setText("1380");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("13800990011", "13800138001"), column(list, R.id.suggestion_item_phone));

        screen.findViewById(R.id.search_bar_cancel_area).performClick();
        waitFor(() -> list.getAdapter().getCount() == 4);
    }
}
