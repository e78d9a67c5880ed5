/*
 * Shows one member's cached profile and validity above a list of that member's lessons, filtered
 * to a chosen date range and sorted newest first. onCreateView inflates the layout and wires the
 * views. Each onResume draws the cached member, requests a fresh member record and reloads the
 * lessons, so coming back from the add, coach or card screens redraws everything. Lesson data
 * lands in allLessons, and every reload or range change runs refreshLessonList, which rebuilds
 * periodLessons for LessonAdapter to draw. Row taps open a time picker, another screen or a
 * confirm dialog, and each successful server change triggers a reload.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.everyday.manage.jiaheng.api.CardType;
import com.taltalia.everyday.manage.jiaheng.api.ChoiceListCallback;
import com.taltalia.everyday.manage.jiaheng.api.DayMemberModule;
import com.taltalia.everyday.manage.jiaheng.api.Lesson;
import com.taltalia.everyday.manage.jiaheng.api.LessonRecordManager;
import com.taltalia.everyday.manage.jiaheng.api.Member2;
import com.taltalia.everyday.manage.jiaheng.api.OptionListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Helpers share state through fields: memberUid picks the member for every lookup and request,
 * periodStart and periodEnd bound the lesson filter in epoch milliseconds, and allLessons and
 * periodLessons hold the raw and the filtered lists.
 */
public class MemberLessonFragment extends Fragment {

    private View rootView;
    // 用户ID
    private int memberUid;
    // 课程
    private ArrayList<Lesson> allLessons;
    /**
     * Replaced by a fresh list in filterLessons before the adapter is created or notified, so the
     * ListView's count and rows come from the same list.
     */
    private ArrayList<Lesson> periodLessons;

    // 进度加载区域
    private RelativeLayout progressArea;

    /**
     * 会员信息
     */
    // 会员详情
    private LinearLayout contentArea;
    // 会员
    private Member2 member;
    /**
     * nowMillis holds the moment when the view was created. todayEnd is the last whole second of
     * that day.
     */
    private long nowMillis, todayEnd;
    // 可用不可用的颜色
    private int normalTextColor, grayTextColor, mainColor;
    // 头像
    private CircularImageView headImage;
    // 会员姓名
    private TextView nameText;
    // 会员电话
    private TextView phoneText;
    // 是否屏蔽
    private TextView blockText;

    /**
     * 课程
     */
    // 课程数量标签
    private TextView periodLabel;
    // 统计时间段
    private TextView periodStartText;
    /**
     * Both labels are clickable and open the date picker for their own bound; updatePeriodLabels
     * sets their text.
     */
    private TextView periodEndText;
    // 开始日期
    private long periodStart;
    // 结束日期
    private long periodEnd;

    /**
     * Quick range buttons: each one sets both periodStart and periodEnd and then redraws the list.
     */
    private Button weekBtn;
    private Button monthBtn;
    private Button yearBtn;
    private Button wholePeriodBtn;

    // 课程列表
    private ListView lessonList;

    // 增加课程按钮
    private Button addLessonBtn;

    /**
     * Created on the first refreshLessonList call; later calls only notify it, because it reads
     * periodLessons directly by position.
     */
    private LessonAdapter lessonAdapter;

    /**
     * Must be set before the fragment resumes. The value -1 makes fetchMember skip the network
     * fetch.
     */
    public void setMemberUid(int uid) {
        // Only stored here; nothing is reloaded until onResume reads it.
        memberUid = uid;
    }

