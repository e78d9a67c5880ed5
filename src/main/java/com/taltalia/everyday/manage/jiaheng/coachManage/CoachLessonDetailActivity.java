/*
 * Shows one coach's bookings within a chosen date period. onResume fills the coach header and
 * calls reloadLessons, which empties lessons and runs loadLessons, fetching 60 bookings at a time
 * until a page comes back short. Only then does updateView run: it refreshes the period labels,
 * copies the bookings whose start falls inside [startTime, endTime] into filteredLessons, and
 * refreshes the adapter that reads that list. The period buttons and date pickers change only
 * startTime and endTime and call updateView, so changing the period filters the loaded bookings
 * again without another request.
 */
package com.taltalia.everyday.manage.jiaheng.coachManage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.Booking;
import com.taltalia.everyday.manage.jiaheng.api.Coach;
import com.taltalia.everyday.manage.jiaheng.api.CoachApi;
import com.taltalia.everyday.manage.jiaheng.api.CoachRepository;
import com.taltalia.everyday.manage.jiaheng.api.LessonListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CoachLessonDetailActivity extends CommonActionBarActivity {
    /**
     * Inclusive bounds in epoch milliseconds on a booking's start time; a startTime of 0 or less
     * shows the open-time label instead of a date.
     */
    private long startTime;
    private long endTime;
    private ListView lessonList;
    private CircularImageView coachHead;
    private TextView coachName;
    private ImageView noDataView;

    private TextView periodStartView;
    private TextView periodEndView;

    /**
     * Every booking loaded so far, kept newest first; reloadLessons swaps in a new instance, which
     * also marks older loading chains as stale.
     */
    private ArrayList<Booking> lessons = new ArrayList<>();
    /**
     * What the list shows; it stays null until the first updateView, and the adapter treats null
     * as an empty list.
     */
    private ArrayList<Booking> filteredLessons;
    private int coachId;
    private LessonAdapter lessonAdapter;
    private TextView periodLabelView;

    /**
     * Recursive paging: each full page of 60 starts the next request, and callback fires once,
     * after the last short page. On an error, progress is hidden, callback is never called and
     * lessons keeps whatever pages arrived.
     */
    private void loadLessons(int lastId, final LessonsCallback callback) {
        setProgressVisible(true);
        // A reload started meanwhile replaces lessons; this chain then stops adding to it.
        final ArrayList<Booking> loading = lessons;
        CoachApi.getInstance().getCoachLessonList(coachId, lastId, 60, getBaseContext(), new LessonListCallback() {
            @Override
            public void onError(ResponseStatus error) {
                setProgressVisible(false);
                AppUtils.showError(CoachLessonDetailActivity.this, error);
            }

            @Override
            public void onSuccess(ArrayList<Booking> result) {
                // A stale chain returns here without touching the progress indicator, so the newer
                // load stays in charge of it.
                if (loading != lessons) {
                    return;
                }
                setProgressVisible(false);
                if (lessons == null) {
                    lessons = new ArrayList<>();
                }
                lessons.addAll(result);
                sortLessons(lessons);
                // A full page means more may follow; continue after the highest id loaded
                if (result.size() >= 60) {
                    // Example: a full page whose highest orderId is 500 leads to a request with
                    // lastId 501.
                    loadLessons(maxLessonId() + 1, callback);
                } else if (callback != null){
                    setProgressVisible(false);
                    callback.onLoaded(lessons);
                }
            }
        });
    }

    /**
     * Sorts in place, latest start first, comparing whole seconds: if rhs starts at 5000 ms and
     * lhs at 2000 ms, the result is 3, so lhs goes after rhs. Starts less than a second apart
     * compare equal and keep their order, since Collections.sort is stable.
     */
    private void sortLessons(ArrayList<Booking> lessons) {
        //按照时间排序
        Collections.sort(lessons, new Comparator<Booking>() {
            @Override
            public int compare(Booking lhs, Booking rhs) {
                return (int) ((rhs.getStartTime() - lhs.getStartTime()) / 1000);
            }
        });
    }

    /**
     * Must run after setContentView. bindPeriodClicks comes last because it attaches listeners to
     * the period views found just above.
     */
    private void bindViews() {
        coachHead = (CircularImageView) findViewById(R.id.coach_lesson_detail_coach_head);
        coachName = (TextView) findViewById(R.id.coach_lesson_detail_coach_name);
        noDataView = (ImageView) findViewById(R.id.iv_no_data);


        lessonList = (ListView) findViewById(R.id.coach_lesson_detail_list);

        periodStartView = (TextView) findViewById(R.id.lesson_period_start);
        periodEndView = (TextView) findViewById(R.id.lesson_period_end);
        periodLabelView = (TextView) findViewById(R.id.lesson_period_label);

        bindFilterButtons();

        bindPeriodClicks();
    }

    /**
     * The count label reads 0 while loading. With coachId 0 nothing is fetched and the list keeps
     * its previous contents.
     */
    private void reloadLessons() {
        periodLabelView.setText(String.format(getString(R.string.lesson_period_count_text), 0));
        if (coachId != 0) {
            lessons = new ArrayList<>();
            loadLessons(0, new LessonsCallback() {
                @Override
                public void onLoaded(ArrayList<Booking> lessons) {
                    updateView();
                }
            });
        }
    }

    /**
     * filterLessons must come before the adapter update, because the adapter and the empty-state
     * image both read filteredLessons.
     */
    private void updateView() {
        updatePeriodLabels();

        filterLessons();

        if (lessonAdapter == null) {
            lessonAdapter = new LessonAdapter();
            lessonList.setAdapter(lessonAdapter);
        } else {
            lessonAdapter.notifyDataSetChanged();
        }

        if (filteredLessons != null && filteredLessons.size() != 0) {
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new list on each call, so a period change never alters lessons. Both bounds are
     * inclusive, and the count label is updated here.
     */
    private void filterLessons() {
        filteredLessons = new ArrayList<>();
        for (Booking lesson : lessons) {
            if (lesson.getStartTime() >= startTime && lesson.getStartTime() <= endTime) {
                filteredLessons.add(lesson);
            }
        }
        sortLessons(filteredLessons);

        periodLabelView.setText(String.format(getString(R.string.lesson_period_count_text), filteredLessons.size()));
    }

    /**
     * titleResId picks which bound to edit. The start picker runs from a fixed earliest day to the
     * current end. The end picker runs from the current start up to now, since endDate keeps
     * Calendar.getInstance().
     */
    private void showDatePicker(final int titleResId) {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        if (titleResId == R.string.txt_start_time) {
            startDate.set(2016,1,1);
            endDate.setTimeInMillis(endTime);
        } else {
            startDate.setTimeInMillis(startTime);
        }

        TimePickerView timePickerView = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                long newTime = date.getTime();
                switch (titleResId) {
                    case R.string.txt_start_time:
                        startTime = newTime;
                        break;
                    case R.string.txt_end_time:
                        // If the picker returns midnight of the chosen day, this adds 86,399,999
                        // ms, giving that day's last millisecond, so bookings on the end day are
                        // kept.
                        endTime = newTime + 24 * 60 * 60 * 1000 - 1;
                        break;
                }

                updateView();
            }
        })
                .setType(TimePickerView.Type.YEAR_MONTH_DAY)
                .setTitleText(getString(titleResId))
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTitleColor(R.color.black)
                .setCancelColor(R.color.main_color)
                .setSubmitColor(R.color.main_color)
                .setTitleSize(18)
                .setContentSize(18)
                .setRangDate(startDate, endDate)
                .build();

        // Opens the picker on the bound that is being edited.
        Calendar chosenCalendar = Calendar.getInstance();
        if (titleResId == R.string.txt_start_time) {
            chosenCalendar.setTimeInMillis(startTime);
        } else {
            chosenCalendar.setTimeInMillis(endTime);
        }
        timePickerView.setDate(chosenCalendar);
        timePickerView.show();
    }

    /**
     * Linear scan by orderId; returns 0 when lessons is empty.
     */
    private int maxLessonId() {
        int maxId = 0;
        for (Booking lesson : lessons) {
            maxId = maxId < lesson.getOrderId() ? lesson.getOrderId() : maxId;
        }
        return maxId;
    }

    /**
     * An end at or after today's start reads as "today"; earlier ends show their formatted date.
     */
    private void updatePeriodLabels() {
        if (startTime <= 0) {
            periodStartView.setText(R.string.text_time_open_time);
        } else {
            periodStartView.setText(AppUtils.formatDate(startTime));
        }

        if (endTime >= AppUtils.getTodayStart()) {
            periodEndView.setText(R.string.text_time_today);
        } else {
            periodEndView.setText(AppUtils.formatDate(endTime));
        }

    }

    /**
     * Reads the coach synchronously from the repository; for a non-zero id, getCoach has to return
     * a coach because its fields are used directly.
     */
    private void loadCoachInfo() {
        if (coachId != 0) {
            Coach coach = CoachRepository.getInstance().getCoach(coachId, getBaseContext());
            BitmapLoader.getInstance().displayImage(coach.getHeadPath(), coach.getHeadUri(), getBaseContext(), coachHead);
            coachName.setText(coach.getName());
        }
    }

    /**
     * Each preset sets the end to today's end and the start to the beginning of the week, month or
     * year, then filters locally. The null checks let a layout leave out any of these buttons.
     */
    private void bindFilterButtons() {
        Button thisWeekBtn = (Button) findViewById(R.id.btn_this_week);
        if (thisWeekBtn != null) {
            thisWeekBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endTime = AppUtils.getTodayEnd();
                    startTime = AppUtils.getWeekStart();
                    updateView();
                }
            });
        }

        Button thisMonthBtn = (Button) findViewById(R.id.btn_this_month);
        if (thisMonthBtn != null) {
            thisMonthBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endTime = AppUtils.getTodayEnd();
                    startTime = AppUtils.getMonthStart();
                    updateView();
                }
            });
        }

        Button thisYearBtn = (Button) findViewById(R.id.btn_this_year);
        if (thisYearBtn != null) {
            thisYearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endTime = AppUtils.getTodayEnd();
                    startTime = AppUtils.getYearStart();
                    updateView();
                }
            });
        }

        Button wholePeriodBtn = (Button) findViewById(R.id.btn_whole_period);
        if (wholePeriodBtn != null) {
            wholePeriodBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endTime = AppUtils.getTodayEnd();
                    // Zero removes the lower bound, so every loaded booking up to today passes the
                    // filter.
                    startTime = 0;
                    updateView();
                }
            });
        }
    }

    private void bindPeriodClicks() {
        periodStartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(R.string.txt_start_time);
            }
        });

        periodEndView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(R.string.txt_end_time);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_lesson_detail);
        setTitle(R.string.text_lesson_detail);
        setBackText(R.string.main_coach_manage_text);

        Intent intent = getIntent();
        // The start defaults to 0 (no lower bound) and the end to AppUtils.getTodayEnd() when the
        // caller leaves them out.
        coachId = intent.getIntExtra("viewing_coach_id", 0);
        startTime = intent.getLongExtra("viewing_start", 0);
        endTime = intent.getLongExtra("viewing_end", AppUtils.getTodayEnd());
        // The views exist only after setContentView, so binding must follow it.
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCoachInfo();

        // Runs on every resume, so returning to this screen fetches all pages again and then
        // reapplies the current period.
        reloadLessons();
    }

    /**
     * Fired once per reload, after paging ends; it is not fired on error or for a stale chain.
     */
    private interface LessonsCallback {
        void onLoaded(ArrayList<Booking> lessons);
    }

    /**
     * Reads filteredLessons directly and uses each booking's orderId as its item id.
     */
    private class LessonAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filteredLessons == null ? 0 : filteredLessons.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredLessons == null ? null : filteredLessons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return filteredLessons == null ? 0 : ((Booking) getItem(position)).getOrderId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Inflates with no parent; recycled rows are rebound fully in bindItem.
                view = View.inflate(CoachLessonDetailActivity.this, R.layout.coach_student_book_item, null);
            }
            bindItem(position, view);
            return view;
        }

        private void bindItem(int position, View view) {
            Booking lesson = (Booking) getItem(position);
            TextView bookStudent = (TextView) view.findViewById(R.id.book_student);
            if (bookStudent != null) {
                String name = lesson.getName() + " " + lesson.getPhone();
                // If both the name and the phone are blank, the row shows the removed-member text
                // instead.
                name = name.trim().isEmpty() ? getString(R.string.member_removed) : name;
                // The price is in hundredths: 12345 prints as 123.45 after the currency sign.
                bookStudent.setText(name + "\n" +  lesson.getTypeName() + " ￥" + String.format("%.02f", (double) lesson.getPrice() / 100));
            }

            TextView bookDateTime = (TextView) view.findViewById(R.id.book_date_time);
            if (bookDateTime != null) {
                // Bookings with a confirmTime of 0 or less get a not-yet-confirmed suffix after
                // the time range.
                bookDateTime.setText(String.format("%s %s-%s%s",
                        AppUtils.formatRelativeDate(lesson.getStartTime(), getBaseContext()),
                        AppUtils.formatTime(lesson.getStartTime()),
                        AppUtils.formatTime(lesson.getEndTime()),
                        lesson.getConfirmTime() > 0 ? "" : "（尚未确认）"));
            }

        }
    }
}
