/*
 * Lets the user choose which coaches are starred and sends that choice back to CoachRepository. It
 * first fetches the starred coach ids, then shows DataManager's coaches with a check box for each.
 * On confirm it submits the chosen ids and closes. selectedIds is the shared state: the fetch
 * replaces it, row clicks add or remove ids, isSelected reads it when rows are bound, and confirm
 * sends it. The list is built only after the starred ids arrive, and it is sorted again whenever
 * refreshCoaches delivers a new coach list.
 */
package com.taltalia.everyday.manage.jiaheng.gymActivities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.Coach;
import com.taltalia.everyday.manage.jiaheng.api.CoachRepository;
import com.taltalia.everyday.manage.jiaheng.api.IntegerListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.storage.DataManager;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StarCoachActivity extends CommonActionBarActivity {

    private ListView coachListView;
    private CoachAdapter coachAdapter;
    private ArrayList<Coach> coaches;
    private ArrayList<Integer> selectedIds;

    /**
     * selectedIds can still be null, for example when the fetch returned null, so it is created on
     * the first tick.
     */
    private void addSelectedId(Integer id) {
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }
        selectedIds.add(id);
    }

    private void loadCoaches() {
        setProgressVisible(true);
        // On success the returned list becomes selectedIds itself, replacing any ids chosen
        // earlier. The coach list is built only here, so after an error the list stays empty.
        CoachRepository.getInstance().fetchStarCoaches(this, new IntegerListCallback() {
            @Override
            public void onError(ResponseStatus status) {
                setProgressVisible(false);
                AppUtils.showError(StarCoachActivity.this, status);
            }

            @Override
            public void onSuccess(ArrayList<Integer> data) {
                selectedIds = data;
                setProgressVisible(false);
                setupCoachList();
            }
        });
    }

    /**
     * Because the argument is an Integer, remove(Object) is chosen, which deletes the first entry
     * equal to the id rather than the entry at that index.
     */
    private void removeSelectedId(Integer id) {
        if (selectedIds != null) {
            selectedIds.remove(id);
        }
    }

    /**
     * Shows the cached coaches at once, then asks refreshCoaches for a newer list. When it
     * arrives, the callback replaces the coaches field, sorts it again and redraws the rows.
     */
    private void setupCoachList() {
        coaches = DataManager.getInstance(this).getCoaches(this);
        sortCoaches();
        // The ListView is looked up and given its adapter only on the first call; later calls just
        // notify the existing adapter.
        if (coachListView == null) {
            coachListView = (ListView) findViewById(R.id.coach_star_coach_list);
            if (coachListView != null) {
                coachAdapter = new CoachAdapter();
                coachListView.setAdapter(coachAdapter);
            }
        } else {
            coachAdapter.notifyDataSetChanged();
        }
        DataManager.getInstance(this).refreshCoaches(this, new DataManager.OnCoachesLoadedListener() {
            @Override
            public void onCoachesLoaded(ArrayList<Coach> coaches) {
                StarCoachActivity.this.coaches = coaches;
                sortCoaches();
                coachAdapter.notifyDataSetChanged();
            }
        });
    }

    // Unblocked coaches first, each group ordered by coach id
    private void sortCoaches() {
        Collections.sort(coaches, new Comparator<Coach>() {
            @Override
            public int compare(Coach o1, Coach o2) {
                // When both coaches are blocked or both unblocked, ids are compared in ascending
                // order. Otherwise the blocked coach sorts after: unblocked 4, blocked 1 and
                // unblocked 2 become 2, 4, 1.
                if ((o1.isBlocked() && o2.isBlocked()) || (!o1.isBlocked() && !o2.isBlocked())) {
                    return o1.getCoachId() - o2.getCoachId();
                } else if (o1.isBlocked()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * A linear scan; a null selectedIds counts as nothing being selected.
     */
    private Boolean isSelected(int coachId) {
        if (selectedIds != null) {
            for (Integer selectedId : selectedIds) {
                if (coachId == selectedId) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void confirm() {
        // The progress view stays up until the call returns. Success closes the screen, and an
        // error keeps it open with the selection intact.
        setProgressVisible(true);
        CoachRepository.getInstance().starCoaches(selectedIds, this, new IntegerListCallback() {
            @Override
            public void onError(ResponseStatus status) {
                setProgressVisible(false);
                AppUtils.showError(StarCoachActivity.this, status);
            }

            @Override
            public void onSuccess(ArrayList<Integer> data) {
                setProgressVisible(false);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_coach);
        setTitle(R.string.choose_star);
        setBackText(R.string.coach_list_text);
        setSaveEnabled(true);
        setConfirmText(R.string.confirm_short);
        loadCoaches();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class CoachAdapter extends BaseAdapter {

        /**
         * The placeholder replaces whatever image a recycled row held before BitmapLoader is asked
         * for this coach's head image.
         */
        private void bindCoachView(int position, View convertView) {
            final Coach coach = ((Coach) getItem(position));
            ImageView coachImg = (ImageView) convertView.findViewById(R.id.coach_star_item_img);
            if (coachImg != null) {
                coachImg.setImageResource(R.mipmap.people_img_replace_icon);
                BitmapLoader.getInstance().displayImage(coach.getHeadPath(), coach.getHeadUri(), StarCoachActivity.this, coachImg);
            }

            TextView coachName = (TextView) convertView.findViewById(R.id.coach_star_item_name);
            if (coachName != null) {
                coachName.setText(coach.getName());
            }

            TextView coachPhone = (TextView) convertView.findViewById(R.id.coach_star_item_phone);
            if (coachPhone != null) {
                coachPhone.setText(coach.getPhone());
            }
            final CheckBox coachCheckImg = (CheckBox) convertView.findViewById(R.id.coach_star_item_check);
            // The check state comes from selectedIds on every bind, not from the recycled view, so
            // each row shows its own coach's choice.
            coachCheckImg.setChecked(isSelected(coach.getCoachId()));

            // The click does not toggle the check box directly. An unchecked box adds the id and a
            // checked one removes it, and then notifyDataSetChanged binds the rows again so the
            // box matches selectedIds.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!coachCheckImg.isChecked()) {
                        addSelectedId(coach.getCoachId());
                    } else {
                        removeSelectedId(coach.getCoachId());
                    }
                    notifyDataSetChanged();
                }
            });
            // The background is set in both branches, so a recycled row never keeps the blocked
            // gray from another coach.
            if (coach.isBlocked()) {
                convertView.setBackgroundResource(R.drawable.color_selector_blocked_gray_to_main_gray);
            } else {
                convertView.setBackgroundResource(R.drawable.color_selector_white_transparent);
            }
        }

        @Override
        public int getCount() {
            return coaches != null ? coaches.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return coaches != null ? coaches.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // The coach id serves as the row id, with 0 when there is no coach list.
            Coach coach = ((Coach) getItem(i));
            return coach != null ? coach.getCoachId() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(StarCoachActivity.this, R.layout.coach_star_list_item, null);
            }
            bindCoachView(position, convertView);
            return convertView;
        }
    }
}