    /**
     * Show loading
     */
    public void showLoading(Boolean isLoading) {
        // progressArea is null until onCreateView has run, and views are left alone once the
        // fragment is detached or the activity is finishing.
        if (progressArea != null && getActivity() != null && !getActivity().isFinishing()) {
            if (isLoading) {
                progressArea.setVisibility(View.VISIBLE);
            } else {
                progressArea.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_member_lesson, container, false);

        // Values come first because the colors and default range are read later by
        // refreshMemberInfo and refreshLessonList, which run from onResume once these views exist.
        initValues();
        initViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // load
        loadMember();
        // The cached member is shown first by loadMember. This fetch then refreshes it from
        // the server and redraws it.
        fetchMember();
        // Lessons are requested alongside the member fetch, not after it, since the list does not
        // depend on the member result.
        loadLessons();
    }


    /**
     * Init values
     */
    private void initValues() {
        // Start as empty lists so that a range button pressed before the first server reply
        // filters nothing instead of reading null.
        allLessons = new ArrayList<>();
        periodLessons = new ArrayList<>();

        nowMillis = AppUtils.getCurrentTime();
        // With a day start of T, todayEnd is T + 86,400,000 - 1,000 = T + 86,399,000, one second
        // before the next day begins.
        todayEnd = AppUtils.getTodayStart() + 24 * 60 * 60 * 1000 - 1000;

        normalTextColor = AppUtils.getColor(R.color.text_color_normal_black, getContext());
        grayTextColor = AppUtils.getColor(R.color.text_color_cancel_gray, getContext());
        mainColor = AppUtils.getColor(R.color.main_color, getContext());

        // Start 0 and end todayEnd form the default whole range, so any lesson starting between 0
        // and the end of today passes filterLessons; selectWholePeriod restores this pair.
        periodStart = 0;
        periodEnd = todayEnd;
    }


    /**
     * Init views
     */
    private void initViews() {
        // Found before the other views so showLoading has a target by the time onResume starts
        // requests.
        progressArea = (RelativeLayout) rootView.findViewById(R.id.fragment_lesson_progress_area);

        initPeriodViews();
        initMemberViews();
        initLessonList();
        initAddButton();
    }

    /**
     * Make lesson detail item list view
     */
    private View makeDetailItem(final int nameRes, final int lessonId, final int coachId, final String content, final Lesson lesson) {
        // nameRes is both the label and the row's kind: the click hands it to dispatchLessonClick,
        // whose switch compares it with the coach, start-time and end-time string ids. content is
        // shown and also passed on, so on time rows the displayed text is what pickStartTime or
        // pickEndTime parses back into milliseconds.
        LinearLayout item = (LinearLayout) View.inflate(getContext(), R.layout.item_member_detail_input_lv, null);
        // 名字
        TextView nameText = (TextView) item.findViewById(R.id.tv_member_detail_name);
        // 内容
        TextView contentText = (TextView) item.findViewById(R.id.tv_member_detail_content);

        nameText.setText(nameRes);
        contentText.setText(content);
        nameText.setTextColor(normalTextColor);
        contentText.setTextColor(normalTextColor);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchLessonClick(nameRes, content, lessonId, coachId, lesson);
            }
        });

        return item;
    }

    /**
     * Make information item view
     */
    private View makeInfoItem(int nameRes, String content, boolean isActive) {
        // isActive only chooses the text color for both halves: normal for a valid member, gray
        // otherwise.
        LinearLayout item = (LinearLayout) View.inflate(getContext(), R.layout.item_text_view_20dp_ll, null);
        // left text
        TextView left = (TextView) item.findViewById(R.id.tv_left);
        // right text
        TextView right = (TextView) item.findViewById(R.id.tv_right);

        left.setText(nameRes);
        right.setText(content);

        if (isActive) {
            left.setTextColor(normalTextColor);
            right.setTextColor(normalTextColor);
        } else {
            left.setTextColor(grayTextColor);
            right.setTextColor(grayTextColor);
        }

        return item;
    }

    /**
     * Init member views
     */
    private void initMemberViews() {
        // 头像
        headImage = (CircularImageView) rootView.findViewById(R.id.civ_member_detail_head);
        // 会员姓名
        nameText = (TextView) rootView.findViewById(R.id.tv_member_detail_name);
        // 电话号码
        phoneText = (TextView) rootView.findViewById(R.id.tv_member_detail_phone);
        // 是否被屏蔽
        blockText = (TextView) rootView.findViewById(R.id.tv_member_detail_is_block);
        // contentArea
        contentArea = (LinearLayout) rootView.findViewById(R.id.ll_member_content_detail_area);
    }

    /**
     * Init lesson list
     */
    private void initLessonList() {
        lessonList = (ListView) rootView.findViewById(R.id.lv_member_lesson);
    }

    /**
     * Init add button
     */
    private void initAddButton() {
        addLessonBtn = (Button) rootView.findViewById(R.id.btn_add_member_lesson);

        addLessonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddLesson();
            }
        });
    }

    /**
     * Init period views
     */
    private void initPeriodViews() {
        periodLabel = (TextView) rootView.findViewById(R.id.member_period_label);

        periodStartText = (TextView) rootView.findViewById(R.id.member_period_start);
        periodEndText = (TextView) rootView.findViewById(R.id.member_period_end);

        weekBtn = (Button) rootView.findViewById(R.id.btn_this_week);
        monthBtn = (Button) rootView.findViewById(R.id.btn_this_month);
        yearBtn = (Button) rootView.findViewById(R.id.btn_this_year);
        wholePeriodBtn = (Button) rootView.findViewById(R.id.btn_whole_period);

        // 开始日期
        periodStartText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickStartDate();
            }
        });

        // 结束日期
        periodEndText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickEndDate();
            }
        });

        // Week, month and year ranges end at the current time from AppUtils, while the default and
        // whole-period ranges end at todayEnd.
        weekBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectThisWeek();
            }
        });

        monthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectThisMonth();
            }
        });

        yearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectThisYear();
            }
        });

        wholePeriodBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWholePeriod();
            }
        });
    }

    /**
     * Load member
     */
    private void loadMember() {
        // When getMember returns null, refreshMemberInfo returns early and the header keeps
        // whatever it showed before.
        member = DayMemberModule.getInstance().getMember(memberUid, getContext());
        refreshMemberInfo();
    }

    /**
     * Fetch member
     */
    private void fetchMember() {
        if (memberUid != -1) {
            showLoading(true);
            DayMemberModule.getInstance().fetchMemberDetail(memberUid,
                    getContext(), new ChoiceListCallback() {
                @Override
                public void onError(ResponseStatus responseStatus) {
                    // 刷新错误
                    if (getActivity() == null) {
                        return;
                    }
                    showLoading(false);

                    AppUtils.showError(getActivity(), responseStatus);
                }

                @Override
                public void onSuccess(ArrayList<Member2> members) {
                    // Views are touched only while the fragment is attached to a live activity,
                    // because the callback can arrive after it is detached or finishing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // 刷新数据
                        showLoading(false);

                        // The members list handed to this callback is not read; loadMember reads
                        // the member again through DayMemberModule.getMember and redraws the
                        // header.
                        loadMember();
                    }
                }
            });
        }
    }

    /**
     * Load lessons
     */
    private void loadLessons() {
        showLoading(true);

        // The fixed 0 and 30 go to listLessons unchanged; filtering by range and sorting happen
        // afterwards in this fragment, not on the server.
        LessonRecordManager.getInstance().listLessons(memberUid, 0, 30, getContext(), new OptionListCallback() {
            @Override
            public void onError(ResponseStatus responseStatus) {
                if (getActivity() == null) {
                    return;
                }
                showLoading(false);

                AppUtils.showError(getActivity(), responseStatus);
            }

            @Override
            public void onSuccess(ArrayList<Lesson> newList) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    showLoading(false);

                    // The new list replaces the old one as a whole, so after a delete or edit the
                    // list holds only what the server sent back.
                    allLessons = newList;

                    // All arrived, refresh view
                    refreshLessonList();
                }
            }
        });
    }


    /**
     * Click add button
     */
    private void openAddLesson() {
        // Only the member uid goes to the add screen; when that screen closes, onResume reloads
        // both the member and the lessons.
        Intent toAddLessonActivity = new Intent(getContext(), AddMemberLessonActivity.class);
        toAddLessonActivity.putExtra("send_add_member_lesson_uid", memberUid);
        startActivity(toAddLessonActivity);
    }

    /**
     * Pick start date
     */
    private void pickStartDate() {
        // The string id serves both as the picker title and as the flag that tells showDatePicker
        // which bound the chosen date replaces.
        showDatePicker(R.string.txt_start_time);
    }

    /**
     * Pick end date
     */
    private void pickEndDate() {
        showDatePicker(R.string.txt_end_time);
    }

    /**
     * Select this week
     */
    private void selectThisWeek() {
        // End is taken before start, both from AppUtils, and the list is refiltered right away
        // from the lessons already loaded.
        periodEnd = AppUtils.getCurrentTime();
        periodStart = AppUtils.getWeekStart();
        refreshLessonList();
    }

    /**
     * Select this month
     */
    private void selectThisMonth() {
        periodEnd = AppUtils.getCurrentTime();
        periodStart = AppUtils.getMonthStart();
        refreshLessonList();
    }

    /**
     * Select this year
     */
    private void selectThisYear() {
        periodEnd = AppUtils.getCurrentTime();
        periodStart = AppUtils.getYearStart();
        refreshLessonList();
    }

    /**
     * Select whole period
     */
    private void selectWholePeriod() {
        // Same pair as initValues sets, so this button undoes any custom or quick range.
        periodEnd = todayEnd;
        periodStart = 0;
        refreshLessonList();
    }


    /**
     * Delete lesson
     */
    private void confirmDeleteLesson(final int lessonId) {
        final ConfirmDialog dialog = new ConfirmDialog(getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        // The message, background and button listeners are applied to the dialog only after show()
        // has been called on it.
        dialog.show();

        dialog.setMessage(R.string.text_confirm_delete);

        dialog.getWindow().setBackgroundDrawableResource(R.drawable.radius_13dp_dialog_bg_white);

        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the request starts, so only the spinner is
                // visible while the delete runs.
                dialog.dismiss();

                showLoading(true);
                LessonRecordManager.getInstance().deleteLesson(lessonId, getContext(), new OptionListCallback() {
                    @Override
                    public void onError(ResponseStatus responseStatus) {
                        showLoading(false);

                        // This one server code gets its own toast text; every other failure goes
                        // through AppUtils.showError.
                        if (responseStatus.getCode() == ResponseStatus.DayDataCode.DAY_DATA_NOT_DELETE_OR_MODIFY_LESSON) {
                            AppUtils.showToast(getContext(), R.string.text_not_delete_lesson);
                        } else {
                            AppUtils.showError(getActivity(), responseStatus);
                        }

                    }

                    @Override
                    public void onSuccess(ArrayList<Lesson> newList) {
                        // The newList argument is not read; fetchMember and loadLessons below pull
                        // the member and the list again from the server.
                        showLoading(false);

                        AppUtils.showToast(getContext(), R.string.text_delete_success);

                        // reload member
                        fetchMember();

                        // reload lessons
                        loadLessons();
                    }
                });
            }
        });
    }

    /**
     * Lesson detail item click listener
     */
    private void dispatchLessonClick(int type, String originTime, final int lid, final int cid, final Lesson lesson) {
        // type is the string resource id of the tapped row; an id outside the three cases matches
        // no branch and the tap does nothing.
        switch (type) {
            case R.string.text_lesson_start_time:
                // 课程开始时间
                pickStartTime(type, originTime, lid, cid, lesson);
                break;
            case R.string.text_lesson_end_time:
                // 课程结束时间
                pickEndTime(type, originTime, lid, cid, lesson);
                break;
            case R.string.coach:
                // 教练
                openCoachSelect(lid, cid);
                break;
        }
    }

    /**
     * Pick start time
     */
    private void pickStartTime(int type, String originTime, final int lid, final int cid, final Lesson lesson) {
        // originTime is the row's displayed text, turned into milliseconds by
        // AppUtils.parseDateTime; showLessonTimePicker opens on that time only when the result is
        // above 0.
        showLessonTimePicker(type, AppUtils.parseDateTime(originTime), lid, cid, lesson);
    }

    /**
     * Pick end time
     */
    private void pickEndTime(int type, String originTime, final int lid, final int cid, final Lesson lesson) {
        showLessonTimePicker(type, AppUtils.parseDateTime(originTime), lid, cid, lesson);
    }

    /**
     * 选择教练
     */
    private void openCoachSelect(int lid, int cid) {
        // Extras carry the member uid, lesson id and coach id; request_start_type is 1 here and 2
        // in openCardSelect.
        Intent toSelectCoach = new Intent(getContext(), SelectMemberCoachActivity.class);
        toSelectCoach.putExtra("request_start_type", 1);

        toSelectCoach.putExtra("send_select_coach_uid", memberUid);

        toSelectCoach.putExtra("send_select_coach_lid", lid);

        toSelectCoach.putExtra("send_select_coach_cid", cid);

        startActivity(toSelectCoach);
    }

    /**
     * Select card
     */
    private void openCardSelect(int mid, int lid, int cid) {
        // mid is the lesson's member card id, taken from the row's card area in getView.
        Intent toSelectCard = new Intent(getContext(), SelectMemberCardActivity.class);
        toSelectCard.putExtra("request_start_type", 2);
        toSelectCard.putExtra("send_select_lesson_mid", mid);
        toSelectCard.putExtra("send_select_lesson_id", lid);
        toSelectCard.putExtra("send_select_lesson_cid", cid);
        toSelectCard.putExtra("send_select_lesson_uid", memberUid);
        startActivity(toSelectCard);
    }

    /**
     * Modify lesson
     */
    private void modifyLesson(int lid, int cid, String key, String value) {
        showLoading(true);

        // key names the lesson field and value is its new content as text; the time picker passes
        // "start_time" or "end_time" with a count of seconds. Success reloads only the lessons,
        // not the member.
        LessonRecordManager.getInstance().modifyLesson(lid, cid, key, value, memberUid, getContext(), new OptionListCallback() {
            @Override
            public void onError(ResponseStatus responseStatus) {
                showLoading(false);

                if (responseStatus.getCode() == ResponseStatus.DayDataCode.DAY_DATA_NOT_DELETE_OR_MODIFY_LESSON) {
                    AppUtils.showToast(getContext(), R.string.text_not_modify_lesson);
                } else {
                    AppUtils.showError(getActivity(), responseStatus);
                }
            }

            @Override
            public void onSuccess(ArrayList<Lesson> lessons) {
                showLoading(false);

                AppUtils.showToast(getContext(), R.string.text_modify_success);

                // 更新列表
                loadLessons();
            }
        });
    }

    /**
     * Refresh member information
     */
    private void refreshMemberInfo() {
        // With no cached member there is nothing to show yet.
        if (member == null) {
            return;
        }
        // A member is valid unless the remaining count is exactly 0 or the validity time is
        // earlier than nowMillis, which was fixed when the view was created. Example: remain 5
        // with a validate time before nowMillis still yields invalid and gray text.
        boolean isValid = true;

        if (member.getRemain() == 0 ||
                member.getValidate() < nowMillis) {
            isValid = false;
        }

        // 头像
        headImage.setImageResource(R.mipmap.mei_splash);
        // A bundled image is set first, then BitmapLoader gets the member's image path and name to
        // display into the same view.
        BitmapLoader.getInstance().displayImage(member.getImagePath(), member.getImg(), getContext(), headImage);

        if (isValid) {
            nameText.setTextColor(normalTextColor);
            phoneText.setTextColor(normalTextColor);
        } else {
            nameText.setTextColor(grayTextColor);
            phoneText.setTextColor(grayTextColor);
        }

        // 名字
        if (!member.getName().isEmpty()) {
            nameText.setText(member.getName());
        } else {
            nameText.setText(R.string.text_member_name);
        }
        // 电话号码
        if (!member.getPhone().isEmpty()) {
            phoneText.setText(member.getPhone());
        } else {
            phoneText.setText(R.string.text_phone);
        }

        // 是否有效
        if (isValid) {
            blockText.setText(R.string.text_validate);
            blockText.setTextColor(mainColor);
        } else {
            blockText.setText(R.string.text_invalid);
            blockText.setTextColor(grayTextColor);
        }

        // Cleared first because this method can run more than once per resume, with the cached
        // member and then the fetched one, and the rows would otherwise pile up.
        contentArea.removeAllViews();

        // The remaining count is shown as a plain integer, e.g. 12 becomes "12", in the same color
        // as the validity state.
        LinearLayout lessonRemainItem = (LinearLayout) makeInfoItem(R.string.text_lesson_remain, Integer.toString(member.getRemain()),
                isValid);
        contentArea.addView(lessonRemainItem);

        LinearLayout dateEndItem = (LinearLayout) makeInfoItem(R.string.text_validate_date, AppUtils.formatDate(member.getValidate()),
                isValid);
        contentArea.addView(dateEndItem);
    }

    /**
     * Refresh lesson list
     */
    private void refreshLessonList() {
        // Labels are set before filtering, so the label text, the count and the list all reflect
        // the same periodStart and periodEnd.
        updatePeriodLabels();
        filterLessons();

        if (lessonAdapter == null) {
            lessonAdapter = new LessonAdapter();
            lessonList.setAdapter(lessonAdapter);
        } else {
            lessonAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Update period labels
     */
    private void updatePeriodLabels() {
        // A start of 0 or less shows the open-time label instead of a date. An end at or after the
        // start of today shows the today label, so both todayEnd and the current time set by the
        // quick buttons read as today.
        if (periodStart <= 0) {
            periodStartText.setText(R.string.text_time_open_time);
        } else {
            periodStartText.setText(AppUtils.formatDate(periodStart));
        }

        if (periodEnd >= AppUtils.getTodayStart()) {
            periodEndText.setText(R.string.text_time_today);
        } else {
            periodEndText.setText(AppUtils.formatDate(periodEnd));
        }
    }

    /**
     * filter lessons
     */
    private void filterLessons() {
        // A new list is built on each call. Both bounds are inclusive, so a lesson starting
        // exactly at periodEnd is kept.
        periodLessons = new ArrayList<>();

        for (Lesson l : allLessons) {
            if (l.getStartTime() >= periodStart &&
                    l.getStartTime() <= periodEnd) {
                periodLessons.add(l);
            }
        }

        // Sorting runs on the filtered list only, and before the count is shown.
        sortLessonsDesc(periodLessons);

        // Update count
        periodLabel.setText(String.format(getString(R.string.lesson_period_count_text), periodLessons.size()));
    }

    /**
     * Sort lessons
     */
    private void sortLessonsDesc(ArrayList<Lesson> list) {
        Collections.sort(list, new Comparator<Lesson>() {
            @Override
            public int compare(Lesson self, Lesson other) {
                // The result is other minus self divided by 1000, so later start times come first.
                // Example: self at 5,000 ms and other at 2,000 ms give (2,000 - 5,000) / 1000 =
                // -3, which puts self first; starts less than 1,000 ms apart give 0 and count as
                // equal.
                return (int) ((other.getStartTime() - self.getStartTime()) / 1000);
            }
        });
    }

    /**
     * Show date picker
     */
    private void showDatePicker(final int type) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        // For the start date, the range ends at periodEnd, so a start cannot be picked after the
        // current end. For the end date, the range begins at periodStart and its upper bound stays
        // at the moment the picker is built.
        if (type == R.string.txt_start_time) {
            start.set(1979, 1, 1);

            end.setTimeInMillis(periodEnd);
        } else {
            start.setTimeInMillis(periodStart);
        }

        TimePickerView pv = new TimePickerView.Builder(getContext(), new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // 更新date
                long time = date.getTime();
                switch (type) {
                    case R.string.txt_start_time:
                        periodStart = time;
                        break;
                    case R.string.txt_end_time:
                        // 精确到23:59
                        periodEnd = time + 24 * 60 * 60 * 1000 - 1;
                        break;
                }
                // Runs for either bound, relabeling and refiltering from allLessons without a new
                // server request.
                refreshLessonList();
            }
        }).setType(TimePickerView.Type.YEAR_MONTH_DAY)
                .setTitleText(getString(type))
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTitleColor(R.color.black)
                .setCancelColor(R.color.main_color)
                .setSubmitColor(R.color.main_color)
                .setTitleSize(18)
                .setContentSize(18)
                .setRangDate(start, end)
                .build();

        Calendar now = Calendar.getInstance();
        // The picker opens on the bound being edited, not on today.
        if (type == R.string.txt_start_time) {
            now.setTimeInMillis(periodStart);
        } else {
            now.setTimeInMillis(periodEnd);
        }

        pv.setDate(now);

        pv.show();
    }

    /**
     * Show lesson time picker
     */
    private void showLessonTimePicker(final int type, long originTime,
                                      final int lid, final int cid,
                                      final Lesson lesson) {

        TimePickerView pv = new TimePickerView.Builder(getContext(), new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // 更新date
                long time = date.getTime();
                switch (type) {
                    case R.string.text_lesson_start_time:
                        // 课程开始时间，要小于结束时间
                        if (time < lesson.getEndTime()) {
                            // 开始时间小于结束时间
                            modifyLesson(lid, cid, "start_time", Long.toString(time / 1000));
                        } else {
                            // 开始时间必须小于结束时间
                            AppUtils.showToast(getContext(), R.string.text_start_time_must_be_end_time);
                        }
                        break;
                    case R.string.text_lesson_end_time:
                        // 课程结束时间, 要大于开始时间
                        if (lesson.getStartTime() < time) {
                            // 开始时间小于结束时间
                            modifyLesson(lid, cid, "end_time", Long.toString(time / 1000));
                        } else {
                            // 开始时间必须小于结束时间
                            AppUtils.showToast(getContext(), R.string.text_start_time_must_be_end_time);
                        }
                        break;
                }
            }
        }).setType(TimePickerView.Type.YEAR_MONTH_DAY_HOUR_MIN)
                .setTitleText(getString(type))
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTitleColor(R.color.black)
                .setCancelColor(R.color.main_color)
                .setSubmitColor(R.color.main_color)
                .setTitleSize(18)
                .setContentSize(18)
                .build();

        // A parsed value of 0 or less leaves the picker on its own default date.
        if (originTime > 0) {
            Calendar now = Calendar.getInstance();
            now.setTime(new Date(originTime));
            pv.setDate(now);
        }

        pv.show();
    }


    /**
     * Member lesson holder
     */
    private class MemberLessonHolder {
        TextView lessonNameText;
        TextView confirmText;
        Button deleteBtn;
        RelativeLayout cardTypeArea;
        TextView cardNameText;
        TextView cardPriceText;
        /**
         * 课程详情区域
         */
        LinearLayout detailArea;


        /**
         * Each child view is looked up once per inflated row; getView then reuses this holder
         * through the view's tag.
         */
        MemberLessonHolder(View rootView) {
            lessonNameText = (TextView) rootView.findViewById(R.id.tv_member_lesson_name);
            confirmText = (TextView) rootView.findViewById(R.id.tv_member_lesson_is_confirm);
            deleteBtn = (Button) rootView.findViewById(R.id.btn_member_lesson_delete);
            cardTypeArea = (RelativeLayout) rootView.findViewById(R.id.rl_member_lesson_card_type_area);
            cardNameText = (TextView) rootView.findViewById(R.id.tv_member_lesson_card_name);
            cardPriceText = (TextView) rootView.findViewById(R.id.tv_member_lesson_card_price);
            detailArea = (LinearLayout) rootView.findViewById(R.id.ll_member_lesson_detail_area);
        }
    }

    /**
     * Lesson adapter
     */
    private class LessonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count is the size of the filtered list, so an empty range gives an empty
            // list view.
            return periodLessons.size() > 0 ? periodLessons.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built in getView straight from periodLessons by position; no item object or
            // row id is supplied here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Lesson lesson = periodLessons.get(position);
            CardType cardType = lesson.getCardType();

            MemberLessonHolder holder;

            // A new row is inflated only when the ListView has none to recycle; a recycled row
            // brings its holder back from its tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_member_lesson_lv, null);
                holder = new MemberLessonHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MemberLessonHolder) convertView.getTag();
            }

            // Visibility is set in both branches because a recycled row can still carry the
            // previous lesson's state.
            if (lesson.isConfirmed()) {
                // 已经确认
                holder.confirmText.setVisibility(View.GONE);
            } else {
                // 还没确认
                holder.confirmText.setVisibility(View.VISIBLE);
            }

            // 删除按钮
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                // Listeners are set on every bind, not only on inflate, so that a recycled row
                // acts on the lesson it now shows.
                @Override
                public void onClick(View v) {
                    confirmDeleteLesson(lesson.getId());
                }
            });

            // 选择卡类型
            holder.cardTypeArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCardSelect(lesson.getMemberCardId(), lesson.getId(), lesson.getCoachId());
                }
            });

            // 卡名字
            if (!cardType.getName().isEmpty()) {
                holder.cardNameText.setText(cardType.getName());
            } else {
                holder.cardNameText.setText(R.string.text_member_card_type);
            }

            // 价格
            holder.cardPriceText.setText(String.format(getString(R.string.text_RMB), cardType.getPrice()));

            // 课程详情
            holder.detailArea.removeAllViews();

            // 教练
            LinearLayout coachItem = (LinearLayout) makeDetailItem(R.string.coach, lesson.getId(), lesson.getCoachId(),
                    lesson.getCoachName(), lesson);
            // detailArea was emptied just above, so a recycled row holds only the coach, start and
            // end rows of the current lesson, in that order.
            holder.detailArea.addView(coachItem);

            // 开始时间
            LinearLayout startItem = (LinearLayout) makeDetailItem(R.string.text_lesson_start_time, lesson.getId(), lesson.getCoachId(),
                    AppUtils.formatDateTime(lesson.getStartTime()), lesson);
            holder.detailArea.addView(startItem);

            // 结束时间
            LinearLayout endItem = (LinearLayout) makeDetailItem(R.string.text_lesson_end_time, lesson.getId(), lesson.getCoachId(),
                    AppUtils.formatDateTime(lesson.getEndTime()), lesson);
            holder.detailArea.addView(endItem);

            return convertView;
        }
    }
}
