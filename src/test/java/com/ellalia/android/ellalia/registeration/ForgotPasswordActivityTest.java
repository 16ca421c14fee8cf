/*
 * Tests the forgot-password screen against a fake backend with one known customer. The first test
 * reaches the screen the way the login link does, by building it from the intent that link
 * started. There, an empty email is refused at once, while a known email is recorded by the server
 * before the screen closes with a confirmation. The second test checks that an email the server
 * does not know yields the failure toast and keeps the screen open.
 */
package com.ellalia.android.ellalia.registeration;

import android.content.Intent;
import android.widget.EditText;

import com.ellalia.android.ellalia.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import ae.ellalia.android.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    private static final String EMAIL = "omar@example.com";

    @Rule
    public BackendRule backend = new BackendRule("{\"customers\": [{\"email\": \"" + EMAIL
            + "\", \"plainPassword\": \"secret2\"}]}");

    @Test
    public void askForANewPasswordFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPassword).performClick();
        Intent opened = shadowOf(login).getNextStartedActivity();
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class, opened).setup().get();

        screen.findViewById(R.id.sendButton).performClick();
        // No wait is needed here because the empty field is caught before any request is sent.
        assertEquals(screen.getString(R.string.email_missing), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.forgotPasswordEmail)).setText(EMAIL);
        screen.findViewById(R.id.sendButton).performClick();
        BackendRule.idleUntil(screen::isFinishing, 5000);
        // Exactly one reset request was recorded, and it is for this email.
        assertEquals(Collections.singletonList(EMAIL), backend.server().forgotPasswordRequests());
        assertEquals(screen.getString(R.string.reset_password_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownEmailIsToldAndTheScreenStays() {
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.forgotPasswordEmail)).setText("nobody@example.com");
        screen.findViewById(R.id.sendButton).performClick();
        String failed = screen.getString(R.string.reset_password_failed);
        BackendRule.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(screen.isFinishing());
    }
}
