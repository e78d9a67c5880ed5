/*
 * Adds a member card for an existing member whose uid and phone arrive in the starting intent. The
 * card type comes back from SelectMemberCardTypeActivity through onActivityResult, and the lesson
 * count is typed. The buy and deadline dates are picked in two rows that refreshDetailArea
 * rebuilds after each pick. The confirm button runs submit, which sends everything through
 * DayMemberModule.addMemberCard once validateInput passes. onCreate must call initData, initViews
 * and initListeners in that order: the rows need the colors and -1 dates from initData, and the
 * listener needs the button found in initViews.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.taltalia.everyday.manage.jiaheng.api.CardType;
import com.taltalia.everyday.manage.jiaheng.api.ChoiceListCallback;
import com.taltalia.everyday.manage.jiaheng.api.DayMemberModule;
import com.taltalia.everyday.manage.jiaheng.api.Member2;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 添加会员卡
 * 第一栏选择会员卡类别
 * 第二栏写入课数量
 * 第三栏选择购卡和到期时间
 */
public class AddMemberCardActivity extends CommonActionBarActivity {
    private TextView cardNameText;
    private TextView cardPriceText;
    private EditText lessonCountInput;
    private Button confirmButton;
    private LinearLayout detailArea;

    // color
    private int normalTextColor;
    private int cancelTextColor;

    // member card information
    private int memberUid;
    /**
     * Builder values: -1 means not chosen for the card type and for both dates.
     */
    private int cardTypeId;
    /**
     * Phone from the intent, passed unchanged to addMemberCard together with memberUid.
     */
    private String phone;
    private long buyTime;
    private long deadlineTime;


    private void initListeners() {
        bindConfirmButton();
    }

    /**
     * Reads the member uid (default -1) and phone from the intent. It resets the card type and
     * dates to -1 so validateInput can tell they were never picked.
     */
    private void initData() {

        normalTextColor = AppUtils.getColor(R.color.text_color_normal_black, getBaseContext());
        cancelTextColor = AppUtils.getColor(R.color.text_color_cancel_gray, getBaseContext());

        Intent intent = getIntent();
        memberUid = intent.getIntExtra("send_add_member_card_uid", -1);
        phone = intent.getStringExtra("send_add_member_card_phone");
        cardTypeId = -1;
        buyTime = -1;
        deadlineTime = -1;
    }

    private void initViews() {
        initTitle();
        findViews();
        findConfirmButton();
    }

    private void initTitle() {
        setTitle(R.string.text_add_new_member_card);
    }

