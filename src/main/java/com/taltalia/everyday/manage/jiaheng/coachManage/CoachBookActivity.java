/*
 * Shows the bookings of one coach, whose id arrives in the "viewing_coach_id" intent extra
 * (CoachLessonActivity passes it from a lesson row). Each time the screen resumes, it fills the
 * header with the coach's head image and name from CoachRepository and asks CoachApi for the
 * booking list. On success the list is stored in the bookings field, sorted by start time and
 * shown through StudentBookAdapter. The adapter reads that field directly rather than keeping its
 * own copy. An empty-data image is shown whenever the list is null or empty.
 */
package com.taltalia.everyday.manage.jiaheng.coachManage;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.BookListCallback;
import com.taltalia.everyday.manage.jiaheng.api.Coach;
import com.taltalia.everyday.manage.jiaheng.api.CoachApi;
import com.taltalia.everyday.manage.jiaheng.api.CoachRepository;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.UserInfo;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CoachBookActivity extends CommonActionBarActivity {
    /**
     * Zero means the extra was missing; both loaders then do nothing, so the header and list stay
     * blank.
     */
    private int coachId;
    private ArrayList<UserInfo> bookings;
    private CircularImageView coachHeadImage;
    private TextView coachNameText;
    private ListView bookListView;
    private ImageView emptyDataView;
    private StudentBookAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_book);
        setTitle(R.string.txt_book_detail);
        coachId = getIntent().getIntExtra("viewing_coach_id", 0);
        bindViews();
    }

    /**
     * Loading here rather than in onCreate refetches the coach and bookings every time the screen
     * comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadCoach();
        loadBookings();
    }

    private void bindViews() {
        coachHeadImage = (CircularImageView) findViewById(R.id.coach_book_head_coach_head);
        coachNameText = (TextView) findViewById(R.id.coach_book_head_coach_name);
        emptyDataView = (ImageView) findViewById(R.id.iv_no_data);
        bookListView = (ListView) findViewById(R.id.coach_book_list);
    }

    private void loadCoach() {
        if (coachId != 0) {
            Coach coach = CoachRepository.getInstance().getCoach(coachId, getBaseContext());
            BitmapLoader.getInstance().displayImage(coach.getHeadPath(), coach.getHeadUri(), getBaseContext(), coachHeadImage);
            coachNameText.setText(coach.getName());
        }
    }

    /**
     * The spinner is switched on before the request, and both callbacks switch it off, so it never
     * stays up after a reply.
     */
    private void loadBookings() {
        if(coachId != 0){
            setProgressVisible(true);
            CoachApi.getInstance().getCoachBookList(coachId, getBaseContext(), new BookListCallback() {
                @Override
                public void onSuccess(ArrayList<UserInfo> infos) {
                    setProgressVisible(false);
                    // The field is replaced by reference; because the adapter reads this field on
                    // every call, refreshList only has to notify it.
                    bookings = infos;
                    sortBookings();
                    refreshList();
                }

                @Override
                public void onError(ResponseStatus status) {
                    setProgressVisible(false);
                    AppUtils.showError(CoachBookActivity.this, status);
                }
            });
        }
    }

    // Orders bookings by start time, compared in whole seconds
    private void sortBookings(){
        Collections.sort(bookings, new Comparator<UserInfo>() {
            @Override
            public int compare(UserInfo o1, UserInfo o2) {
                return (int) ((o1.getStartTime() - o2.getStartTime()) / 1000L);
            }
        });
    }

    /**
     * The adapter is created on the first successful load and only notified afterwards, so the
     * ListView keeps one adapter for the activity's lifetime.
     */
    private void refreshList() {
        if (adapter == null) {
            adapter = new StudentBookAdapter();
            bookListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        if (bookings == null || bookings.size() == 0) {
            emptyDataView.setVisibility(View.VISIBLE);
        } else {
            emptyDataView.setVisibility(View.GONE);
        }
    }

    private class StudentBookAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero rows, which covers calls made before the first load
            // finishes.
            return CoachBookActivity.this.bookings == null ? 0 : CoachBookActivity.this.bookings.size();
        }

        @Override
        public Object getItem(int position) {
            return CoachBookActivity.this.bookings == null ? null : CoachBookActivity.this.bookings.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the booking's user id as the row id, and 0 while no list is loaded.
            return CoachBookActivity.this.bookings == null ? 0 : ((UserInfo) getItem(position)).getUserId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; bindItem overwrites both texts on every call, so old
            // values do not leak between positions.
            if (convertView == null) {
                convertView = View.inflate(CoachBookActivity.this, R.layout.coach_student_book_item, null);
            }

            bindItem(position, convertView);

            return convertView;
        }

        private void bindItem(int position, View convertView) {
            UserInfo info = (UserInfo) getItem(position);

            TextView studentNameView = (TextView) convertView.findViewById(R.id.book_student);
            if(studentNameView != null){
                // Name and phone are joined with a space; if both are empty the result is " ",
                // which trims to empty and gets the removed-member text below.
                String name = info.getName() + " " + info.getPhone();
                // A booking whose user id equals the coach id is labelled with the coach-self
                // string instead of a name; this check runs before the emptiness check.
                if(info.getUserId() == coachId){
                    name = getString(R.string.coach_self);
                }
                if(name.trim().isEmpty()){
                    name = getString(R.string.member_removed);
                }
                studentNameView.setText(name);
            }
            TextView dateTimeText = (TextView) convertView.findViewById(R.id.book_date_time);
            if (dateTimeText != null) {
                // Produces the relative date of the start, then the start and end clock times
                // joined by a dash, for example "<date> <start>-<end>".
                dateTimeText.setText(String.format("%s %s-%s",
                        AppUtils.formatRelativeDate(info.getStartTime(), getBaseContext()),
                        AppUtils.formatTime(info.getStartTime()),
                        AppUtils.formatTime(info.getEndTime())));
            }
        }
    }
}
