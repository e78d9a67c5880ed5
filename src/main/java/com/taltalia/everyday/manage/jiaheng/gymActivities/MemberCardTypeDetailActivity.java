/*
 * Shows one member card type in one of two modes, chosen by whether the intent carried a card
 * type. In view mode the name and price fields are read-only, and tapping them opens
 * ModifyMemberCardTypeDetailActivity for a result. A new type from the picker is sent to the
 * server at once. In add mode the fields are editable and the confirm button is shown; the picked
 * type waits in pendingType until confirm calls addMemberCardType with the typed name and price.
 * Type codes 1 to 4 match picker positions 0 to 3 and the unit, sum, couple unit and couple sum
 * labels.
 */
package com.taltalia.everyday.manage.jiaheng.gymActivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.CardType;
import com.taltalia.everyday.manage.jiaheng.api.DayMemberModule;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.SlotListCallback;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;

public class MemberCardTypeDetailActivity extends CommonActionBarActivity {
    private RelativeLayout  nameLayout;
    private RelativeLayout  priceLayout;
    private RelativeLayout  selectLayout;
    private EditText        nameEdit;
    private EditText        priceEdit;
    private TextView        priceLabel;
    private TextView        typeText;
    private ImageView       typeNameIcon;
    private ImageView       typePriceIcon;
    private TextView        hintText;
    private Button          confirmButton;
    private CardType        memberCardType;
    /**
     * Type code picked in add mode. It keeps the int default of 0 if the picker is never
     * confirmed, and that 0 is what addMemberCardType then receives.
     */
    private int             pendingType;

