/*
 * Lists coach schedule entries for a date range and links each row to student, booking and
 * lesson-detail screens. The range lives in the startTime and endTime fields. The four preset
 * buttons and the two date pickers each rewrite that range and call loadLessons. loadLessons
 * refreshes the period labels, asks CoachApi for the entries and, on success, sorts them by id and
 * hands them to LessonAdapter. LessonAdapter reads the lessons field directly and toggles the
 * empty-data image as it counts rows. onCreate must finish findViews before onResume triggers the
 * first load, because loadLessons writes to the period labels.
 */
package com.taltalia.everyday.manage.jiaheng.coachManage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.ClassSchedule;
import com.taltalia.everyday.manage.jiaheng.api.CoachApi;
import com.taltalia.everyday.manage.jiaheng.api.CoachListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CoachLessonActivity extends CommonActionBarActivity {

    /**
     * Base context used for the API call, for row inflation and for image loading;
     * activity-specific calls use CoachLessonActivity.this instead.
     */
    private Context context;
    private ArrayList<ClassSchedule> lessons;
    private ListView worksListView;
    private LessonAdapter adapter;
    private ImageView loadingView;
    private TextView startTimeText;
    private TextView endTimeText;
    /**
     * A value of 0 means no lower bound; updatePeriodText shows the open-start text for it, and
     * the whole-period button sets it back to 0.
     */
    private long startTime;
    /**
     * Starts at the end of today and is reset there by every preset button, so only the end picker
     * can move it into the past.
     */
    private long endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);
        initState();
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadLessons();
    }

    private void initState() {
        this.context = getBaseContext();
        lessons = new ArrayList<>();
        startTime = 0;
        endTime = AppUtils.getTodayEnd();
    }

    private void setupViews() {
        updateTitle();
        findViews();
        bindPresetButtons();
        bindPeriodClicks();
    }

    /**
     * Both labels open the same picker; the string resource passed in decides which bound the
     * picker edits and which title it shows.
     */
    private void bindPeriodClicks() {
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(R.string.txt_start_time);
            }
        });
        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(R.string.txt_end_time);
            }
        });
    }

    /**
     * Each button keeps the end at today's end and moves only the start, to the start of the week,
     * month or year, or to 0 for the whole period. Null checks let a layout without one of these
     * buttons skip it.
     */
    private void bindPresetButtons() {
        Button weekButton = (Button) findViewById(R.id.btn_this_week);
        if(weekButton != null){
            weekButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endTime = AppUtils.getTodayEnd();
                    startTime = AppUtils.getWeekStart();
                    loadLessons();
                }
            });
        }
        Button monthButton = (Button) findViewById(R.id.btn_this_month);
        if(monthButton != null){
            monthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endTime = AppUtils.getTodayEnd();
                    startTime = AppUtils.getMonthStart();
                    loadLessons();
                }
            });
        }
        Button yearButton = (Button) findViewById(R.id.btn_this_year);
        if(yearButton != null){
            yearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endTime = AppUtils.getTodayEnd();
                    startTime = AppUtils.getYearStart();
                    loadLessons();
                }
            });
        }
        Button periodButton = (Button) findViewById(R.id.btn_whole_period);
        if(periodButton != null){
            periodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endTime = AppUtils.getTodayEnd();
                    startTime = 0;
                    loadLessons();
                }
            });
        }
    }

    /**
     * Only the empty-data image changes; the ListView itself stays visible.
     */
    private void setListVisibility(int viewType) {
        loadingView.setVisibility(viewType);
    }

    private void updateTitle() {
        setTitle(R.string.main_coach_manage_text);
    }

    /**
     * The start picker is bounded by a fixed early date and the current endTime; the end picker
     * runs from the current startTime up to the moment the picker opens, since maxTime keeps its
     * initial value. Example: with startTime 0, the end picker's lower bound is the epoch.
     */
    private void showDatePicker(final int textRes) {
        Calendar minTime = Calendar.getInstance();
        Calendar maxTime = Calendar.getInstance();
        if (textRes == R.string.txt_start_time) {
            minTime.set(2016, 1, 1);
            maxTime.setTimeInMillis(endTime);
        } else {
            minTime.setTimeInMillis(startTime);
        }

        TimePickerView timePickerView = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                final long timeStamp = date.getTime();
                switch (textRes) {
                    case R.string.txt_start_time:
                        startTime = timeStamp;
                        break;
                    // For a picked timestamp T the end becomes T + 86,399,999 ms, so a midnight
                    // pick yields 23:59:59.999 of that day and bookings on the picked day stay
                    // inside the range.
                    case R.string.txt_end_time:
                        // Last millisecond of the selected day
                        endTime = timeStamp + 86400000L - 1L;
                        break;
                }
                loadLessons();
            }
        })
                .setType(TimePickerView.Type.YEAR_MONTH_DAY)
                .setTitleText(getString(textRes))
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTitleColor(R.color.black)
                .setCancelColor(R.color.main_color)
                .setSubmitColor(R.color.main_color)
                .setTitleSize(18)
                .setContentSize(18)
                .setRangDate(minTime, maxTime)
                .build();

        // The wheel opens on the bound being edited, so the user sees the current value before
        // changing it.
        Calendar selectedTime = Calendar.getInstance();
        if (textRes == R.string.txt_start_time) {
            selectedTime.setTimeInMillis(startTime);
        } else {
            selectedTime.setTimeInMillis(endTime);
        }
        timePickerView.setDate(selectedTime);
        timePickerView.show();
    }

    private void findViews() {
        worksListView = (ListView) findViewById(R.id.lv_works);
        loadingView = (ImageView) findViewById(R.id.iv_not_loading);
        startTimeText = (TextView) findViewById(R.id.lesson_period_start);
        endTimeText = (TextView) findViewById(R.id.lesson_period_end);
    }

    /**
     * Runs on every resume, preset click and picker choice, each time with the current range. A
     * reply can arrive after the next request starts; whichever lands last fills the list.
     */
    private void loadLessons() {
        updatePeriodText();

        setProgressVisible(true);
        CoachApi.getInstance().getCoachList(startTime, endTime, context, new CoachListCallback() {

            @Override
            public void onSuccess(ArrayList<ClassSchedule> datum) {
                // A successful reply for a finishing activity is dropped, so the list and spinner
                // are not touched while the screen closes.
                if (!isFinishing()) {
                    setProgressVisible(false);
                    lessons = datum;
                    sortLessons();
                    refreshAdapter();
                }
            }

            @Override
            public void onError(ResponseStatus code) {
                setProgressVisible(false);
                AppUtils.showError(CoachLessonActivity.this, code);
            }
        });
    }

    /**
     * Any end at or after the start of today is labelled as today, for example the default
     * today-end value or an end-picker choice of today. Earlier ends show a formatted date.
     */
    private void updatePeriodText() {
        if(startTime <= 0){
            startTimeText.setText(R.string.text_time_open_time);
        }else {
            startTimeText.setText(AppUtils.formatDate(startTime));
        }
        if(endTime >= AppUtils.getTodayStart()){
            endTimeText.setText(R.string.text_time_today);
        }else {
            endTimeText.setText(AppUtils.formatDate(endTime));
        }
    }

    private void sortLessons(){
        Collections.sort(lessons, new Comparator<ClassSchedule>() {
            @Override
            public int compare(ClassSchedule o1, ClassSchedule o2) {
                // Sorts by schedule id in ascending order; the same id is later sent to other
                // screens as the coach id.
                return o1.getId() - o2.getId();
            }
        });
    }

    /**
     * Replacing the lessons field and then notifying is enough, because the adapter never caches
     * the list.
     */
    private void refreshAdapter() {

        if (adapter == null) {
            adapter = new LessonAdapter();
            worksListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private class LessonAdapter extends BaseAdapter {

        /**
         * getCount also shows or hides the empty-data image. ListView calls it when the adapter is
         * set and on each data change, so the image follows every load.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (lessons != null && lessons.size() > 0) {
                setListVisibility(View.GONE);
                count = lessons.size();
            } else {
                setListVisibility(View.VISIBLE);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an empty or missing list, and getItemId turns that into id 0.
            return lessons != null && lessons.size() != 0 ? lessons.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            final ClassSchedule data = (ClassSchedule) getItem(position);
            return data == null ? 0 : data.getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            WorksViewHolder holder;
            final ClassSchedule data = lessons.get(position);
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_works_lv, null);
                holder = new WorksViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (WorksViewHolder) convertView.getTag();
            }
            // The listeners are reattached on every call because a recycled row would otherwise
            // keep the position of the row it last showed.
            holder.coachStudentArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent toCoachStudentIntent = new Intent(CoachLessonActivity.this,
                            CoachStudentActivity.class);
                    // The schedule entry's id is sent as the coach id, the same key
                    // CoachBookActivity reads from this extra.
                    toCoachStudentIntent.putExtra("viewing_coach_id",
                            (int) getItemId(position));
                    startActivity(toCoachStudentIntent);
                }
            });
            holder.bookDetailArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent toCoachBookIntent = new Intent(CoachLessonActivity.this, CoachBookActivity
                            .class);
                    toCoachBookIntent.putExtra("viewing_coach_id", (int) getItemId(position));
                    startActivity(toCoachBookIntent);
                }
            });
            holder.learntArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent toCoachLessonDetailIntent = new Intent(CoachLessonActivity.this, CoachLessonDetailActivity.class);
                    toCoachLessonDetailIntent.putExtra("viewing_coach_id", (int)getItemId(position));
                    // The current range goes along, so the detail screen covers the same period as
                    // this list.
                    toCoachLessonDetailIntent.putExtra("viewing_start", startTime);
                    toCoachLessonDetailIntent.putExtra("viewing_end", endTime);
                    startActivity(toCoachLessonDetailIntent);
                }
            });
            // The placeholder is set before the load starts, so a recycled row does not show the
            // previous coach's head while the new image is loading.
            holder.coachHeadImage.setImageResource(R.mipmap.mei_splash);
            BitmapLoader.getInstance().displayImage(data.getHeadPath(),
                    data.getHeadUri(),
                    context,
                    holder.coachHeadImage);
            // An empty name falls back to a generic name string instead of leaving the text blank.
            if (!data.getName().isEmpty()) {
                holder.coachNameText.setText(data.getName());
            } else {
                holder.coachNameText.setText(R.string.text_name);
            }
            String studentCount = Integer.toString(data.getStudentCount());
            // The count is turned into a string first because the resource text is filled with %s
            // through String.format.
            holder.studentCountText.setText(String.format(getString(R.string.student_total_count),
                    studentCount));
            String lessonCount = Integer.toString(data.getLessonCount());
            holder.lessonCountText.setText(lessonCount);
            String trainingStudent = data.getStudentName();
            // An empty student name is replaced by the no-training text before formatting, so the
            // current-training line is never left with a blank slot.
            if (trainingStudent.isEmpty()) {
                trainingStudent = getString(R.string.no_training_student);
            }
            holder.currentTrainingText.setText(String.format(getString(R.string.current_training),
                    trainingStudent));
            return convertView;
        }
    }

    /**
     * Built once per inflated row and kept in the row's tag, so later getView calls reuse the
     * looked-up views instead of calling findViewById again.
     */
    private class WorksViewHolder {
        CircularImageView coachHeadImage;
        TextView coachNameText;
        TextView studentCountText;
        TextView lessonCountText;
        TextView currentTrainingText;
        RelativeLayout bookDetailArea;
        RelativeLayout learntArea;
        RelativeLayout coachStudentArea;

        WorksViewHolder(View convertView) {
            coachHeadImage = (CircularImageView) convertView.findViewById(R.id.riv_works_coach_head);
            coachNameText = (TextView) convertView.findViewById(R.id.tv_works_coach_name);
            studentCountText = (TextView) convertView.findViewById(R.id.tv_works_coach_student_count);
            lessonCountText = (TextView) convertView.findViewById(R.id.tv_works_lesson_count);
            currentTrainingText = (TextView) convertView.findViewById(R.id.coach_lesson_current_training);
            bookDetailArea = (RelativeLayout) convertView.findViewById(R.id.book_detail_area);
            learntArea = (RelativeLayout) convertView.findViewById(R.id.learnt_area);
            coachStudentArea = (RelativeLayout) convertView.findViewById(R.id.coach_student_area);
        }
    }
}
