/*
 * Shows the gym's coaches in a list, with unblocked coaches first and each group ordered by id.
 * Every onResume takes the cached list from DataManager, sorts it and shows it, then asks
 * DataManager to refresh and re-sorts the list that comes back. Buttons open the star-coach screen
 * and AddCoachActivity, and a RESULT_OK from the latter triggers reloadCoaches. Tapping a row
 * opens CoachPreviewActivity with the coach id under "cid".
 */
package com.taltalia.everyday.manage.jiaheng.gymActivities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.Coach;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.storage.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CoachActivity extends CommonActionBarActivity {

    private static final int ACTIVITY_ADD_COACH = 1;

    private ListView listView;
    private CoachAdapter adapter;

    /**
     * Each load and refresh replaces this list wholesale. The adapter reads this field directly,
     * so every replacement must be followed by notifyDataSetChanged.
     */
    private ArrayList<Coach> coaches;

    private void loadCoaches(){
        coaches = DataManager.getInstance(this).getCoaches(this);
        sortCoaches();

        // The list view and adapter are created on the first load only. Later resumes just notify
        // the adapter.
        if (listView == null){
            listView = (ListView) findViewById(R.id.coach_coach_list);
            if (listView != null) {
                adapter = new CoachAdapter();
                listView.setAdapter(adapter);
            }
        }
        else adapter.notifyDataSetChanged();

        // The refresh answers later with a new list, which replaces the cached one shown above.
        DataManager.getInstance(this).refreshCoaches(this, new DataManager.OnCoachesLoadedListener() {
            @Override
            public void onCoachesLoaded(ArrayList<Coach> coaches) {
                CoachActivity.this.coaches = coaches;
                sortCoaches();

                adapter.notifyDataSetChanged();
            }
        });
    }

    private void sortCoaches(){
        // Example: ids 3 (blocked), 1, 5 (blocked), 2 sort to 1, 2, 3, 5. Subtracting ids gives
        // ascending order within each group.
        Collections.sort(coaches, new Comparator<Coach>() { // blocked coaches at the bottom
            @Override
            public int compare(Coach c1, Coach c2) {
                if (c1.isBlocked() && c2.isBlocked() || !c1.isBlocked() && !c2.isBlocked())
                    return c1.getCoachId() - c2.getCoachId(); // sort by id
                else if (c1.isBlocked()) return 1;
                else return -1;
            }
        });
    }

    private void bindButtons(){
        Button button = (Button) findViewById(R.id.btn_coach_star);
        if (button != null) button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CoachActivity.this, StarCoachActivity.class);
                startActivity(intent);
            }
        });

        Button add = (Button) findViewById(R.id.btn_coach_add);
        if (add != null) add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(CoachActivity.this, AddCoachActivity.class),
                        ACTIVITY_ADD_COACH);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode){
            case ACTIVITY_ADD_COACH:
                DataManager.getInstance(this).reloadCoaches(this);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach);
        setTitle(R.string.coach_list_text);
        setBackText(R.string.main_gym_text);

        bindButtons();
    }

    @Override
    public void onResume(){
        super.onResume();
        loadCoaches();
    }

    private class CoachAdapter extends BaseAdapter{

        /**
         * The placeholder is set before the async head load, so a recycled row does not keep the
         * previous coach's photo while the new one loads. Blocked coaches also get a gray
         * background selector.
         */
        private void bindItem(int pos, View view){
            Coach item = (Coach) getItem(pos);

            ImageView img = (ImageView) view.findViewById(R.id.coach_item_img);
            if (img != null) {
                img.setImageResource(R.mipmap.people_img_replace_icon);
                BitmapLoader.getInstance().displayImage(item.getHeadPath(), item.getHeadUri(), CoachActivity.this, img);
            }

            TextView name = (TextView) view.findViewById(R.id.coach_item_name);
            if (name != null) name.setText(item.getName());

            TextView phone = (TextView) view.findViewById(R.id.coach_item_phone);
            if (phone != null) phone.setText(item.getPhone());

            TextView status = (TextView) view.findViewById(R.id.coach_item_status);
            if (status != null) status.setText(item.isBlocked() ? R.string.coach_blocked : R.string.coach_not_blocked);

            if (item.isBlocked()){
                view.setBackgroundResource(R.drawable.color_selector_blocked_gray_to_main_gray);
            }
            else {
                view.setBackgroundResource(R.drawable.color_selector_white_transparent);
            }
        }

        @Override
        public int getCount() {
            return coaches != null ? coaches.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            return coaches != null ? coaches.get(pos) : null;
        }

        @Override
        public long getItemId(int pos) {
            Coach item = (Coach) getItem(pos);
            return item != null ? item.getCoachId() : 0;
        }

        @Override
        public View getView(final int pos, View recycled, ViewGroup parent) {
            if (recycled == null) recycled = View.inflate(CoachActivity.this, R.layout.coach_list_item, null);

            bindItem(pos, recycled);

            recycled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Coach item = (Coach) getItem(pos);

                    Intent intent = new Intent(CoachActivity.this, CoachPreviewActivity.class);
                    intent.putExtra("cid", item.getCoachId());
                    startActivity(intent);
                }
            });

            return recycled;
        }
    }
}
