/*
 * Collects a member's basic profile and, unless the screen was opened with add_member_type 2, a
 * member card, then sends them through DayMemberModule. Each picker writes its choice both into a
 * builder field and into the matching label. Sex and dates come from in-screen pickers, while
 * coach and card type come back from separate selection activities through onActivityResult. The
 * builder fields start at -1 to mean "not chosen", and validateInput and the pickers test for
 * that. On confirm, validateInput gates the send; type 1 calls addMember, and any other type calls
 * setSupplementUser for the uid passed in.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.CardType;
import com.taltalia.everyday.manage.jiaheng.api.ChoiceListCallback;
import com.taltalia.everyday.manage.jiaheng.api.CoachRepository;
import com.taltalia.everyday.manage.jiaheng.api.DayMemberModule;
import com.taltalia.everyday.manage.jiaheng.api.Member2;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils.DigitKeyListener;
import com.taltalia.everyday.manage.jiaheng.util.IdCardValidator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 新建会员/添加补充资料
 */
public class AddMemberActivity extends CommonActionBarActivity {

    // determine what to dod in this activity
    private int memberType;

    // uid which is to supplement
    private int uidToSupplement;

    // input
    private EditText nameInput;
    private EditText phoneInput;
    private TextView coachText;
    private TextView sexText;
    private EditText heightInput;
    private TextView birthdayText;
    private EditText idCardInput;

    private LinearLayout memberCardArea;
    private TextView cardNameText;
    private TextView cardPriceText;
    private EditText lessonCountInput;
    private TextView buyTimeText;
    private TextView deadlineText;

    // builder
    private int sex; // 1 是男
    /**
     * Coach id returned by the coach selection screen; it stays -1 until one is picked and is sent
     * as -1 when none is.
     */
    private int coachId;
    private long birthday; // unix millis
    /**
     * Card type id returned by the card type selection screen; it is also sent back to that screen
     * as send_add_member_tid when the screen is reopened.
     */
    private int cardTypeId;
    /**
     * Start and end are compared as raw millisecond values in validateInput, which requires the
     * start to be strictly earlier.
     */
    private long cardStartTime; // unix millis
    private long cardEndTime; // unix millis

    // set members
    private void initDefaults() {
        // Every builder field uses -1 as "not chosen". The pickers skip presetting while a field
        // is -1, validateInput rejects an unset card type or date, and the send calls pass -1
        // through for an unset sex, coach or birthday.
        sex = -1;
        coachId = -1;
        birthday = -1;
        cardTypeId = -1;
        cardStartTime = -1;
        cardEndTime = -1;
    }

    private void initViews() {
        initTitleBar();
        initBasicSection();
    }

    private void initTitleBar() {
        setTitle(R.string.text_add_member);
        setConfirmText(R.string.text_confirm);
        setSaveEnabled(true);
    }

    private void initBasicSection() {
        findBasicViews();
        findCardViews();
    }

