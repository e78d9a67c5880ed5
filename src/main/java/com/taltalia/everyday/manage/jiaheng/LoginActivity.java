/*
 * Collects the admin's credentials, checks that both are filled in, and passes them to
 * AdminManager's login while the button stays disabled. The callback decides the outcome. Success
 * replaces this screen with MainActivity. An error enables the button again and shows the status
 * message.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.taltalia.everyday.manage.jiaheng.api.Admin;
import com.taltalia.everyday.manage.jiaheng.api.AdminCallback;
import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

/**
 * The admin logs in with username and password; on success the main screen opens and this one
 * finishes. A failed login shows the error and stays.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText usernameInput;
    private EditText passwordInput;
    private View loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameInput = (EditText) findViewById(R.id.login_username);
        passwordInput = (EditText) findViewById(R.id.login_password);
        // Kept as a field because login and both of its callbacks change whether the button is
        // enabled.
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Only the username is trimmed; the password is sent exactly as typed, so leading or
        // trailing spaces in it count.
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // An empty field stops here with a toast and sends no request; a username of only spaces
        // counts as empty after the trim.
        if (username.isEmpty() || password.isEmpty()) {
            AppUtils.showToast(getBaseContext(), R.string.text_please_input_username_password);
            return;
        }
        // Disabled before the request so another tap cannot send a second login while the first is
        // pending. Only onError enables it again, because on success the screen finishes.
        loginButton.setEnabled(false);
        AdminManager.getInstance().login(username, password, getBaseContext(), new AdminCallback() {
            @Override
            public void onSuccess(Admin admin) {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // finish removes the login screen, so Back from the main screen does not return to
                // it.
                finish();
            }

            @Override
            public void onError(ResponseStatus status) {
                loginButton.setEnabled(true);
                AppUtils.showError(LoginActivity.this, status);
            }
        });
    }
}
