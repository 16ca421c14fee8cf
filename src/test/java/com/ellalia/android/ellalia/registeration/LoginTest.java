/*
 * Covers the login screen and the PIN screen it leads to, against a fake backend with one verified
 * customer and one in-progress translation request. Before the PIN screen opens, a password login
 * fills the stored profile, registers the device token and loads in-progress requests. A stored
 * PIN then lets a later login skip the password, and two links switch back to the password form.
 * The helpers wait for a started screen and check which controls the password form shows.
 */
package com.ellalia.android.ellalia.registeration;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.BackendRule;
import com.ellalia.android.ellalia.STApplication;
import com.ellalia.android.ellalia.home.HomeScreen;
import com.ellalia.android.ellalia.settings.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ae.ellalia.android.R;

import static com.ellalia.android.ellalia.RequestForms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public BackendRule backend = new BackendRule("{'customers': [{'email': '" + EMAIL + "', 'plainPassword': 'secret1',"
            + " 'firstname': 'Sara', 'lastname': 'Ali', 'country': 'EG', 'phone': '100200', 'verified': true}],"
            + " 'requests': {'translation': [" + request(51, "Processing", "'sourceLanguage': '1', 'destLanguagesCollection': ['2']") + "]}}");

    /**
     * Built on the application context, so it reads the same preferences the activities write.
     */
    private final AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void passwordLoginRegistersTheDeviceAndAsksForAPin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.loginEmail, EMAIL);
        type(login, R.id.verificationCode, "secret1");
        login.findViewById(R.id.loginBtn).performClick();

        PinCodeActivity pin = next(login, PinCodeActivity.class);
        assertTrue(preferences.isUserLoggedIn());
        assertEquals("Sara Ali 100200", preferences.getUserFirstName() + " " + preferences.getUserLastName() + " " + preferences.getPhoneNumber());
        // The server holds exactly one device for the customer: the token the app stored.
        assertEquals("[" + preferences.getDeviceToken() + "]", backend.server().devices(EMAIL).toString());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The seeded country EG shows as the +20 prefix before the stored phone number.
        assertEquals("Phone: +20 100200", text(settings.getWindow().getDecorView(), R.id.settingsPhone));
        // Login leaves request 51 as the last entry of the static in-progress list.
        assertEquals(51, STApplication.inProgressRequests.get(STApplication.inProgressRequests.size() - 1).getId());

        int[] boxes = {R.id.pinCode1, R.id.pinCode2, R.id.pinCode3, R.id.pinCode4};
        for (int i = 0; i < 4; i++) {
            type(pin, boxes[i], "" + (i + 1));
        }
        // Each box takes one digit in box order, so typing 1 to 4 and pressing done yields the PIN
        // "1234".
        shadowOf(pin).clickMenuItem(R.id.action_done);
        assertEquals("1234", preferences.getPinCode());
        assertEquals(HomeScreen.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginBtn).performClick();
        // Empty email and empty password are each caught at once, so no wait comes before these
        // checks.
        assertEquals(login.getString(R.string.email_missing), ShadowToast.getTextOfLatestToast());
        type(login, R.id.loginEmail, EMAIL);
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals(login.getString(R.string.password_missing), ShadowToast.getTextOfLatestToast());
        type(login, R.id.verificationCode, "secret2");
        login.findViewById(R.id.loginBtn).performClick();

        BackendRule.idleUntil(() -> login.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Once the server refuses the password nothing is kept: no password, not logged in and no
        // next screen.
        assertNull(preferences.getPassword());
        assertFalse(preferences.isUserLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedPinLogsInAndLinksSwitchBackToPassword() {
        BackendRule.signIn(EMAIL, "secret1");
        preferences.setPinCode("1234");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText secret = (EditText) login.findViewById(R.id.verificationCode);
        // With a signed-in user and a stored PIN, the secret field asks for the PIN instead of a
        // password.
        assertEquals(login.getString(R.string.Pin_code), secret.getHint().toString());
        secret.setText("4321");
        login.findViewById(R.id.loginBtn).performClick();
        // A wrong PIN is refused with no wait, so it is compared without the server.
        assertEquals(login.getString(R.string.Pin_code_incorrect), ShadowToast.getTextOfLatestToast());
        secret.setText("1234");
        login.findViewById(R.id.loginBtn).performClick();
        next(login, HomeScreen.class);
        assertEquals("1234", preferences.getPinCode());

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginWithPassword).performClick();
        assertPasswordForm(login, EMAIL);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginWithDifferentAccount).performClick();
        // Switching account clears the email and re-enables its field, while the password link
        // keeps the stored email.
        assertPasswordForm(login, "");
        assertTrue(login.findViewById(R.id.loginEmail).isEnabled());
    }

    @Test
    public void aPinScreenOutlivesARotationAndTakesNoPinWithAnEmptyBox() {
        ActivityController<PinCodeActivity> screen = Robolectric.buildActivity(PinCodeActivity.class).setup();
        type(screen.get(), R.id.pinCode1, "1");
        PinCodeActivity pin = screen.recreate().get();
        type(pin, R.id.pinCode1, "1");
        ((EditText) pin.findViewById(R.id.pinCode4)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // After the rotation only the first box is filled, so pressing done in the fourth box
        // saves no PIN and starts nothing.
        assertNull(preferences.getPinCode());
        assertNull(shadowOf(pin).getNextStartedActivity());
    }

    private static void assertPasswordForm(LoginActivity login, String email) {
        // Shared by both link checks, which differ only in the email they expect to see.
        assertEquals(login.getString(R.string.Password), ((EditText) login.findViewById(R.id.verificationCode)).getHint().toString());
        assertEquals(email, text(login.getWindow().getDecorView(), R.id.loginEmail));
        assertEquals(View.VISIBLE, login.findViewById(R.id.forgotPassword).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loginWithPassword).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loginWithDifferentAccount).getVisibility());
    }

    /** Waits for the screen that `from` opens and starts it. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Login and PIN checks finish asynchronously, so this waits until some activity has been
        // started before following it.
        BackendRule.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 5000);
        return follow(from, screen);
    }
}
