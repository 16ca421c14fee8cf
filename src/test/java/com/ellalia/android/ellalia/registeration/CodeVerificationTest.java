/*
 * Checks the code verification screen against a fake backend whose customer is waiting for a known
 * code. Preferences are filled first, as sign-up leaves them. A wrong code must be refused with a
 * toast and leave the server record unverified. The right code must mark the customer verified,
 * clear the stored code and open login.
 */
package com.ellalia.android.ellalia.registeration;

import android.widget.EditText;

import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ae.ellalia.android.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CodeVerificationTest {

    private static final String EMAIL = "omar@example.com";

    @Rule
    public BackendRule backend = new BackendRule("{\"customers\": [{\"email\": \"" + EMAIL
            + "\", \"plainPassword\": \"secret2\", \"verificationCode\": \"12345\"}]}");

    @Test
    public void wrongCodeIsRefusedAndRightCodeVerifiesTheCustomer() throws Exception {
        // As sign-up leaves it.
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setVerificationCode("12345");
        preferences.setUserEmail(EMAIL);
        preferences.setPassword("secret2");
        CodeVerification screen = Robolectric.buildActivity(CodeVerification.class).setup().get();
        EditText code = (EditText) screen.findViewById(R.id.verificationCodeInput);

        code.setText("54321");
        screen.findViewById(R.id.verifyButton).performClick();
        // The refusal is asserted right after the click, with no wait, so it is reported without a
        // round trip to the server.
        assertEquals(screen.getString(R.string.verification_code_incorrect), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(backend.server().customer(EMAIL).getBoolean("verified"));

        code.setText("12345");
        screen.findViewById(R.id.verifyButton).performClick();
        // A correct code goes to the server, so the test waits until the screen finishes.
        BackendRule.idleUntil(screen::isFinishing, 5000);
        assertTrue(backend.server().customer(EMAIL).getBoolean("verified"));
        assertNull(preferences.getVerificationCode());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
