/*
 * Shared base of the Robolectric screen tests. Before each test it starts a StubServer, points
 * ApiClient.baseUrl at it and nulls a list of singleton fields by reflection; after each test the
 * server is stopped. Subclasses use login to sign in the seeded admin, launch to build activities
 * through their start-up, and waitFor or waitForStarted to run the main looper until a server
 * answer has had its effect. pickImage, pickDate and pickOption answer the image chooser, the crop
 * screen and the picker dialogs, once the screen has opened them.
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.taltalia.everyday.manage.jiaheng.api.Admin;
import com.taltalia.everyday.manage.jiaheng.api.AdminCallback;
import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.ApiClient;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the screen tests: a fresh stub server for each test, the app pointed at it, and the
 * app's singletons cleared so that nothing carries over from an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // Set for each test, since every test has its own server and so its own address.
        ApiClient.baseUrl = server.apiBase();
        context = RuntimeEnvironment.getApplication();
        // Each row names a class under this package, followed by the fields of that class to set
        // to null.
        String[][] singletons = {
                {"api.ApiClient", "secureInstance", "plainInstance", "cookieStore"},
                {"api.DatabaseHelper", "instance"},
                {"api.UploadManager", "instance"},
                {"storage.DataManager", "instance"},
                {"storage.BitmapLoader", "instance"},
                {"api.AdminManager", "currentAdmin"}};
        for (String[] singleton : singletons) {
            Class<?> type;
            try {
                // A class that is not present is skipped instead of failing the setup.
                type = Class.forName(ScreenTest.class.getPackage().getName() + "." + singleton[0]);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (int i = 1; i < singleton.length; i++) {
                Field field = type.getDeclaredField(singleton[i]);
                field.setAccessible(true);
                // currentAdmin is cleared on AdminManager's current instance. Every other field is
                // set with a null target, which Field.set accepts only for static fields.
                field.set(singleton[i].equals("currentAdmin") ? AdminManager.getInstance() : null, null);
            }
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: HTTP answers arrive on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up with a failed assertion after 15000 ms, checking the condition about every 10
        // ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs whatever the HTTP threads have posted to the main looper, then
            // sleeps to let them go on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs anything posted when the condition came true, so callers see its
        // follow-up effects; waitFor(() -> true) does only this one idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the seeded admin in through AdminManager, as the login screen does. */
    protected void login() {
        // An array, so the anonymous callback can set it.
        final boolean[] done = {false};
        AdminManager.getInstance().login("admin", "123456", context, new AdminCallback() {
            @Override
            public void onSuccess(Admin admin) {
                done[0] = true;
            }

            @Override
            public void onError(ResponseStatus status) {
                // A failed login fails the test with the response code, thrown while the looper
                // runs the callback.
                throw new AssertionError(status.getCode().toString());
            }
        });
        waitFor(() -> done[0]);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible before
        // it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(context, type));
    }

    /** Waits for the activity to start another one, and returns that intent. */
    protected static Intent waitForStarted(Activity activity) {
        final Intent[] started = {null};
        // Each poll takes the next started intent off the queue and keeps it, so the loop ends on
        // the first one.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Answers the image chooser that the activity has started (request 200) with a fresh 400x300
     * PNG in the cache dir, runs the crop screen that the activity then starts (request 203) and
     * hands its result back. Returns the cropped image's Uri. The activity asks for the CAMERA
     * permission first: grant it before the click with
     * {@code shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)}.
     */
    protected static Uri pickImage(Activity activity) throws IOException {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, chooser.requestCode);
        // The same start also sits in the plain started queue; taking it here keeps a later
        // getNextStartedActivity or waitForStarted from returning the chooser.
        shadowOf(activity).getNextStartedActivity();
        // A blank 400x300 image, wider than high, written as a PNG to a temp file in the
        // activity's cache dir.
        File file = File.createTempFile("picked", ".png", activity.getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        shadowOf(activity).getNextStartedActivity();
        // The crop screen is built from the activity's own crop request, and its result code and
        // data are read from its shadow and passed back.
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
        ShadowActivity cropped = shadowOf(cropper.get());
        shadowOf(activity).receiveResult(crop.intent, cropped.getResultCode(), cropped.getResultIntent());
        // Lets the activity handle the cropped result before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return cropped.getResultIntent().getData();
    }

    /**
     * Sets the pickers of the latest picker dialog (TimePickerView) to the given date and time
     * (month 1-12; a pick of days only ignores the time, a pick of hours and minutes the date) and
     * presses its confirm button.
     */
    protected static void pickDate(int year, int month, int day, int hour, int minute) {
        AlertDialog dialog = latestPicker();
        // Either picker may be missing, depending on what the dialog picks, and each is set only
        // if found.
        DatePicker datePicker = find(dialog.getWindow().getDecorView(), DatePicker.class);
        if (datePicker != null) {
            // DatePicker months count from 0, so month 3 goes in as 2.
            datePicker.updateDate(year, month - 1, day);
        }
        TimePicker timePicker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        if (timePicker != null) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }
        confirm(dialog);
    }

    /** Selects the option at the index in the latest picker dialog (OptionsPickerView) and presses its confirm button. */
    protected static void pickOption(int index) {
        AlertDialog dialog = latestPicker();
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(index);
        confirm(dialog);
    }

    private static AlertDialog latestPicker() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails at once when there is no dialog, or the latest one has been dismissed.
        assertTrue("no picker shown", dialog != null && dialog.isShowing());
        return dialog;
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm listener posted before the test reads its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search: the view itself first, then each child in order. The first match
        // wins, and null means none was found.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
