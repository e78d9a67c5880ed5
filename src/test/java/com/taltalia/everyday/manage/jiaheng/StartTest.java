package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends ScreenTest {
    @Test
    public void splashWithoutAdminOpensLogin() {
        SplashActivity splash = launch(SplashActivity.class);
        Intent next = waitForStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithSessionOpensMain() {
        login();
        SplashActivity splash = launch(SplashActivity.class);
        Intent next = waitForStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.requests.contains("/users/view"));
    }

    @Test
    public void loginOpensMain() {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText("admin");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_button).performClick();
        Intent next = waitForStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.requests.contains("/users/Login"));
    }

    @Test
    public void wrongPasswordStaysOnLogin() {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText("admin");
        ((EditText) login.findViewById(R.id.login_password)).setText("654321");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Username or Password Incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefusedWithoutRequest() {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText("admin");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.text_please_input_username_password), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.contains("/users/Login"));
    }
}