    // Click listeners
    private View.OnClickListener nameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Extra value 1 tells the edit screen to edit the name, and request code 101 is what
            // onActivityResult uses to refresh nameEdit.
            Intent intent = new Intent(getBaseContext(), ModifyMemberCardTypeDetailActivity.class);
            intent.putExtra("modify_detail_name", 1);
            intent.putExtra("send_modify_member_card_type_data", memberCardType);
            startActivityForResult(intent, 101);
        }
    };

    private View.OnClickListener priceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Extra value 2 selects the price field, and request code 102 makes onActivityResult
            // refresh priceEdit with the returned price.
            Intent intent = new Intent(getBaseContext(), ModifyMemberCardTypeDetailActivity.class);
            intent.putExtra("modify_detail_name", 2);
            intent.putExtra("send_modify_member_card_type_data", memberCardType);
            startActivityForResult(intent, 102);
        }
    };

    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Picker positions are zero-based while type codes start at 1, so a card of type 3
            // preselects index 2. Add mode starts at the first entry.
            int index = 0;
            if (memberCardType != null) {
                index = memberCardType.getType() - 1;
            }
            showTypePicker(buildTypeOptions(), R.string.text_select_type, index);
        }
    };

    private void showTypePicker(final ArrayList<String> options,
            int labelResId,
            int selectIndex) {
        OptionsPickerView pickerView = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // options1 is the chosen position in the list from buildTypeOptions, so picking
                // the third entry (index 2) gives type 3, which priceLabelRes and typeLabelRes map
                // to the couple unit labels.
                String selectedTypeName = options.get(options1);
                typeText.setText(selectedTypeName);
                int type = options1 + 1;
                updatePriceLabel(type);

                // In view mode the change is saved right away and the local object is updated
                // before the request, and put back if it fails. In add mode it is only kept for
                // the confirm step.
                if (memberCardType != null) {
                    // Kept so onError can put the object, the type text and the price label back
                    // in step.
                    final int previousType = memberCardType.getType();
                    memberCardType.setType(type);
                    setProgressVisible(true);
                    DayMemberModule.getInstance().modifyMemberCardType(memberCardType,
                            MemberCardTypeDetailActivity.this, new SlotListCallback() {
                                @Override
                                public void onSuccess(ArrayList<CardType> data) {
                                    setProgressVisible(false);
                                }

                                @Override
                                public void onError(ResponseStatus error) {
                                    setProgressVisible(false);
                                    memberCardType.setType(previousType);
                                    // typeLabelRes gives the same strings as buildTypeOptions for
                                    // codes 1 to 4, so the restored text matches what the picker
                                    // would show.
                                    typeText.setText(typeLabelRes(previousType));
                                    updatePriceLabel(previousType);
                                    AppUtils.showError(
                                            MemberCardTypeDetailActivity.this,
                                            error);
                                }
                            });
                } else {
                    pendingType = type;
                }
            }
        }).setTitleText(getString(labelResId)).setOutSideCancelable(true).setTitleColor(R.color.black).setCancelColor(R.color.main_color)
                .setSubmitColor(R.color.main_color).setTitleSize(18).build();
        pickerView.setPicker(options);
        pickerView.setSelectOptions(selectIndex);
        pickerView.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_card_type_detail);
        // Must run before setupView, because setupView, fillFields, updateHint and
        // updateConfirmVisibility all branch on whether memberCardType is null.
        loadMemberCardType();
        setupView();
        // Runs after setupView because it uses nameLayout, priceLayout and confirmButton, which
        // are only assigned during bindViews and bindConfirmButton.
        bindListeners();
    }

    private void loadMemberCardType() {
        // When the extra is absent this is null, and the screen works in add mode.
        memberCardType = (CardType) getIntent().getSerializableExtra("send_member_card_type_data");
    }

    private void setupView(){
        if (memberCardType != null){
            setTitle(R.string.text_modify_member_card_type);
        } else {
            setTitle(R.string.text_add_member_card_type);
        }
        bindViews();
        bindHint();
        bindConfirmButton();
    }

    private void bindListeners() {
        bindNameClick();
        bindPriceClick();
        bindConfirmClick();
    }

    private void bindViews() {
        nameLayout = (RelativeLayout) findViewById(R.id.rl_member_card_type_name);
        priceLayout = (RelativeLayout) findViewById(R.id.rl_member_card_type_price);
        selectLayout = (RelativeLayout) findViewById(R.id.rl_member_card_type_select);
        // The type row listener is set here, not in bindListeners, and it works in both modes.
        selectLayout.setOnClickListener(typeClickListener);
        nameEdit = (EditText) findViewById(R.id.et_member_card_type_detail_name);
        priceEdit = (EditText) findViewById(R.id.et_member_card_type_detail_price);
        priceLabel = (TextView) findViewById(R.id.member_card_price_label);
        typeText = (TextView) findViewById(R.id.tv_member_card_type);
        typeNameIcon = (ImageView) findViewById(R.id.iv_type_name);
        typePriceIcon = (ImageView) findViewById(R.id.iv_type_price);
        // Needs every view looked up above, and priceLabel and typeText in particular.
        fillFields();
    }

    private void updatePriceLabel(int type) {
        int resId = priceLabelRes(type);
        priceLabel.setText(resId);
    }

    private int priceLabelRes(int type) {
        // Code 1 and any code outside 2 to 4, 0 included, fall through to the unit price label.
        int resId = R.string.text_member_card_unit_price;
        switch (type) {
            case 2:
                resId = R.string.text_member_card_sum_price;
                break;
            case 3:
                resId = R.string.text_member_card_couple_unit_price;
                break;
            case 4:
                resId = R.string.text_member_card_couple_sum_price;
                break;
            default:
                break;
        }
        return resId;
    }

    private void bindConfirmButton() {
        confirmButton = (Button) findViewById(R.id.btn_member_card_type_confirm);
        updateConfirmVisibility();
    }

    private int typeLabelRes(int type) {
        // As in priceLabelRes, anything but 2, 3 or 4 gets the plain unit label.
        int resId = R.string.text_member_card_unit;
        switch (type) {
            case 2:
                resId = R.string.text_member_card_sum;
                break;
            case 3:
                resId = R.string.text_member_card_couple_unit;
                break;
            case 4:
                resId = R.string.text_member_card_couple_sum;
                break;
            default:
                break;
        }
        return resId;
    }

    private void bindNameClick() {
        nameLayout.setOnClickListener(nameClickListener);
    }

    private void bindPriceClick() {
        priceLayout.setOnClickListener(priceClickListener);
    }

    private void bindConfirmClick() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is only visible in add mode, so this path only adds new card types.
                if (validateInput()) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(
                            MemberCardTypeDetailActivity.this,
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        confirmDialog.create();
                    }
                    confirmDialog.show();
                    confirmDialog.setMessage(R.string.text_is_add_member_card_type);
                    confirmDialog.getMessageView().setTextSize(17);
                    confirmDialog.getWindow().setBackgroundDrawableResource(
                            R.drawable.radius_13dp_dialog_bg_white);
                    confirmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.getConfirmButton().setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmDialog.dismiss();
                                    setProgressVisible(true);
                                    // The name and price are read again when the dialog's confirm
                                    // is tapped, and the price has already passed validateInput,
                                    // so it is at least 0.
                                    DayMemberModule.getInstance().addMemberCardType(pendingType,
                                            getNameText(), getPriceValue(), getBaseContext(),
                                            new SlotListCallback() {
                                                @Override
                                                public void onSuccess(ArrayList<CardType> data) {
                                                    setProgressVisible(false);
                                                    AppUtils.showToast(
                                                            getBaseContext(),
                                                            R.string.text_add_member_card_type_success);
                                                    // RESULT_OK is returned with no data, so the caller
                                                    // learns only that an add succeeded.
                                                    setResult(RESULT_OK);
                                                    finish();
                                                }

                                                @Override
                                                public void onError(ResponseStatus error) {
                                                    setProgressVisible(false);
                                                    // On failure the user sees both the fixed failure
                                                    // toast and the error details from showError. The
                                                    // screen stays open so the input can be retried.
                                                    AppUtils.showToast(
                                                            MemberCardTypeDetailActivity.this,
                                                            R.string.text_add_member_card_type_fail);
                                                    AppUtils.showError(
                                                            MemberCardTypeDetailActivity.this,
                                                            error);
                                                }
                                            });
                                }
                            });
                }
            }
        });
    }

    private ArrayList<String> buildTypeOptions() {
        ArrayList<String> options = new ArrayList<String>();
        options.add(getString(R.string.text_member_card_unit));
        options.add(getString(R.string.text_member_card_sum));
        options.add(getString(R.string.text_member_card_couple_unit));
        options.add(getString(R.string.text_member_card_couple_sum));
        return options;
    }

    /**
     * The name is checked before the price, so an empty name and an empty price together show only
     * the name prompt. For example, a name of "Gold" with an empty price gives -1 from
     * getPriceValue, which fails the second check. A name of only spaces is not empty and passes.
     * The type is not checked.
     */
    private boolean validateInput() {
        boolean valid = false;
        if (getNameText().isEmpty()) {
            AppUtils.showToast(getBaseContext(),
                    R.string.text_please_input_member_card_type_name);
        } else if (getPriceValue() < 0) {
            AppUtils.showToast(getBaseContext(),
                    R.string.text_please_input_member_card_type_price);
        } else {
            valid = true;
        }
        return valid;
    }

    private void bindHint() {
        hintText = (TextView) findViewById(R.id.tv_member_card_type_hint);
        updateHint();
    }

    private void fillFields() {
        if (memberCardType != null) {
            // With no key listener the text cannot be typed. With focusable off and clickable on,
            // a tap on the field goes to the same listener as its row and opens the edit screen.
            nameEdit.setKeyListener(null);
            nameEdit.setFocusable(false);
            nameEdit.setClickable(true);
            nameEdit.setOnClickListener(nameClickListener);

            priceEdit.setKeyListener(null);
            priceEdit.setFocusable(false);
            priceEdit.setClickable(true);
            priceEdit.setOnClickListener(priceClickListener);

            nameEdit.setText(memberCardType.getName());
            // The price is formatted through the text_RMB string resource, the same way
            // onActivityResult formats a price returned by the edit screen.
            priceEdit.setText(String.format(getString(R.string.text_RMB), memberCardType.getPrice()));

            priceLabel.setText(priceLabelRes(memberCardType.getType()));
            typeText.setText(typeLabelRes(memberCardType.getType()));
        } else {
            // A disabled view does not deliver clicks, so in add mode the rows never open the edit
            // screen; the edit texts are typed into directly.
            nameLayout.setEnabled(false);
            priceLayout.setEnabled(false);
            typeNameIcon.setVisibility(View.GONE);
            typePriceIcon.setVisibility(View.GONE);
            nameEdit.setHint(R.string.text_hint_input_member_card_type_name);
            priceEdit.setHint(R.string.text_hint_input_member_card_type_price);
            priceEdit.setKeyListener(new AppUtils.DecimalKeyListener());
        }
    }

    private void updateHint() {
        if (memberCardType != null) {
            // The two ideographic spaces indent the first line of the hint.
            hintText.setText("　　" + getString(R.string.text_modify_member_card_type_hint));
        } else {
            hintText.setText("　　" + getString(R.string.text_add_member_card_type_hint));
        }
    }

    private void updateConfirmVisibility() {
        if (memberCardType != null) {
            // View mode has no confirm step: type changes are saved from the picker, and name and
            // price changes are saved on the edit screen.
            confirmButton.setVisibility(View.GONE);
        } else {
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    private String getNameText() {
        // Returns "" if called before bindViews has found the field.
        return nameEdit != null ? nameEdit.getText().toString() : "";
    }

    /**
     * -1 marks "no price entered", as does a lone "." (no number); validateInput treats it as
     * invalid.
     */
    private double getPriceValue() {
        double value = -1;
        if (priceEdit != null) {
            String text = priceEdit.getText().toString();
            if (!text.isEmpty() && !text.equals(".")) {
                // For example, "12.5" gives 12.5, while "" and "." keep -1.
                value = Double.parseDouble(text);
            }
        }
        return value;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a press outside the focused edit text's visible area, the field loses focus and the
        // keyboard is hidden. The event still goes to super, so the tapped view receives it as
        // usual.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit leaves the card type and fields as they were.
        if (resultCode == RESULT_OK) {
            CardType modifiedCardType = (CardType) data
                    .getSerializableExtra("result_member_card_type_data");
            // The whole object is replaced by the returned card type, so later picker changes send
            // the edited name or price along with the new type.
            memberCardType = modifiedCardType;
            switch (requestCode) {
                case 101:
                    // Only the field that was edited is refreshed, as chosen by the request code
                    // sent from nameClickListener or priceClickListener.
                    nameEdit.setText(modifiedCardType.getName());
                    break;
                case 102:
                    priceEdit.setText(String.format(getString(R.string.text_RMB),
                            modifiedCardType.getPrice()));
                    break;
                default:
                    break;
            }
        }
    }
}
