/*
 * Edits one field of the card type passed in the intent: the name when modify_detail_name is 1,
 * otherwise the price. The action bar's confirm calls confirm(), which writes the input into the
 * card object through saveValue. Only if saveValue succeeds does submitChange send
 * modifyMemberCardType. On success the first card type in the reply goes back to the caller under
 * result_member_card_type_data with RESULT_OK. On error the screen stays open with the message
 * shown.
 */
package com.taltalia.everyday.manage.jiaheng.gymActivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.CardType;
import com.taltalia.everyday.manage.jiaheng.api.DayMemberModule;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.SlotListCallback;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;

public class ModifyMemberCardTypeDetailActivity extends CommonActionBarActivity {
    private EditText     valueEdit;
    private CardType     memberCardType;
    /**
     * 1 means name, 2 means price, and 0 means the extra was absent. fillValue and saveValue treat
     * every value other than 1 as price.
     */
    private int          modifyField;

    private void focusAndShowKeyboard(EditText editText) {
        // The keyboard is only asked for when the field actually took focus.
        if (editText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_member_card_type_detail);
        readExtras();
        setupView();
    }

    private void readExtras() {
        Intent intent = getIntent();
        modifyField = intent.getIntExtra("modify_detail_name", 0);
        memberCardType = (CardType) intent.getSerializableExtra(
                "send_modify_member_card_type_data");
    }

    private void setupView() {
        // With 0 the title is left as it is. Any other value except 1 shows the unit price title.
        if (modifyField != 0) {
            setTitle(modifyField == 1 ? R.string.text_member_card_type_name :
                    R.string.text_member_card_unit_price);
        }
        setSaveEnabled(true);
        setConfirmText(R.string.text_save);
        valueEdit = (EditText) findViewById(R.id.et_member_card_detail);
        fillValue();
    }

    private void fillValue() {
        if (memberCardType != null) {
            switch (modifyField) {
                case 1:
                    // An empty name leaves the field blank rather than setting empty text.
                    if (!memberCardType.getName().isEmpty()) {
                        valueEdit.setText(memberCardType.getName());
                    }
                    break;
                case 2:
                default:
                    // A negative price leaves the field blank. Otherwise the price is shown
                    // through the text_double format string.
                    if (memberCardType.getPrice() >= 0) {
                        valueEdit.setText(String.format(getString(R.string.text_double),
                                memberCardType.getPrice()));
                    }
                    valueEdit.setKeyListener(new AppUtils.DecimalKeyListener());
                    break;
            }
            // Puts the cursor after the prefilled text.
            valueEdit.setSelection(valueEdit.getText().length());
        }
    }

    private String getInputText() {
        return valueEdit.getText().toString();
    }

    /**
     * Returns true only when the input was written into memberCardType. On empty input the field
     * is refocused and a prompt is shown.
     */
    private boolean saveValue() {
        boolean handled = false;
        String inputText = getInputText();
        switch (modifyField) {
            case 1:
                if (inputText.isEmpty()) {
                    focusAndShowKeyboard(valueEdit);
                    AppUtils.showToast(getBaseContext(),
                            R.string.text_please_input_member_card_type_name);
                } else {
                    // This changes the card object before the request. If the request fails, the
                    // object keeps the new value, and a second confirm sends it again.
                    memberCardType.setName(inputText);
                    handled = true;
                }
                break;
            case 2:
            default:
                // A lone "." is the one text the decimal key listener lets through that is no
                // number.
                if (inputText.isEmpty() || inputText.equals(".")) {
                    focusAndShowKeyboard(valueEdit);
                    AppUtils.showToast(getBaseContext(),
                            R.string.text_please_input_member_card_type_price);
                } else {
                    // For example, "25" is stored as 25.0.
                    memberCardType.setPrice(Double.parseDouble(inputText));
                    handled = true;
                }
                break;
        }
        return handled;
    }

    private void submitChange() {
        setProgressVisible(true);
        DayMemberModule.getInstance()
                .modifyMemberCardType(memberCardType, this, new SlotListCallback() {
                    @Override
                    public void onSuccess(ArrayList<CardType> data) {
                        setProgressVisible(false);
                        Intent intent = new Intent();
                        // The caller replaces its card object with this entry.
                        intent.putExtra("result_member_card_type_data", data.get(0));
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onError(ResponseStatus error) {
                        setProgressVisible(false);
                        AppUtils.showError(ModifyMemberCardTypeDetailActivity.this, error);
                    }
                });
    }

    @Override
    public void confirm() {
        if (saveValue()) {
            submitChange();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Same handling as the detail screen: a press outside the focused edit text clears its
        // focus and hides the keyboard before the event goes on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