    /**
     * The coach, sex and birthday rows are clickable containers that open pickers; the text views
     * inside them only display the current choice.
     */
    private void findBasicViews() {
        nameInput = findViewById(R.id.et_add_member_name);
        phoneInput = findViewById(R.id.et_add_member_phone);
        RelativeLayout coachArea = findViewById(R.id.rl_add_member_coach);
        coachText = findViewById(R.id.tv_add_member_coach);
        RelativeLayout sexArea = findViewById(R.id.rl_add_member_sex);
        sexText = findViewById(R.id.tv_add_member_sex);
        heightInput = findViewById(R.id.et_add_member_height);
        RelativeLayout birthdayArea = findViewById(R.id.rl_add_member_birthday);
        birthdayText = findViewById(R.id.tv_add_member_birthday);
        idCardInput = findViewById(R.id.et_add_member_id_card);

        // view bind
        phoneInput.setKeyListener(new DigitKeyListener());
        coachArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCoachSelect();
            }
        });
        sexArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSexPicker();
            }
        });
        heightInput.setKeyListener(new DigitKeyListener());
        birthdayArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBirthdayPicker();
            }
        });
        // The ID card field gets a TransformationMethod from AppUtils, which changes how the typed
        // text is displayed without changing what getIdCard reads.
        idCardInput.setTransformationMethod(new AppUtils.IdCardTransformationMethod());
    }

    /**
     * This must run after memberType is read in onCreate, because memberType decides whether the
     * card section is shown. The card views are still bound and given listeners when the section
     * is hidden.
     */
    private void findCardViews() {
        memberCardArea = findViewById(R.id.add_member_member_card_area);
        // type 2: supplement only, no member card area
        if (memberType == 2) {
            memberCardArea.setVisibility(View.GONE);
        } else {
            memberCardArea.setVisibility(View.VISIBLE);
        }

        RelativeLayout cardTypeArea = findViewById(R.id.rl_add_member_card_type);
        cardNameText = findViewById(R.id.tv_add_member_card_name);
        cardPriceText = findViewById(R.id.tv_add_member_card_price);
        lessonCountInput = findViewById(R.id.et_add_member_card_lesson_count);
        RelativeLayout buyTimeArea = findViewById(R.id.rl_add_member_card_buy_time);
        buyTimeText = findViewById(R.id.tv_add_member_buy_time);
        RelativeLayout deadlineArea = findViewById(R.id.rl_add_member_card_deadline_time);
        deadlineText = findViewById(R.id.tv_add_member_deadline_time);

        // view bind
        cardTypeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCardTypePicker();
            }
        });
        lessonCountInput.setKeyListener(new DigitKeyListener());
        buyTimeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCardStartPicker();
            }
        });
        deadlineArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCardEndPicker();
            }
        });
    }

    /**
     * Request code 102 matches the coach branch in onActivityResult. The current coachId is sent
     * along, and the result comes back under the same send_select_coach_cid key.
     */
    private void openCoachSelect() {
        Intent intent = new Intent(this, SelectMemberCoachActivity.class);
        intent.putExtra("request_start_type", 2);
        intent.putExtra("send_select_coach_cid", coachId);
        startActivityForResult(intent, 102);

    }

    private void openSexPicker() {
        showOptionPicker(getSexOptions(), R.string.text_select_sex, sex);
    }

    private void openBirthdayPicker() {
        showDatePicker(R.string.text_select_birthday, this.birthday);
    }

    private void openCardTypePicker() {
        Intent intent = new Intent(this, SelectMemberCardTypeActivity.class);
        intent.putExtra("request_start_type", 2);
        intent.putExtra("send_add_member_tid", cardTypeId);
        startActivityForResult(intent, 101);
    }

    private void openCardStartPicker() {
        showDatePicker(R.string.text_select_member_card_start_time, this.cardStartTime);
    }

    private void openCardEndPicker() {
        showDatePicker(R.string.text_select_member_card_end_time, this.cardEndTime);
    }

    /**
     * Builds a one-column option picker. The selected index is looked up in options and, for the
     * sex title, compared with the localized "man" string, so sex becomes 1 for man and 0
     * otherwise. getSexOptions lists woman then man, so the sex value equals the list index: sex 1
     * preselects "man". The preset is skipped while sex is still -1.
     */
    private void showOptionPicker(final ArrayList<String> options , final int titleRes,  int selectedPosition){
        OptionsPickerView pickerView = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                String selectString = options.get(options1);
                switch (titleRes) {
                    case R.string.text_select_sex:
                        if (selectString.equals(getString(R.string.text_man))) {
                            // woman = 0
                            sex = 1;
                        } else {
                            sex = 0;
                        }
                        sexText.setText(selectString);
                        break;

                }
            }
        }).setTitleText(getString(titleRes)) // title
                .setOutSideCancelable(true)
                .setTitleColor(R.color.black)
                .setCancelColor(R.color.main_color)
                .setSubmitColor(R.color.main_color)
                .setTitleSize(18).build();

        pickerView.setPicker(options);
        if (sex != -1) {
            pickerView.setSelectOptions(selectedPosition);
        }
        pickerView.show();
    }

    /**
     * Shared by the birthday row and both card date rows. titleRes is also the key that routes the
     * chosen date to its field and label, so any new caller needs its own case here. A currentTime
     * of -1 leaves the picker on its default date; any other value is loaded through a Calendar as
     * the preselected day.
     */
    private void showDatePicker(final int titleRes, final long currentTime) {
        TimePickerView pickerView = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                long timeStamp = date.getTime();
                switch (titleRes) {
                    case R.string.text_select_birthday:
                        // select birthday
                        birthday = timeStamp;
                        birthdayText.setText(AppUtils.formatDate(timeStamp));
                        break;
                    case R.string.text_select_member_card_start_time:
                        // select member card start time
                        cardStartTime = timeStamp;
                        buyTimeText.setText(AppUtils.formatDate(timeStamp));
                        break;
                    case R.string.text_select_member_card_end_time:
                        // select member card end time
                        cardEndTime = timeStamp;
                        deadlineText.setText(AppUtils.formatDate(timeStamp));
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

        if (currentTime != -1) {
            Calendar now = Calendar.getInstance();
            now.setTime(new Date(currentTime));
            pickerView.setDate(now);
        }
        pickerView.show();
    }

    /**
     * Sends only profile fields for uidToSupplement. A blank height goes as -1, and sex, birthday
     * and coachId may still be -1 if they were never chosen. On success it shows a toast and
     * closes without setting a result.
     */
    private void submitAddSupplement() {
        setProgressVisible(true);
        DayMemberModule.getInstance().setSupplementUser(uidToSupplement, getPhone(), getName(), sex,
                this.birthday, getHeight().isEmpty()?-1 : Integer.parseInt(getHeight()), getIdCard(),
                this.coachId, this, new ChoiceListCallback() {
            @Override
            public void onSuccess(ArrayList<Member2> list) {
                AppUtils.showToast(getBaseContext(), R.string.text_add_success);
                setProgressVisible(false);
                finish();
            }

            @Override
            public void onError(ResponseStatus status) {
                setProgressVisible(false);
                AppUtils.showError(AddMemberActivity.this, status);
            }
        });
    }

    /**
     * Call this only after validateInput has passed, which guarantees the lesson count is
     * non-empty and fits an int before parseInt runs. A blank height is sent as -1.
     */
    private void submitAddMember() {
        setProgressVisible(true);
        DayMemberModule.getInstance().addMember(getPhone(), cardTypeId, cardStartTime,
                cardEndTime, Integer.parseInt(getLessonCount()), getName(), sex, birthday,
                getHeight().isEmpty()? -1: Integer.parseInt(getHeight()), getIdCard(), coachId, this,
                new ChoiceListCallback() {
            @Override
            public void onSuccess(ArrayList<Member2> list) {
                setProgressVisible(false);
                AppUtils.showToast(getBaseContext(), R.string.text_add_success);
                // The caller gets the new member's uid in result_add_member_uid only when the
                // returned list is non-empty; otherwise the screen closes with no result set.
                if (list.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("result_add_member_uid", list.get(0).getUid());
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }

            @Override
            public void onError(ResponseStatus status) {
                setProgressVisible(false);
                AppUtils.showError(AddMemberActivity.this, status);
            }
        });
    }

    /**
     * Order matters: index 0 is woman and index 1 is man, matching the sex codes 0 and 1 that
     * showOptionPicker uses for preselection.
     */
    private ArrayList<String> getSexOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add(getString(R.string.text_woman));
        options.add(getString(R.string.text_man));
        return options;
    }

    /**
     * Checks fields from top to bottom and stops at the first failure, focusing that input with
     * the keyboard and showing a toast. Phone must be exactly 11 characters, so "12345" fails.
     * Height is optional, but a value must be under 10 characters and between 1 and 299: "175"
     * passes, while "0" and "300" fail. The length test runs before parseInt, so at most 9 digits
     * reach it and they stay within int range. A non-empty ID card must pass IdCardValidator.
     */
    private boolean validateInput() {
        boolean check = false;
        if (getName().isEmpty()) {
            showKeyboard(nameInput);
            AppUtils.showToast(this.getBaseContext(), R.string.text_please_input_name);
        } else if (getPhone().isEmpty() || getPhone().length() != 11) {
            showKeyboard(phoneInput);
            AppUtils.showToast(this.getBaseContext(), R.string.text_please_right_phone_number);
        } else if (!getHeight().isEmpty() && (getHeight().length() >= 10 || Integer.parseInt(getHeight()) <= 0
                || Integer.parseInt(getHeight()) >= 300)) {
            showKeyboard(heightInput);
            AppUtils.showToast(this.getBaseContext(), R.string.text_please_right_height);
        } else if (!getIdCard().isEmpty() && !new IdCardValidator().validate(getIdCard())) {
            showKeyboard(idCardInput);
            AppUtils.showToast(this.getBaseContext(), R.string.text_please_right_id_card);
        } else {
            // validate member card
            if (memberType == 2) {
                // do not have members card area
                check = true;
            } else {
                // The card checks run only when the card section is shown. Each failure only shows
                // a toast, since these rows are pickers and not text fields. Keeping the lesson
                // count under 10 characters keeps the later parseInt in submitAddMember within int
                // range.
                if (cardTypeId == -1) {
                    AppUtils.showToast(this.getBaseContext(), R.string.text_please_select_member_card_type);
                    return false;
                } else if (getLessonCount().isEmpty() || getLessonCount().length() >= 10) {
                    AppUtils.showToast(this.getBaseContext(), R.string.text_please_input_lesson_count);
                    return false;
                } else if (cardStartTime == -1) {
                    AppUtils.showToast(this.getBaseContext(), R.string.text_please_select_buy_member_card_date);
                    return false;
                } else if (cardEndTime == -1) {
                    AppUtils.showToast(this.getBaseContext(), R.string.text_please_select_deadline_date);
                    return false;
                } else if (cardStartTime >= cardEndTime) {
                    AppUtils.showToast(this.getBaseContext(), R.string.text_start_must_be_end);
                    return false;
                }
                check = true;
            }
        }
        return check;
    }

    private String getName() {
        return nameInput.getText().toString();
    }

    private String getPhone() {
        return phoneInput.getText().toString();
    }

    private String getHeight() {
        return heightInput.getText().toString();
    }

    private String getIdCard() {
        return idCardInput.getText().toString();
    }

    private String getLessonCount() {
        return lessonCountInput.getText().toString();
    }

    /**
     * Overrides the base activity's confirm hook; nothing is sent unless validateInput returns
     * true.
     */
    @Override
    public void confirm() {
        if (validateInput()) {
            // type 1: new member with card, otherwise supplement
            if (memberType == 1) {
                submitAddMember();
            } else  {
                submitAddSupplement();
            }
        }
    }

    /**
     * On a touch-down while an EditText has focus, a point outside that field's on-screen
     * rectangle clears its focus and hides the soft keyboard. Raw screen coordinates are compared
     * with the global visible rect, so both are in screen space. The event is still passed on, so
     * the touched view handles it as usual.
     */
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
     * The keyboard is requested only when focus was actually taken, so a field that cannot take
     * focus shows no keyboard.
     */
    private void showKeyboard(EditText editText) {
        if (editText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Only RESULT_OK results are handled. Code 102 stores the returned coach id and shows the
     * coach name looked up with the gid from AdminManager; a returned -1 clears the label. Code
     * 101 stores the card type id and shows the card's name and price only when DayMemberModule
     * returns a card type, otherwise the labels keep their earlier text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 102:
                    coachId = data.getIntExtra("send_select_coach_cid", -1);
                    if (coachId != -1) {
                        int gid = AdminManager.getInstance().getGid(this);
                        String coachName = CoachRepository.getInstance().getCoachName(coachId, gid, this);
                        coachText.setText(coachName);
                    } else {
                        coachText.setText("");
                    }
                    break;
                case 101:
                    cardTypeId = data.getIntExtra("result_select_tid", -1);
                    CardType cardType = DayMemberModule.getInstance().getMemberCardType(cardTypeId, this);
                    if (cardType != null) {
                        cardNameText.setText(cardType.getName());
                        cardPriceText.setText(String.format(getString(R.string.text_RMB), cardType.getPrice()));
                    }
                    break;
            }
        }
    }

    /**
     * memberType and uidToSupplement must be read before initViews, because findCardViews hides
     * the card section for type 2. A missing add_member_type defaults to 1, a new member with a
     * card.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);

        Intent intent = getIntent();
        memberType = intent.getIntExtra("add_member_type", 1);
        uidToSupplement = intent.getIntExtra("uid_to_add_supplement", -1);
        initDefaults();
        initViews();
    }
}
