/*
 * Lets a user pick one coach. Start type 1 saves the chosen coach to an existing lesson record,
 * while types 2 and 3 return the coach id to the caller. Coaches are read from DataManager at
 * once, then replaced when refreshCoaches reports a new list. Each time the list is loaded it is
 * sorted with unblocked coaches first. The chosen id lives in coachId, which the row listeners
 * write and confirm() reads.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.Coach;
import com.taltalia.everyday.manage.jiaheng.api.Lesson;
import com.taltalia.everyday.manage.jiaheng.api.LessonRecordManager;
import com.taltalia.everyday.manage.jiaheng.api.OptionListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.storage.DataManager;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 会员教练
 */
public class SelectMemberCoachActivity extends CommonActionBarActivity
{
    /**
     * Replaced by the refresh callback; the adapter reads this field on every call, so it picks up
     * the new list after notifyDataSetChanged.
     */
    private ArrayList<Coach> coaches;
    private ListView coachListView;
    private CoachAdapter coachAdapter;
    
    /**
     * Chosen coach id, or -1 for none; seeded from the intent so the current coach shows checked.
     */
    private int coachId;
    private int userId;
    private int lessonId;
    
    private int startType;
    
    private void readIntent() {
        Intent intent = getIntent();
        startType = intent.getIntExtra("request_start_type", -1);
        switch (startType) {
            
            // Only start type 1 reads user and lesson ids, which updateLessonRecord needs.
            case 1:
                userId =
                    intent.getIntExtra("send_select_coach_uid", -1);
                coachId =
                    intent.getIntExtra("send_select_coach_cid", -1);
                lessonId = intent.getIntExtra(
                    "send_select_coach_lid", -1);
                setBackText(R.string.text_lesson_record);
                break;
            case 2:
            case 3:
                coachId =
                    intent.getIntExtra("send_select_coach_cid", -1);
                break;
            
            default:
        }
    }
    
    private void updateLessonRecord() {
        setProgressVisible(true);
        // Sends the field "cid" with coachId as a string for lessonId and userId; on success it
        // shows a toast and closes without setting a result.
        LessonRecordManager.getInstance().modifyLesson(lessonId, coachId, "cid", Integer.toString(coachId), userId,
            this, new OptionListCallback() {
                @Override
                public void onSuccess(ArrayList<Lesson> lessons) {
                    setProgressVisible(false);
                    AppUtils.showToast(getBaseContext(), R.string.text_modify_member_coach_success);
                    finish();
                }
                
                @Override
                public void onError(ResponseStatus responseStatus) {
                    setProgressVisible(false);
                    AppUtils.showError(SelectMemberCoachActivity.this, responseStatus);
                }
            });
    }
    
    private void submitSelection() {
        if (coachId != -1) {
            Intent intent = new Intent();
            // Returns the choice under the same key that readIntent reads it from.
            intent.putExtra("send_select_coach_cid", coachId);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            AppUtils.showToast(getBaseContext(), R.string.text_please_select_coach);
        }
    }
    
    /**
     * On the first call the list view is found and the adapter attached; the else branch only runs
     * if this is called again later. The refresh request then replaces the list, sorts it and
     * rebinds.
     */
    private void loadCoaches() {
        coaches = DataManager.getInstance(this)
            .getCoaches(this);
        sortCoaches();
        if (coachListView == null) {
            coachListView = (ListView) findViewById(R.id.coach_star_coach_list);
            if (coachListView != null) {
                coachAdapter = new CoachAdapter();
                coachListView.setAdapter(coachAdapter);
            }
        } else {
            coachAdapter.notifyDataSetChanged();
        }
        
        DataManager.getInstance(this)
            .refreshCoaches(this, new DataManager.OnCoachesLoadedListener() {
                @Override
                public void onCoachesLoaded(ArrayList<Coach> coaches) {
                    SelectMemberCoachActivity.this.coaches = coaches;
                    sortCoaches();
                    coachAdapter.notifyDataSetChanged();
                }
            });
    }
    
