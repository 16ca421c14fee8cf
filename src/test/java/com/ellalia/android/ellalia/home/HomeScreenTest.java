/*
 * Checks the home screen against a BackendRule holding one verified customer with two registered
 * device tokens. It covers three things: that each grid cell opens its screen, that logging out
 * unregisters only this device and clears the session, and that the contact screen dials only when
 * some activity can handle a dial intent.
 */
package com.ellalia.android.ellalia.home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.GridView;

import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.BackendRule;
import com.ellalia.android.ellalia.ContactUsActivity;
import com.ellalia.android.ellalia.equipment.EquipmentsMainScreenActivity;
import com.ellalia.android.ellalia.interpreter.InterpreterMainScreenActivity;
import com.ellalia.android.ellalia.registeration.LoginActivity;
import com.ellalia.android.ellalia.settings.SettingsActivity;
import com.ellalia.android.ellalia.training.TrainingMainScreenActivity;
import com.ellalia.android.ellalia.translation.TranslationsMainScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ae.ellalia.android.R;

import static com.ellalia.android.ellalia.RequestForms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Two tokens, so the logout test can show that only the token stored on this device is
     * removed.
     */
    @Rule
    public BackendRule backend = new BackendRule("{'customers': [{'email': '" + EMAIL
            + "', 'plainPassword': 'secret1', 'verified': true, 'devices': ['token-1', 'token-2']}]}");

    @Test
    public void eachCellOpensItsScreen() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // One request asks for all the permissions, as only one may be pending at a time.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The single request uses code 0 and lists WRITE_CONTACTS among its permissions.
        assertEquals(0, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_CONTACTS));
        GridView grid = (GridView) home.findViewById(R.id.homeGridView);
        Class<?>[] screens = {InterpreterMainScreenActivity.class, TranslationsMainScreenActivity.class,
                EquipmentsMainScreenActivity.class, TrainingMainScreenActivity.class, SettingsActivity.class,
                ContactUsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Cell positions 0 to 5 map in order to the screens listed above;
            // getNextStartedActivity also consumes the intent, so each pass reads only the intent
            // its own click started.
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logoutUnregistersTheDevice() {
        BackendRule.signIn(EMAIL, "secret1");
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        // Stores token-1 as this device's token, so logout has to send that token for removal.
        preferences.setDeviceToken("token-1");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_logout);

        BackendRule.idleUntil(home::isFinishing, 5000);
        // The server keeps the other device's token.
        assertEquals("[token-2]", backend.server().devices(EMAIL).toString());
        assertFalse(preferences.isUserLoggedIn());
        assertNull(preferences.getDeviceToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactUsDialsTheAgency() {
        ContactUsActivity contact = follow(homeCell(5), ContactUsActivity.class);
        contact.findViewById(R.id.directCallButton).performClick();
        // When no activity resolves ACTION_DIAL, the screen only shows this toast and starts
        // nothing.
        assertEquals(contact.getString(R.string.Phone_call_not_supported), ShadowToast.getTextOfLatestToast());

        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        // Registering a resolver for a tel: dial intent makes the same click start the dialer.
        shadowOf(contact.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")), dialer);
        contact.findViewById(R.id.directCallButton).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number travels as the scheme-specific part of a tel: URI.
        assertEquals("tel +15555550100", dial.getScheme() + " " + dial.getData().getSchemeSpecificPart());
    }
}
