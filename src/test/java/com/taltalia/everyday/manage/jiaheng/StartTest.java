/*
 * Checks the app's entry flow against the stub server from ScreenTest. It covers the splash screen
 * going to login without a session and to main with one, then the login form's success,
 * wrong-password and empty-field paths. Last, it checks that each main-menu and gym-menu entry
 * starts the expected activity. Requests are checked by looking for exact path strings in
 * server.requests. Toasts and started intents are read from Robolectric's shadows.
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.taltalia.everyday.manage.jiaheng.coachManage.CoachLessonActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.CoachActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.GymActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.GymDescActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.RoomActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.SetMemberCardTypeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends ScreenTest {
    @Test
    public void splashWithoutAdminOpensLogin() {
        SplashActivity splash = launch(SplashActivity.class);
        // waitForStarted returns the intent the splash asked to start. isFinishing confirms that
        // the splash also called finish on itself.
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
        // contains compares whole strings, so the path, including its capital L, must match the
        // recorded request exactly.
        assertTrue(server.requests.contains("/users/Login"));
    }

    @Test
    public void wrongPasswordStaysOnLogin() {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText("admin");
        ((EditText) login.findViewById(R.id.login_password)).setText("654321");
        login.findViewById(R.id.login_button).performClick();
        // The toast appears only after the server replies, so the test waits for it instead of
        // reading it right after the click.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Username or Password Incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // null means the shadow recorded no started activity, so the screen stayed on login.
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

    @Test
    public void hubAndGymMenuEntriesOpenTheirScreens() {
        login();
        MainActivity main = launch(MainActivity.class);
        // Each row pairs a view id with the activity class its click must start. Object[][] lets
        // Integer ids and classes share one table, and the loop casts them back.
        Object[][] mainEntries = {{R.id.main_notice, NoticeActivity.class}, {R.id.main_suggestion, SuggestionActivity.class}, {R.id.main_try, TryActivity.class},
                {R.id.main_coach_manage, CoachLessonActivity.class}, {R.id.main_gym, GymActivity.class}};
        for (Object[] entry : mainEntries) {
            main.findViewById((Integer) entry[0]).performClick();
            // getNextStartedActivity removes the intent it returns from the shadow's queue. Each
            // iteration therefore reads the intent from its own click, not one left over from an
            // earlier entry.
            assertEquals(((Class<?>) entry[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        GymActivity gym = launch(GymActivity.class);
        Object[][] gymEntries = {{R.id.gym_menu_coach, CoachActivity.class}, {R.id.gym_menu_room, RoomActivity.class},
                {R.id.gym_menu_gym, GymDescActivity.class}, {R.id.gym_menu_member_card, SetMemberCardTypeActivity.class}};
        for (Object[] entry : gymEntries) {
            gym.findViewById((Integer) entry[0]).performClick();
            assertEquals(((Class<?>) entry[1]).getName(), shadowOf(gym).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
