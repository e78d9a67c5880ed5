package com.taltalia.everyday.manage.jiaheng;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.taltalia.everyday.manage.jiaheng.api.Admin;
import com.taltalia.everyday.manage.jiaheng.api.AdminCallback;
import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.ApiClient;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        ApiClient.baseUrl = server.apiBase();
        context = RuntimeEnvironment.getApplication();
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
                type = Class.forName(getClass().getPackage().getName() + "." + singleton[0]);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (int i = 1; i < singleton.length; i++) {
                Field field = type.getDeclaredField(singleton[i]);
                field.setAccessible(true);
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
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the seeded admin in through AdminManager, as the login screen does. */
    protected void login() {
        final boolean[] done = {false};
        AdminManager.getInstance().login("admin", "123456", context, new AdminCallback() {
            @Override
            public void onSuccess(Admin admin) {
                done[0] = true;
            }

            @Override
            public void onError(ResponseStatus status) {
                throw new AssertionError(status.getCode().toString());
            }
        });
        waitFor(() -> done[0]);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(context, type));
    }

    /** Waits for the activity to start another one, and returns that intent. */
    protected static Intent waitForStarted(Activity activity) {
        final Intent[] started = {null};
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