    private void sortCoaches() {
        Collections.sort(coaches, new Comparator<Coach>() {
            @Override
            public int compare(Coach lhs, Coach rhs) {
                // Coaches with the same blocked state are ordered by ascending id; otherwise the
                // unblocked one comes first. For example, blocked 2, unblocked 9 and unblocked 5
                // become 5, 9, 2.
                if ((lhs.isBlocked() && rhs.isBlocked()) || (!lhs.isBlocked() && !rhs.isBlocked())) {
                    return lhs.getCoachId() - rhs.getCoachId();
                } else {
                    return lhs.isBlocked() ? 1 : -1;
                }
            }
        });
    }
    
    @Override
    public void confirm() {
        switch (startType) {
            case 1:
                if (coachId != -1) {
                    updateLessonRecord();
                } else {
                    AppUtils.showToast(getBaseContext(), R.string.text_please_select_coach);
                }
                break;
            // Start type 2 falls through to start type 3, so both return the selection.
            case 2:
                
            case 3:
                submitSelection();
                break;
            default:
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_star_coach);
        setTitle(R.string.text_choose_coach);
        setSaveEnabled(true);
        setConfirmText(R.string.confirm_short);
        // readIntent runs before loadCoaches so the first rows bound already see coachId.
        readIntent();
        loadCoaches();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    private class CoachAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return coaches != null ? coaches.size() : 0;
        }
        
        @Override
        public Object getItem(int position) {
            return coaches != null ? coaches.get(position) : null;
        }
        
        @Override
        public long getItemId(int position) {
            // The row id is the coach id, or 0 when there is no list.
            Coach coach = (Coach) getItem(position);
            return coach != null ? coach.getCoachId() : 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(), R.layout.coach_star_list_item, null);
            }
            bindItem(position, convertView);
            return convertView;
        }
        
        /**
         * With no holder, each view is looked up on every bind; each lookup is null-checked except
         * the check box.
         */
        private void bindItem(int position, View convertView) {
            final Coach coach = (Coach) getItem(position);
            ImageView itemImage = (ImageView) convertView.findViewById(R.id.coach_star_item_img);
            if (itemImage != null) {
                // The placeholder is set first so a reused row does not keep the previous coach's
                // photo while displayImage handles this coach's image.
                itemImage.setImageResource(R.mipmap.people_img_replace_icon);
                BitmapLoader.getInstance()
                    .displayImage(coach.getHeadPath(), coach.getHeadUri(),
                        getBaseContext(), itemImage);
            }
            TextView nameView = (TextView) convertView.findViewById(R.id.coach_star_item_name);
            if (nameView != null) {
                nameView.setText(coach.getName());
            }
            TextView phoneView = (TextView) convertView.findViewById(R.id.coach_star_item_phone);
            if (phoneView != null) {
                phoneView.setText(coach.getPhone());
            }
            final CheckBox checkBox =
                (CheckBox) convertView.findViewById(R.id.coach_star_item_check);
            checkBox.setChecked(coach.getCoachId() == coachId);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an unchecked row selects this coach; tapping the checked row sets
                    // the choice back to -1. Rebinding then clears the check on any other row.
                    if (!checkBox.isChecked()) {
                        checkBox.setChecked(true);
                        coachId = coach.getCoachId();
                    } else {
                        checkBox.setChecked(false);
                        coachId = -1;
                    }
                    notifyDataSetChanged();
                }
            });
            // Blocked coaches only get a gray background; they can still be selected.
            if (coach.isBlocked()) {
                convertView.setBackgroundResource(
                    R.drawable.color_selector_blocked_gray_to_main_gray);
            } else {
                convertView.setBackgroundResource(R.drawable.color_selector_white_transparent);
            }
            
        }
    }
}
