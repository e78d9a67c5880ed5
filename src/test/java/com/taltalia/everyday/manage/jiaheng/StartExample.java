/*
 * Runs the app's launcher activity against a local stub server and waits up to 15 seconds for it
 * to start another activity. It then builds that second activity from the recorded intent and
 * prints every visible text in its view tree. The server is started and the API base URL is set
 * before any activity exists, so the screens' requests reach the stub. The server is stopped only
 * after printing; an exception before then leaves it running.
 */
package com.taltalia.everyday.manage.jiaheng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The start example (README): the stub server, the manifest's launcher activity, the screen it
 * opens, and that screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        ApiClient.baseUrl = server.apiBase();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that matches MAIN plus LAUNCHER within the app's own package.
        // If the manifest declares none, get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(type, main).setup().get();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(first).getNextStartedActivity();
        }
        // Robolectric only records the started intent, so the test builds the second activity
        // itself and passes that intent so the extras arrive.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Started " + type.getSimpleName() + ", which opened " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Walks the tree depth first, two-space indented, in child order. A view that is not VISIBLE
     * is skipped together with its whole subtree, because the return comes before the children are
     * visited.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText prints its hint instead, so blank input fields still show their
            // label. Views whose text and hint are both empty print nothing.
            if (text.length() == 0 && view instanceof EditText)
                text = ((EditText) view).getHint();
            if (text != null && text.length() > 0)
                System.out.println("  " + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
