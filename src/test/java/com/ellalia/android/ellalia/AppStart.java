/*
 * Walks the app's screens in Robolectric and prints the text each one shows. Each pass builds the
 * activity named by the current intent. It then runs the main looper until that activity starts
 * another one or ten seconds pass, and the started intent becomes the next screen. At most ten
 * screens are visited, so a cycle of screens cannot run forever.
 */
package com.ellalia.android.ellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ellalia.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): runs the app in its host, Robolectric, against the back end's stand-in
 * on 127.0.0.1, launches the manifest's launcher activity and follows the screens it opens,
 * printing each one with its visible text. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port; the null seed starts it without seed data.
        BackendServer server = BackendServer.start(0, null);
        // Set before the first activity is built, so every request the screens send goes to this
        // server.
        AppConfig.baseUrl = server.baseUrl();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent next = launch;
        for (int screens = 0; next != null && screens < 10; screens++) {
            // Works only for explicit intents, because getComponent must name the target class.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            // Cleared so that the wait below runs until a new start is seen.
            next = null;
            // Polls every 50 ms for up to 10 s. The looper has to be idled for work posted to the
            // main thread to run and start the next screen.
            for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            StringBuilder text = new StringBuilder();
            visibleText(activity.getWindow().getDecorView(), text);
            System.out.println("Screen: " + screen.getSimpleName() + "\n" + text);
        }
        server.stop();
    }

    private static void visibleText(View view, StringBuilder text) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out; each kept text goes on its own line, indented two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
