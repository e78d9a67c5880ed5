/*
 * Binds a password EditText to a CheckBox that toggles whether its characters are shown. It also
 * gives the typed text and a length check against a six-character minimum.
 */
package com.taltalia.everyday.manage.jiaheng.dialog;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * A password EditText with its "eye" CheckBox: checked shows the text, unchecked hides it.
 */
public class PasswordField {

    private static final int MIN_LENGTH = 6;

    private EditText passwordInput;

    public PasswordField(EditText passwordInput, CheckBox eye) {
        this.passwordInput = passwordInput;
        // Applies the box's current state at once, so the field matches it before any toggle.
        showPassword(eye.isChecked());
        eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showPassword(isChecked);
            }
        });
    }

    private void showPassword(boolean show) {
        if (show) {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Puts the cursor back at the end of the text after each switch.
        passwordInput.setSelection(passwordInput.getText().length());
    }

    /**
     * 0 when the password has at least 6 characters, otherwise the number of characters missing.
     */
    public int checkLength() {
        // Example: a 4-character password gives 6 - 4 = 2. A 9-character one gives -3, which is
        // raised to 0.
        return Math.max(MIN_LENGTH - getPassword().length(), 0);
    }

    public String getPassword() {
        return passwordInput.getText().toString();
    }
}
