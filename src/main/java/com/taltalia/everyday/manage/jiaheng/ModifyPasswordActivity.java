/*
 * Changes the signed-in administrator's password. onCreate pairs each password EditText with its
 * visibility CheckBox in a PasswordField. The confirm button runs validateInput, which copies both
 * passwords into fields only when neither PasswordField reports a length problem;
 * AdminManager.modifyPassword is then called with those values. Success shows a toast and closes
 * the screen, while an error is shown through AppUtils.showError and the screen stays open. A
 * touch outside the focused text field hides the soft keyboard.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taltalia.everyday.manage.jiaheng.api.Admin;
import com.taltalia.everyday.manage.jiaheng.api.AdminCallback;
import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.dialog.PasswordField;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

public class ModifyPasswordActivity extends CommonActionBarActivity {

    private PasswordField oldPasswordField;
    private PasswordField newPasswordField;
    private Button confirmButton;

    /**
     * Filled only by validateInput after both checks pass, and read by the confirm listener
     * immediately afterwards; they keep their last values if a later validation fails.
     */
    private String oldPassword;
    private String newPassword;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial press is checked; the event always continues to the normal dispatch
        // afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                // Raw screen coordinates are compared with the screen-relative visible rectangle
                // of the focused field.
                if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        setTitle(R.string.modify_password);
        setBackText(R.string.main_settings_text);
        EditText etOldPassword = (EditText) findViewById(R.id.modify_password_old_input);
        CheckBox cbOld = (CheckBox) findViewById(R.id.modify_password_old_eye);
        // Each PasswordField gets its own CheckBox, so the old and new inputs are toggled
        // separately.
        oldPasswordField = new PasswordField(etOldPassword, cbOld);
        EditText etNewPassword = (EditText) findViewById(R.id.modify_password_new_input);
        CheckBox cbNew = (CheckBox) findViewById(R.id.modify_password_new_eye);
        newPasswordField = new PasswordField(etNewPassword, cbNew);
        confirmButton = (Button) findViewById(R.id.modify_password_confirm);
        confirmButton.setOnClickListener(confirmListener);
    }

    /**
     * A field initializer runs when the activity is constructed, before onCreate, so this listener
     * already exists when the button is wired to it.
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validateInput()) {
                // No progress indicator is shown, so the button can be pressed again while a
                // request is pending.
                AdminManager.getInstance().modifyPassword(oldPassword, newPassword,
                        getApplicationContext(), new AdminCallback() {
                            @Override
                            public void onSuccess(Admin admin) {
                                AppUtils.showToast(getApplicationContext(), R.string.modify_password_succeed);
                                finish();
                            }

                            @Override
                            public void onError(ResponseStatus status) {
                                AppUtils.showError(ModifyPasswordActivity.this, status);
                            }
                        });
            }
        }
    };

    /**
     * A non-zero checkLength is treated as a failure. The old password is checked first, so when
     * both are short only the old-password toast appears. On failure it returns false without
     * touching the stored passwords.
     */
    private boolean validateInput() {
        boolean result = false;
        if (oldPasswordField.checkLength() != 0)
            AppUtils.showToast(getApplicationContext(), R.string.old_password_short);
        else if (newPasswordField.checkLength() != 0)
            AppUtils.showToast(getApplicationContext(), R.string.new_password_short);
        else {
            // Passwords are captured only once both checks have passed, so the request always uses
            // values that passed validation.
            oldPassword = oldPasswordField.getPassword();
            newPassword = newPasswordField.getPassword();
            result = true;
        }
        return result;
    }
}
