/*
 * Drives GcmIntentService from a delivered push to the screen its notification opens. push grants
 * the sender permission and broadcasts the receive intent, then idles the main looper so the
 * manifest receiver runs. It takes the service intent the receiver started, runs it, and reads the
 * last posted notification. Tests check the notification text and the intent saved in its content
 * PendingIntent. When logged out, logIn fills LoginActivity and waits for the screen it starts
 * next. Two tests call the private sendNotification by reflection to cover whole route tables
 * without a broadcast per row.
 */
package com.ellalia.android.ellalia;

import ae.ellalia.android.R;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ellalia.android.ellalia.equipment.EquipmentDetailsActivity;
import com.ellalia.android.ellalia.equipment.EquipmentViewActivity;
import com.ellalia.android.ellalia.interpreter.InterpreterViewActivity;
import com.ellalia.android.ellalia.offer.OfferActivity;
import com.ellalia.android.ellalia.home.HomeScreen;
import com.ellalia.android.ellalia.registeration.LoginActivity;
import com.ellalia.android.ellalia.registeration.PinCodeActivity;
import com.ellalia.android.ellalia.training.TrainingViewActivity;
import com.ellalia.android.ellalia.translation.RejectedTranslationsRequestsActivity;
import com.ellalia.android.ellalia.translation.UnRejectedTranslationRequestsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push message sent the way the push service delivers it reaches GcmBroadcastReceiver through
 * the manifest, GcmIntentService posts a notification, and its tap opens the screen for the
 * message's type and status (after a login when logged out). Each service run waits its own 25 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Must match the single customer seeded by the rule below; signIn and logIn both use these.
     */
    private static final String EMAIL = "sara@example.com";
    private static final String PASSWORD = "secret1";

    /**
     * The rule is seeded per test with exactly one customer, whose email and plain password are
     * the constants above.
     */
    @Rule
    public BackendRule backend = new BackendRule("{\"customers\":[{\"email\":\"" + EMAIL + "\",\"plainPassword\":\""
            + PASSWORD + "\",\"firstname\":\"Sara\",\"lastname\":\"Ali\",\"country\":\"EG\",\"phone\":\"100200\",\"verified\":true}]}");

    /**
     * Robolectric gives each test a fresh application, so stored preferences and posted
     * notifications don't leak between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loggedInPushNotifiesAndTapOpensTheRequestScreen() {
        // Signing in first makes the tap target the request screen directly instead of
        // LoginActivity.
        BackendRule.signIn(EMAIL, PASSWORD);
        // The message is comma-separated, with type and status as its second and third parts; here
        // translation and approved lead to OfferActivity with title translationApproved.
        Notification notification = push("x,translation,approved");
        assertEquals("Your translation request is approved.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the intent the PendingIntent wraps without firing it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OfferActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("translationApproved", tap.getStringExtra("title"));
    }

    @Test
    public void loggedOutTapOpensLoginThenTheRequestScreen() {
        // Logged out, the tap opens LoginActivity carrying type and status as extras, so routing
        // can happen after the login.
        Intent tap = shadowOf(push("x,translation,completed").contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("translation", tap.getStringExtra("type"));
        assertEquals("completed", tap.getStringExtra("status"));

        // After login, translation,completed routes to UnRejectedTranslationRequestsActivity with
        // status "Completed Requests".
        Intent next = logIn(tap);
        assertEquals(UnRejectedTranslationRequestsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Completed Requests", next.getStringExtra("status"));

        // A copy of the tap intent with its extras replaced tests another pair through the same
        // login path without a second push.
        next = logIn(new Intent(tap).putExtra("type", "training").putExtra("status", "returned"));
        assertEquals(TrainingViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Returned", next.getStringExtra("status"));
    }

    @Test
    public void notificationTextIsInTheAppLanguage() {
        BackendRule.signIn(EMAIL, PASSWORD);
        // The stored language only takes effect once the application's onCreate runs again.
        new AppPreferences(app).setLocalLanguage("ar");
        ((STApplication) app).onCreate(); // the next start applies the stored language
        // Feeds the service an intent directly rather than broadcasting, since only the
        // notification text matters here.
        Robolectric.buildIntentService(GcmIntentService.class, new Intent(app, GcmIntentService.class)
                .putExtra("message_type", "gcm").putExtra("message", "x,training,returned")).create().handleIntent();
        assertEquals("تم رفض طلب التدريب الخاص بك.",
                latestNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void loggedInTapOpensTheScreenOfTypeAndStatus() throws Exception {
        BackendRule.signIn(EMAIL, PASSWORD);
        // Built without an intent, so the instance only serves as the receiver of the reflective
        // calls below.
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class).create().get();
        // sendNotification is private, so it is reached by reflection; its arguments are message,
        // type and status.
        Method notify = GcmIntentService.class.getDeclaredMethod("sendNotification", String.class, String.class, String.class);
        notify.setAccessible(true);
        // Each row holds type, status, expected screen, extra name and expected extra value.
        // Offered routes like approved for translation and interpreter, while equipment offered
        // opens the details screen with source "notification".
        Object[][] routes = {
                {"translation", "offered", OfferActivity.class, "title", "translationApproved"},
                {"translation", "approved", OfferActivity.class, "title", "translationApproved"},
                {"translation", "rejected", RejectedTranslationsRequestsActivity.class, "title", "Rejected Requests"},
                {"translation", "cancelled", RejectedTranslationsRequestsActivity.class, "title", "Rejected Requests"},
                {"translation", "completed", UnRejectedTranslationRequestsActivity.class, "status", "Completed Requests"},
                {"interpreter", "offered", InterpreterViewActivity.class, "status", "Approved"},
                {"interpreter", "approved", InterpreterViewActivity.class, "status", "Approved"},
                {"interpreter", "rejected", InterpreterViewActivity.class, "status", "Rejected"},
                {"equipment", "offered", EquipmentDetailsActivity.class, "source", "notification"},
                {"equipment", "approved", EquipmentViewActivity.class, "status", "Approved"},
                {"equipment", "rejected", EquipmentViewActivity.class, "status", "Rejected"},
                {"equipment", "returned", EquipmentViewActivity.class, "status", "Rejected"},
                {"training", "accepted", TrainingViewActivity.class, "status", "Accepted"},
                {"training", "returned", TrainingViewActivity.class, "status", "Returned"}};
        for (Object[] route : routes) {
            // Clearing first leaves only this row's notification as the latest one.
            app.getSystemService(NotificationManager.class).cancelAll();
            Thread.sleep(2); // the request code is the clock's milliseconds
            notify.invoke(service, "message", route[0], route[1]);
            Intent tap = shadowOf(latestNotification().contentIntent).getSavedIntent();
            String name = route[0] + "," + route[1];
            // The type,status name labels the failure with the row that broke.
            assertEquals(name, ((Class<?>) route[2]).getName(), tap.getComponent().getClassName());
            assertEquals(name, route[4], tap.getStringExtra((String) route[3]));
        }
    }

    @Test
    public void loginFromNotificationOpensTheScreenOfTypeAndStatus() {
        // The same routing, reached through LoginActivity's type and status extras after a login
        // instead of through a notification.
        Object[][] routes = {
                {"translation", "approved", OfferActivity.class, "title", "translationApproved"},
                {"translation", "rejected", RejectedTranslationsRequestsActivity.class, "title", "Rejected Requests"},
                {"translation", "cancelled", RejectedTranslationsRequestsActivity.class, "title", "Rejected Requests"},
                {"equipment", "approved", EquipmentViewActivity.class, "status", "Approved"},
                {"equipment", "rejected", EquipmentViewActivity.class, "status", "Rejected"},
                {"interpreter", "approved", InterpreterViewActivity.class, "status", "Approved"},
                {"interpreter", "rejected", InterpreterViewActivity.class, "status", "Rejected"}};
        for (Object[] route : routes) {
            // A fresh LoginActivity intent carrying only type and status, as a logged-out tap
            // would deliver it.
            Intent next = logIn(new Intent(app, LoginActivity.class).putExtra("type", (String) route[0]).putExtra("status", (String) route[1]));
            String name = route[0] + "," + route[1];
            assertEquals(name, ((Class<?>) route[2]).getName(), next.getComponent().getClassName());
            assertEquals(name, route[4], next.getStringExtra((String) route[3]));
        }
    }

    @Test
    public void aTitledOrShortPushShowsItsOwnMessage() {
        BackendRule.signIn(EMAIL, PASSWORD);
        new AppPreferences(app).setLocalLanguage("ar");
        ((STApplication) app).onCreate();
        // With a title extra and no message_type, the message is shown verbatim even though the
        // app language is Arabic.
        Robolectric.buildIntentService(GcmIntentService.class, new Intent(app, GcmIntentService.class)
                .putExtra("title", "Ellalia").putExtra("message", "Hello")).create().handleIntent();
        assertEquals("Hello", latestNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        app.getSystemService(NotificationManager.class).cancelAll();
        // A message with only two comma-separated parts is also shown as sent, not translated into
        // a status text.
        assertEquals("x,translation", push("x,translation").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void errorsAndUnlistedPairsOpenLoginOrHome() throws Exception {
        // Not yet signed in, so an error notification opens LoginActivity, and a login without
        // type or status continues to PinCodeActivity.
        Intent tap = shadowOf(error().contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(PinCodeActivity.class.getName(), logIn(tap).getComponent().getClassName());

        // This relies on the login just above leaving the customer signed in, so the error now
        // opens HomeScreen.
        assertEquals(HomeScreen.class.getName(), shadowOf(error().contentIntent).getSavedIntent().getComponent().getClassName());
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class).create().get();
        Method notify = GcmIntentService.class.getDeclaredMethod("sendNotification", String.class, String.class, String.class);
        notify.setAccessible(true);
        // Only the last pair's notification is checked, since each pass clears the earlier one;
        // translation,reviewed is in no route table, so it falls back to HomeScreen.
        for (String[] pair : new String[][] {{"translation", "approved"}, {"translation", "reviewed"}}) {
            app.getSystemService(NotificationManager.class).cancelAll();
            Thread.sleep(2); // the request code is the clock's milliseconds
            notify.invoke(service, "message", pair[0], pair[1]);
        }
        assertEquals(HomeScreen.class.getName(), shadowOf(latestNotification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Clears earlier notifications and waits 2 ms so this one gets a new request code, then runs
     * the service with a send_error message.
     */
    private Notification error() throws InterruptedException {
        app.getSystemService(NotificationManager.class).cancelAll();
        Thread.sleep(2);
        Robolectric.buildIntentService(GcmIntentService.class, new Intent(app, GcmIntentService.class)
                .putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE")).create().handleIntent();
        return latestNotification();
    }

    // Delivers the message as the push service does, to the receiver the manifest registers, and
    // runs the service that the receiver starts.
    private Notification push(String message) {
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND"); // held by the push service
        // The receive action with the app's package as category, carrying the message the same way
        // the push service does.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message_type", "gcm").putExtra("message", message));
        // Running the main looper delivers the broadcast to the receiver, which records a service
        // start instead of running it.
        shadowOf(Looper.getMainLooper()).idle();
        // The recorded start intent is run below, so the service sees the extras the receiver
        // forwarded.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        return latestNotification();
    }

    private Notification latestNotification() {
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest notification is last in the list; this fails if nothing was posted.
        return posted.get(posted.size() - 1);
    }

    private Intent logIn(Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist before the
        // fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.loginEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.verificationCode)).setText(PASSWORD);
        login.findViewById(R.id.loginBtn).performClick();
        // A one-element array lets the lambda store the started intent, since it can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        // Polls until the login screen starts its next activity, giving up after 10000.
        BackendRule.idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 10000);
        // A dialog still showing at this point would mean the login left a dialog open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return next[0];
    }
}
