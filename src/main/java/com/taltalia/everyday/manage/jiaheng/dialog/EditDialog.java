/*
 * Binds its views on creation, which the first show() triggers, then checks the length of the
 * entered text on confirm before calling the caller's listener. The listener does the work and
 * drives the dialog through setBusy, getText and dismiss, so the dialog holds no result of its
 * own. setInputRange and the listener can be set any time before confirm is pressed. setText,
 * setTitle, setPhoneInput and setBusy touch views and need show() first.
 */
package com.taltalia.everyday.manage.jiaheng.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taltalia.everyday.manage.jiaheng.R;

/**
 * Edits one text value under a title. Confirm refuses a value whose length is outside the range
 * set by setInputRange and otherwise calls the listener, which dismisses the dialog itself on
 * success or keeps it open on error. Cancel dismisses it. Callers fill it after show().
 */
public class EditDialog extends Dialog {

    /**
     * Called only when the length check passed. It receives nothing and reads the value through
     * getText.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    private TextView titleView;
    private EditText valueInput;
    private ProgressBar progressBar;
    private Button confirmButton;

    // Without setInputRange any length is accepted.
    private int minLength = 0;
    /**
     * Both bounds are inclusive. With setInputRange(2, 10), lengths 2 and 10 are accepted, while 1
     * or 11 is refused.
     */
    private int maxLength = Integer.MAX_VALUE;
    private OnConfirmListener onConfirmListener;

    public EditDialog(Context context) {
        // Uses the Holo light dialog theme without an action bar; onCreate then replaces the
        // window background with a rounded white drawable.
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit);
        getWindow().setBackgroundDrawableResource(R.drawable.radius_13dp_dialog_bg_white);
        titleView = (TextView) findViewById(R.id.dialog_edit_title);
        valueInput = (EditText) findViewById(R.id.dialog_edit_value);
        progressBar = (ProgressBar) findViewById(R.id.dialog_edit_progress);
        confirmButton = (Button) findViewById(R.id.dialog_edit_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length counts the characters as typed, untrimmed, so spaces count toward the
                // range.
                int length = getText().length();
                if (length < minLength || length > maxLength) {
                    // The message is formatted with the current bounds, so without setInputRange
                    // it shows 0 and 2147483647.
                    String message = getContext().getString(R.string.text_input_length_range, minLength, maxLength);
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    return;
                }
                onConfirmListener.onConfirm();
            }
        });
        Button cancelButton = (Button) findViewById(R.id.dialog_edit_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Shows the title in the dialog's own title view, not the window title.
     */
    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setText(String text) {
        valueInput.setText(text);
        // Puts the cursor after the last character, so typing continues at the end of the preset
        // text.
        valueInput.setSelection(valueInput.getText().length());
    }

    public String getText() {
        return valueInput.getText().toString();
    }

    public void setInputRange(int min, int max) {
        minLength = min;
        maxLength = max;
    }

    /**
     * A single-line field with the phone keyboard.
     */
    public void setPhoneInput() {
        valueInput.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    /**
     * While busy the spinner shows and confirm can't be pressed again.
     */
    public void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        confirmButton.setEnabled(!busy);
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        onConfirmListener = listener;
    }
}
