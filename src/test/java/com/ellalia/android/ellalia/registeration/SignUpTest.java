/*
 * Drives registration. The start screen opens the sign-up form; picking a country from the flag
 * dialog sets the dial code and the country. A valid form then creates the customer on a fake
 * backend, stores a five-character verification code and opens code verification. A second test
 * walks the form's checks in field order and then tries a taken email. Toasts from local checks
 * are read at once, while server outcomes are awaited.
 */
package com.ellalia.android.ellalia.registeration;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.BackendRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ae.ellalia.android.R;

import static com.ellalia.android.ellalia.RequestForms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * The order matters: both tests type values and expect missing-field messages by the same
     * index.
     */
    private static final int[] FIELDS = {R.id.firstName, R.id.lastName, R.id.email, R.id.phone_number, R.id.password, R.id.verify_password};

    @Rule
    public BackendRule backend = new BackendRule("{'customers': [{'email': 'Taken@Mail-2.example.com', 'plainPassword': 'other1'}]}");

    private final AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void newCustomerIsRegisteredAndAskedForTheCode() {
        SignUpLogin start = Robolectric.buildActivity(SignUpLogin.class).setup().get();
        start.findViewById(R.id.btnSignUp).performClick();
        MainActivity form = follow(start, MainActivity.class);
        ImageView flag = (ImageView) form.findViewById(R.id.flag_img);
        // Kept so the test can check below that picking a country replaces the flag image.
        Drawable egypt = flag.getDrawable();
        assertNotNull(egypt);
        form.findViewById(R.id.flag_code_layout).performClick();
        // The country dialog is shown only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        // Item 8 of the list is the one the assertions below expect to give +971 and country AE.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(8);
        assertEquals("+971", text(form.getWindow().getDecorView(), R.id.code));
        assertNotSame(egypt, flag.getDrawable());

        String[] values = {"Sara", "Ali", EMAIL, "501234567", "secret1", "secret1"};
        for (int i = 0; i < FIELDS.length; i++) {
            type(form, FIELDS[i], values[i]);
        }
        form.findViewById(R.id.signup).performClick();
        BackendRule.idleUntil(() -> shadowOf(form).peekNextStartedActivity() != null, 5000);

        assertEquals(CodeVerification.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        JSONObject customer = backend.server().customer(EMAIL);
        assertEquals("Sara Ali 501234567 AE", members(customer, "firstname", "lastname", "phone", "country"));
        assertEquals(customer.optString("verificationCode"), preferences.getVerificationCode());
        assertEquals(5, preferences.getVerificationCode().length());
        // The country code is stored without the plus sign, as "971".
        assertEquals(EMAIL + " 971", preferences.getUserEmail() + " " + preferences.getCountryCode());

        // Back on the form, a second sign-up that fails (a path that answers 404) stores nothing and goes nowhere.
        String code = preferences.getVerificationCode();
        // This changes the base URL for the rest of the test; the first sign-up's email and code
        // must survive the failed call.
        AppConfig.baseUrl += "nowhere/";
        type(form, R.id.email, "omar@example.com");
        form.findViewById(R.id.signup).performClick();
        BackendRule.idleUntil(() -> form.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(EMAIL + " " + code, preferences.getUserEmail() + " " + preferences.getVerificationCode());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void eachFieldIsCheckedAndATakenEmailRefused() {
        MainActivity form = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] missing = {R.string.first_name_missing, R.string.last_name_missing, R.string.email_missing,
                R.string.phone_missing, R.string.password_missing, R.string.verify_password_missing};
        String[] values = {"Sara", "Ali", "sara@example", "501234567", "secret1", "secret2"};
        for (int i = 0; i < FIELDS.length; i++) {
            // Each pass clicks before typing field i, so fields 0 to i-1 are already filled and
            // the message is for field i; for i = 2 both names are set and the email-missing toast
            // is expected.
            form.findViewById(R.id.signup).performClick();
            assertEquals(form.getString(missing[i]), ShadowToast.getTextOfLatestToast());
            type(form, FIELDS[i], values[i]);
        }
        form.findViewById(R.id.signup).performClick();
        // All fields are now filled, so the first check to fail is the email format.
        assertEquals(form.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        type(form, R.id.email, "Taken@Mail-2.example.com");
        form.findViewById(R.id.signup).performClick();
        // With a well-formed email, the next check to fail is the differing confirmation password,
        // still before any server call.
        assertEquals(form.getString(R.string.password_does_not_match), ShadowToast.getTextOfLatestToast());
        type(form, R.id.verify_password, "secret1");
        form.findViewById(R.id.signup).performClick();

        // Only the server knows the email is taken, so this waits; afterwards no code is stored
        // and the form stays open.
        BackendRule.idleUntil(() -> form.getString(R.string.email_exists).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(preferences.getVerificationCode());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
