/*
 * Edits one field of a member, a supplement user or a member card, chosen by a string resource id
 * passed in the intent. That id (fieldKey) drives every step: the title text, how the EditText is
 * prefilled and restricted, which check validateInput applies, and which request and field name
 * confirm sends. confirm runs only after validation passes. It calls one of three update methods,
 * and each of them shows progress, calls DayMemberModule, and then either shows the error or shows
 * a success toast and finishes. A touch outside the focused EditText clears its focus and hides
 * the soft keyboard.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.taltalia.everyday.manage.jiaheng.api.ChoiceListCallback;
import com.taltalia.everyday.manage.jiaheng.api.DayMemberModule;
import com.taltalia.everyday.manage.jiaheng.api.Member2;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.StringCallback;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;
import com.taltalia.everyday.manage.jiaheng.util.IdCardValidator;

import java.util.ArrayList;

public class ModifyMemberDetailActivity extends CommonActionBarActivity {

    /**
     * When true, name, nickname, height, phone and id card edits go through modifyMember instead
     * of modifyMemberFields; lesson count edits ignore this flag.
     */
    private boolean isSupplement;
    private int memberUid;
    /**
     * Holds a string resource id, used both as the title's field name and as the case key in
     * configureEditText, validateInput and confirm; it is 0 when the extra is absent.
     */
    private int fieldKey;
    private String originalValue;
    private int cardId;//修改课程数量时使用，fieldKey 值应为 R.string.text_lesson_count

    private int originalKey;

    private EditText editText;

    /**
     * The keyboard is requested only if requestFocus succeeds; SHOW_IMPLICIT asks for it without
     * forcing it open.
     */
    private void showKeyboard(EditText editText) {
        if (editText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Sends one member field through modifyMemberFields; the returned member list is not read, and
     * success only shows a toast and closes the screen.
     */
    private void updateMemberField(String fieldName, String fieldValue) {
        setProgressVisible(Boolean.TRUE);
        DayMemberModule.getInstance().modifyMemberFields(memberUid, fieldName, fieldValue, this, new ChoiceListCallback() {
            @Override
            public void onError(ResponseStatus status) {
                setProgressVisible(Boolean.FALSE);
                AppUtils.showError(ModifyMemberDetailActivity.this, status);
            }

            @Override
            public void onSuccess(ArrayList<Member2> response) {
                setProgressVisible(Boolean.FALSE);
                AppUtils.showToast(getBaseContext(), R.string.text_modify_success);
                finish();
            }
        });
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Each int extra falls back to 0 when absent; a 0 fieldKey gives no title, and validation
        // then always fails.
        memberUid = intent.getIntExtra("send_modify_member_detail_uid", 0);
        fieldKey = intent.getIntExtra("send_modify_member_detail_key", 0);
        originalValue = intent.getStringExtra("send_modify_member_detail_value");
        cardId = intent.getIntExtra("send_modify_member_detail_card_id", 0);
        isSupplement = intent.getBooleanExtra("is_modify_supplement_user", false);

        // Keeps a copy of the key exactly as it came from the intent.
        originalKey = fieldKey;
    }

    /**
     * Used for supplement users; the StringCallback's memberUid parameter shadows the field inside
     * the callback and is not read.
     */
    private void updateSupplementField(String fieldName, String fieldValue) {
        setProgressVisible(Boolean.TRUE);
        DayMemberModule.getInstance().modifyMember(memberUid, fieldName, fieldValue, this, new StringCallback() {

            @Override
            public void onError(ResponseStatus status) {
                setProgressVisible(Boolean.FALSE);
                AppUtils.showError(ModifyMemberDetailActivity.this, status);
            }

            @Override
            public void onSuccess(String memberUid) {
                setProgressVisible(Boolean.FALSE);
                AppUtils.showToast(getBaseContext(), R.string.text_modify_success);
                finish();
            }
        });
    }

    private void initUi() {
        setupHeader();
        initEditText();
    }

    /**
     * Targets the card by cardId and also sends memberUid; confirm uses this only for the lesson
     * count.
     */
    private void updateCardField(String fieldName, String fieldValue) {
        setProgressVisible(Boolean.TRUE);
        DayMemberModule.getInstance().modifyMemberCard(cardId, fieldName, fieldValue, memberUid, this, new ChoiceListCallback() {
            @Override
            public void onError(ResponseStatus status) {
                setProgressVisible(Boolean.FALSE);
                AppUtils.showError(ModifyMemberDetailActivity.this, status);
            }

            @Override
            public void onSuccess(ArrayList<Member2> response) {
                setProgressVisible(Boolean.FALSE);
                AppUtils.showToast(getBaseContext(), R.string.text_modify_success);
                finish();
            }
        });
    }

    private void setupHeader() {
        // The title is set only for a non-zero key, because getString needs a real resource id;
        // the field's own name fills the placeholder in text_modify_and.
        if (fieldKey != 0) {
            setTitleText(String.format(getString(R.string.text_modify_and), getString(fieldKey)));
        }
        setSaveEnabled(true);
        setConfirmText(R.string.text_save);
    }

    private void initEditText() {
        editText = (EditText) findViewById(R.id.et_member_card_detail);

        configureEditText();
    }

    private void configureEditText() {
        // Name, nickname, phone and id card are prefilled only when the original value is
        // non-empty, while height and lesson count are always set. The phone digit key listener
        // and the id card transformation are also applied only when a value exists.
        switch (fieldKey) {
            case R.string.text_name:
                if (!originalValue.isEmpty()) {
                    editText.setText(originalValue);
                }
                break;
            case R.string.text_nickname:
                if (!originalValue.isEmpty()) {
                    editText.setText(originalValue);
                }
                break;
            case R.string.text_height:
                editText.setText(originalValue);
                editText.setKeyListener(new AppUtils.DigitKeyListener());
                break;
            case R.string.text_phone:
                if (!originalValue.isEmpty()) {
                    editText.setText(originalValue);
                    editText.setKeyListener(new AppUtils.DigitKeyListener());
                }
                break;
            case R.string.text_id_card:
                if (!originalValue.isEmpty()) {
                    editText.setText(originalValue);
                    // A TransformationMethod only changes how the text is displayed; getInputText
                    // still reads the real characters typed.
                    editText.setTransformationMethod(new AppUtils.IdCardTransformationMethod());
                }
                break;
            case R.string.text_lesson_count:
                editText.setText(originalValue);
                editText.setKeyListener(new AppUtils.DigitKeyListener());
                break;
        }
        // Puts the cursor after any prefilled text; with no text the selection is 0.
        editText.setSelection(editText.getText().length());
    }

    private String getInputText() {
        return editText.getText().toString();
    }

    /**
     * Returns true only when the check for the current fieldKey passes. On failure it focuses the
     * field, raises the keyboard and shows a field-specific toast. An unrecognised key only raises
     * the keyboard and returns false, so confirm sends nothing.
     */
    private boolean validateInput() {
        String inputText = getInputText();
        boolean validateResult = false;

        switch (fieldKey) {
            case R.string.text_name:
                if (inputText.isEmpty()) {
                    showKeyboard(editText);
                    AppUtils.showToast(getBaseContext(), R.string.text_please_input_name);
                } else {
                    validateResult = true;
                }
                break;
            case R.string.text_nickname:
                if (inputText.isEmpty()) {
                    showKeyboard(editText);
                    AppUtils.showToast(getBaseContext(), R.string.text_please_input_nickname);
                } else {
                    validateResult = true;
                }
                break;
            case R.string.text_height:
                // A parsed value is accepted from 1 to 249: "175" passes, while "0" and "250" are
                // rejected.
                int height;
                if (!inputText.isEmpty()) {
                    // Ten or more digits do not fit an int; they count as 0 and are rejected.
                    height = inputText.length() < 10 ? Integer.parseInt(inputText) : 0;
                    if (height == 0 || height >= 250) {
                        showKeyboard(editText);
                        AppUtils.showToast(getBaseContext(), R.string.text_please_right_height);
                    } else {
                        validateResult = true;
                    }
                } else {
                    showKeyboard(editText);
                    AppUtils.showToast(getBaseContext(), R.string.text_please_right_height);
                }
                break;
            case R.string.text_phone:
                if (!inputText.isEmpty()) {
                    // Only the length is checked here: "12345678901" has 11 characters and passes,
                    // but 10 or 12 characters fail.
                    if (inputText.length() != 11) {
                        showKeyboard(editText);
                        AppUtils.showToast(getBaseContext(), R.string.text_please_right_phone_number);
                    } else {
                        validateResult = true;
                    }
                } else {
                    showKeyboard(editText);
                    AppUtils.showToast(getBaseContext(), R.string.text_please_right_phone_number);
                }
                break;
            case R.string.text_id_card:
                // Empty input is also handed to IdCardValidator, which alone decides validity.
                IdCardValidator validator = new IdCardValidator();
                if (!validator.validate(inputText)) {
                    showKeyboard(editText);
                    AppUtils.showToast(getBaseContext(), R.string.text_please_right_id_card);
                } else {
                    validateResult = true;
                }
                break;
            case R.string.text_lesson_count:
                // Any non-empty text is accepted and sent unchanged as item_amount.
                if (!inputText.isEmpty()) {
                    validateResult = true;
                } else {
                    showKeyboard(editText);
                    AppUtils.showToast(getBaseContext(), R.string.text_please_input_lesson_count);
                }
                break;
            default:
                showKeyboard(editText);
                break;
        }
        return validateResult;
    }

    /**
     * The field names sent are fixed strings per key. Lesson count always goes through
     * updateCardField, whatever isSupplement says, while the other keys choose the supplement or
     * member request.
     */
    @Override
    public void confirm() {
        if (validateInput()) {
            // Reads the text again; it is the same text validateInput just checked, since both run
            // on the same click.
            String inputText = getInputText();
            switch (fieldKey) {
                case R.string.text_name:
                    if (isSupplement) {
                        updateSupplementField("name", inputText);
                    } else {
                        updateMemberField("name", inputText);
                    }
                    break;
                case R.string.text_nickname:
                    if (isSupplement) {
                        updateSupplementField("nickname", inputText);
                    } else {
                        updateMemberField("nickname", inputText);
                    }
                    break;
                case R.string.text_height:
                    if (isSupplement) {
                        updateSupplementField("height", inputText);
                    } else {
                        updateMemberField("height", inputText);
                    }
                    break;
                case R.string.text_phone:
                    if (isSupplement) {
                        updateSupplementField("phone", inputText);
                    } else {
                        updateMemberField("phone", inputText);
                    }
                    break;
                case R.string.text_id_card:
                    if (isSupplement) {
                        updateSupplementField("id_card", inputText);
                    } else {
                        updateMemberField("id_card", inputText);
                    }
                    break;
                case R.string.text_lesson_count:
                    updateCardField("item_amount", inputText);
                    break;
            }
        }
    }

    /**
     * Handles only ACTION_DOWN: if the focused view is an EditText and the touch falls outside its
     * visible rectangle, focus is cleared and the keyboard is hidden.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 获得当前得到焦点的View
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // 判断用户触摸的位置，是否在EditText外，是-隐藏键盘
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    // 隐藏键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the touch still reaches the view under it after the
        // keyboard is hidden.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUi, because initEditText looks up the EditText by id.
        setContentView(R.layout.activity_modify_member_detail);
        readIntentExtras();
        initUi();
    }
}