    /**
     * refreshDetailArea at the end builds the first two empty date rows; without it the detail
     * area stays empty and no date can be picked.
     */
    private void findViews() {

        RelativeLayout cardTypeArea = findViewById(R.id.rl_add_member_card_type_area);
        cardNameText = findViewById(R.id.tv_add_member_card_name);
        cardPriceText = findViewById(R.id.tv_add_member_card_price);
        lessonCountInput = findViewById(R.id.et_add_member_card_lesson_count);
        detailArea = findViewById(R.id.ll_add_member_card_detail_area);

        // view bind
        cardTypeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCardTypePicker();
            }
        });
        lessonCountInput.setKeyListener(new AppUtils.DigitKeyListener());

        // default detail area child views
        refreshDetailArea(buyTime, deadlineTime);
    }

    private void findConfirmButton() {
        confirmButton = findViewById(R.id.btn_confirm_add_member_card);
    }

    private void bindConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Start type 1 and request code 101 match the only branch in onActivityResult. The current
     * cardTypeId is sent as send_add_member_tid.
     */
    private void openCardTypePicker() {
        Intent intent = new Intent(this, SelectMemberCardTypeActivity.class);
        intent.putExtra("request_start_type", 1);
        intent.putExtra("send_add_member_tid", cardTypeId);
        startActivityForResult(intent, 101);
    }

    /**
     * Validate and submit the new member card
     */
    private void submit() {
        if (validateInput()) {
            setProgressVisible(true);
            // Call this only after validateInput passes, so the lesson count is non-empty and fits
            // an int when parseInt runs.
            DayMemberModule.getInstance().addMemberCard(phone, memberUid, cardTypeId, this.buyTime,
                    this.deadlineTime, Integer.parseInt(getLessonCount()), this, new ChoiceListCallback() {
                        @Override
                        public void onSuccess(ArrayList<Member2> list) {
                            setProgressVisible(false);
                            AppUtils.showToast(getBaseContext(), R.string.text_add_member_card_success);
                            finish();
                        }

                        @Override
                        public void onError(ResponseStatus status) {
                            setProgressVisible(false);
                            AppUtils.showError(AddMemberCardActivity.this, status);
                        }
                    });
        }
    }

    /**
     * Detail 栏点击后弹出时间选择
     */
    private void openStartTimePicker() {
        showDatePicker(R.string.text_select_member_card_start_time, this.buyTime);
    }

    private void openEndTimePicker() {
        showDatePicker(R.string.text_select_member_card_end_time, this.deadlineTime);
    }

    /**
     * Validation and utils
     */
    private boolean validateInput() {
        // Runs the same card checks, in the same order, as the add-member screen: a type is
        // chosen, the lesson count is non-empty and under 10 characters, both dates are set, and
        // the buy time is strictly before the deadline. Only the first failure gets a toast.
        boolean check = false;
        if (cardTypeId == -1) {
            AppUtils.showToast(this.getBaseContext(), R.string.text_please_select_member_card_type);
        } else if (getLessonCount().isEmpty() || getLessonCount().length() >= 10) {
            AppUtils.showToast(this.getBaseContext(), R.string.text_please_input_lesson_count);
        } else if (buyTime == -1) {
            AppUtils.showToast(this.getBaseContext(), R.string.text_please_select_buy_member_card_date);
        } else if (deadlineTime == -1) {
            AppUtils.showToast(this.getBaseContext(), R.string.text_please_select_deadline_date);
        } else if (buyTime >= deadlineTime) {
            AppUtils.showToast(this.getBaseContext(), R.string.text_start_must_be_end);
        } else {
            check = true;
        }
        return check;
    }

    private String getLessonCount() {
        return lessonCountInput.getText().toString();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect r = new Rect();
                v.getGlobalVisibleRect(r);
                if (!r.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Only request 101 is handled, and only on RESULT_OK. The labels update only when
     * DayMemberModule returns a card type for the returned id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    cardTypeId = data.getIntExtra("result_select_tid", -1);
                    CardType cardType = DayMemberModule.getInstance().getMemberCardType(cardTypeId, this);
                    if (cardType != null) {
                        cardNameText.setText(cardType.getName());
                        cardPriceText.setText(String.format(getString(R.string.text_RMB), cardType.getPrice()));
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_memebercard);
        initData();
        initViews();
        initListeners();
    }

    // area init
    private View createDetailItem(final int titleRes, String content) {
        // Each row is inflated fresh and tied to its title resource, which onDetailClick uses to
        // choose the buy-time or deadline picker.
        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.item_member_detail_input_lv, null);
        TextView nameText = layout.findViewById(R.id.tv_member_detail_name);
        TextView contentText = layout.findViewById(R.id.tv_member_detail_content);
        nameText.setText(titleRes);
        contentText.setText(content);

        // Titles use the normal color and content uses the gray cancel color, both loaded in
        // initData.
        nameText.setTextColor(this.normalTextColor);
        contentText.setTextColor(this.cancelTextColor);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDetailClick(titleRes);
            }
        });
        return layout;
    }

    /**
     * Maps the row title to its date picker; a title with no matching case does nothing.
     */
    private void onDetailClick(int titleRes) {
        switch (titleRes) {
            case R.string.text_buy_member_card_time:
                // start time
                openStartTimePicker();
                break;
            case R.string.text_member_card_deadline:
                openEndTimePicker();
                break;
        }
    }

    /**
     * The chosen date goes into buyTime or deadlineTime depending on titleRes, and then both rows
     * are rebuilt. A preset is applied only for positive times, so -1 and 0 leave the picker on
     * its default date.
     */
    private void showDatePicker(final int titleRes, final long currentTime) {
        TimePickerView pickerView = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                long timeStamp = date.getTime();
                switch (titleRes) {

                    case R.string.text_select_member_card_start_time:
                        // select member card start time
                        buyTime = timeStamp;
                        refreshDetailArea(buyTime, deadlineTime);
                        break;
                    case R.string.text_select_member_card_end_time:
                        // select member card end time
                        deadlineTime = timeStamp;
                        refreshDetailArea(buyTime, deadlineTime);
                        break;
                }
            }
        }).setType(TimePickerView.Type.YEAR_MONTH_DAY) // 默认年月日
                .setTitleText(getString(titleRes)) // title
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTitleColor(R.color.black)
                .setCancelColor(R.color.main_color)
                .setSubmitColor(R.color.main_color)
                .setTitleSize(18)
                .setContentSize(18)
                .build(); // 创建timePickerView

        if (currentTime > 0) {
            Calendar now = Calendar.getInstance();
            now.setTime(new Date(currentTime));
            pickerView.setDate(now);
        }
        pickerView.show();
    }

    /**
     * Rebuilds both rows from scratch on every call, so removeAllViews must come first or the rows
     * would pile up. A -1 time shows as empty text and any other time goes through
     * AppUtils.formatDate: after picking only a buy time, the deadline row stays blank.
     */
    private void refreshDetailArea(long start, long end) {
        String startString = start == -1?"": AppUtils.formatDate(start);
        String endString = end == -1? "":AppUtils.formatDate(end);

        detailArea.removeAllViews();
        detailArea.addView(createDetailItem(R.string.text_buy_member_card_time, startString));
        detailArea.addView(createDetailItem(R.string.text_member_card_deadline, endString));
    }
}
