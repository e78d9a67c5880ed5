/*
 * Robolectric tests of the settings screen and what it leads to: changing the password, the about
 * screen, the update check with its download and install, and logout. Each test logs the seeded
 * admin in, launches SettingsActivity and follows a row by capturing the intent it starts and
 * launching that screen. Results are read from toasts, dialogs, the stub server's requests and
 * store, and, for the update, from Robolectric's DownloadManager shadow.
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.Admin;
import com.taltalia.everyday.manage.jiaheng.api.AdminCallback;
import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.CoachRepository;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.coach.image.AesUtils;
import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends ScreenTest {
    /**
     * Used as the name of the packages row the update check should find.
     */
    private static final String PACKAGE = "com.taltalia.everyday.manage.jiaheng";

    private SettingsActivity openSettings() {
        login();
        return launch(SettingsActivity.class);
    }

    /** Clicks a settings row and launches the screen it starts. */
    private <T extends Activity> T open(SettingsActivity settings, int row, Class<T> type) {
        settings.findViewById(row).performClick();
        Intent next = waitForStarted(settings);
        // Fails if the row started a screen other than the expected one.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }

    private void submitPasswords(ModifyPasswordActivity screen, String old, String newPassword) {
        ((EditText) screen.findViewById(R.id.modify_password_old_input)).setText(old);
        ((EditText) screen.findViewById(R.id.modify_password_new_input)).setText(newPassword);
        // Reset so the wait ends on this submission's own toast.
        ShadowToast.reset();
        screen.findViewById(R.id.modify_password_confirm).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    /** Null when the admin logs in with this password, otherwise the error code. */
    private ResponseStatus.DayDataCode loginError(String password) {
        final ResponseStatus.DayDataCode[] result = {null};
        // A separate flag, because a null code alone can't tell a success from an answer that has
        // not come yet.
        final boolean[] done = {false};
        AdminManager.getInstance().login("admin", password, context, new AdminCallback() {
            @Override
            public void onSuccess(Admin admin) {
                done[0] = true;
            }

            @Override
            public void onError(ResponseStatus status) {
                result[0] = status.getCode();
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return result[0];
    }

    private void checkVersion(SettingsActivity settings) {
        ShadowToast.reset();
        settings.findViewById(R.id.settings_menu_check_version).performClick();
        // The check answers with either a toast or the update dialog, so either one ends the wait.
        waitFor(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void modifyPasswordReplacesTheLogin() throws Exception {
        ModifyPasswordActivity screen = open(openSettings(), R.id.settings_menu_modify_password,
                ModifyPasswordActivity.class);
        submitPasswords(screen, "123456", "654321");
        assertEquals(screen.getString(R.string.modify_password_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The admin's stored password changes to the value computed here from the new text.
        assertEquals(AesUtils.decrypt("654321"), server.store.find("admins", 1).getString("password"));
        // Real logins afterwards show the old password is now refused and the new one accepted.
        assertEquals(ResponseStatus.DayDataCode.DAY_DATA_USERNAME_PASSWORD_WRONG, loginError("123456"));
        assertNull(loginError("654321"));
    }

    @Test
    public void refusedPasswordsKeepTheScreenAndTheStore() throws Exception {
        ModifyPasswordActivity screen = open(openSettings(), R.id.settings_menu_modify_password,
                ModifyPasswordActivity.class);
        submitPasswords(screen, "123456", "123");
        // A new password that is too short is refused on the device, before any request is sent.
        assertEquals(screen.getString(R.string.new_password_short), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.contains("/users/passwordModify"));

        submitPasswords(screen, "000000", "654321");
        // The server's refusal text is shown as it comes.
        assertEquals("Old Password Incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The stored password still matches the seeded one.
        assertEquals(AesUtils.decrypt("123456"), server.store.find("admins", 1).getString("password"));
    }

    @Test
    public void aboutShowsTheAppVersion() {
        AboutAppActivity about = open(openSettings(), R.id.settings_menu_about, AboutAppActivity.class);
        assertEquals("当前版本 V1.0.0", ((TextView) about.findViewById(R.id.version_version_text)).getText().toString());
        // Tapping the background closes the about screen.
        about.findViewById(R.id.version_img_background).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // A package newer than the app's 1.0.0, with a three-byte file for the download.
        server.store.insert("packages", new JSONObject().put("name", PACKAGE).put("version", "1.0.1")
                .put("file", "apk/jiaheng-1.0.1.apk"));
        server.store.files.put("apk/jiaheng-1.0.1.apk", new byte[]{1, 2, 3});
        SettingsActivity settings = openSettings();
        checkVersion(settings);
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.text_is_update_new_version), dialog.getMessageView().getText().toString());
        // Confirming closes the dialog and queues the download.
        dialog.getConfirmButton().performClick();
        assertFalse(dialog.isShowing());

        DownloadManager downloads = (DownloadManager) context.getSystemService(Activity.DOWNLOAD_SERVICE);
        // The app saved the download's id in shared preferences; 0 is read if nothing was saved.
        long id = context.getSharedPreferences("download_new_apk", 0).getLong("downloadId", 0);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // The download asks for the package file at the stub's file address.
        assertEquals(server.fileBase() + "apk/jiaheng-1.0.1.apk", shadowOf(request).getUri().toString());

        // Another download's completion is not the update's; the update's opens the installer.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        ShadowActivity shadow = shadowOf(settings);
        settings.getBaseContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        // A single idle of the looper delivers the broadcast.
        waitFor(() -> true);
        assertNull(shadow.getNextStartedActivity());
        settings.getBaseContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent install = waitForStarted(settings);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer is asked to view the file as an APK.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void checkWithoutNewerVersionOrPackage() {
        SettingsActivity settings = openSettings();
        checkVersion(settings);
        // With the store as seeded, the check finds no newer version.
        assertEquals(settings.getString(R.string.text_check_not_new_version), ShadowToast.getTextOfLatestToast());

        server.store.table("packages").clear();
        checkVersion(settings);
        // With no package row at all, the check fails with a toast and opens no dialog.
        assertEquals(settings.getString(R.string.text_check_fail), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void logoutReturnsToLoginAndTheNextStartAsksForIt() throws Exception {
        // A member and a coach of gym 1, so the main screen has data to load.
        server.store.insert("members", new JSONObject().put("gid", 1).put("phone", "13800000001").put("name", "张三")
                .put("nickname", "").put("img", "").put("id_card", ""));
        server.store.insert("coaches", new JSONObject().put("gid", 1).put("name", "张教练").put("phone", "13900000000")
                .put("title", "").put("info", "").put("img", "").put("head", "").put("is_blocked", false));
        login();
        MainActivity main = launch(MainActivity.class);
        // The main screen has loaded its members and coaches before the admin goes to settings.
        ListView members = main.findViewById(R.id.main_member_list);
        waitFor(() -> members.getAdapter().getCount() == 1 && CoachRepository.getInstance().getCoaches(context).size() == 1);
        main.findViewById(R.id.main_settings).performClick();
        // Settings is started for a result, which the main screen acts on.
        ShadowActivity.IntentForResult forSettings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), forSettings.intent.getComponent().getClassName());

        SettingsActivity settings = launch(SettingsActivity.class, forSettings.intent);
        settings.findViewById(R.id.settings_menu_logout).performClick();
        // Logout finishes settings at once, with RESULT_OK.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Handing that result to the main screen makes it start the login screen and finish.
        shadowOf(main).receiveResult(forSettings.intent, Activity.RESULT_OK, null);
        assertEquals(LoginActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The logout request reaches the server after the screens have already changed.
        waitFor(() -> server.requests.contains("/users/logout"));

        // A fresh start goes from the splash screen to login, so no saved login survived the
        // logout.
        SplashActivity splash = launch(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
    }
}
