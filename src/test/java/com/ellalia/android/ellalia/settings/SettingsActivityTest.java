/*
 * Checks that the settings screen shows the profile stored in preferences, with localized labels.
 * It also checks that picking Arabic from the language dialog stores "ar", switches the default
 * locale and relabels the screen in place. No backend is involved, only preferences filled as
 * login leaves them.
 */
package com.ellalia.android.ellalia.settings;

import android.app.AlertDialog;
import android.widget.TextView;

import com.ellalia.android.ellalia.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import ae.ellalia.android.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsTheStoredProfileAndSwitchesToArabic() {
        // As login leaves it.
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setUserFirstName("Sara");
        preferences.setUserLastName("Ali");
        preferences.setUserEmail("sara@example.com");
        preferences.setCountryCode("20");
        preferences.setPhoneNumber("1001234567");
        preferences.setShippingAddress("12 Nile Street, Cairo");
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals("First name: Sara", text(screen, R.id.settingsFirstName));
        assertEquals("Last name: Ali", text(screen, R.id.settingsLastName));
        assertEquals("E-mail: sara@example.com", text(screen, R.id.settingsEmail));
        // The phone is shown as a plus sign, the stored country code, a space and the number.
        assertEquals("Phone: +20 1001234567", text(screen, R.id.settingsPhone));
        assertEquals("Shipping address: 12 Nile Street, Cairo", text(screen, R.id.settingsShippingAddress));
        assertEquals(screen.getString(R.string.choose_language_english), text(screen, R.id.settingsLanguage));

        screen.findViewById(R.id.settingsLanguage).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Arabic is item 1 of the dialog, which is why the click below uses that index.
        assertEquals(screen.getString(R.string.choose_language_arabic), shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);

        assertEquals("ar", preferences.getLocalLanguage());
        assertEquals("ar", Locale.getDefault().getLanguage());
        // The labels change to Arabic, while stored values such as the first name stay as typed.
        assertEquals("اللغة", text(screen, R.id.settingsLanguageLabel));
        assertEquals("الاسم الأول: Sara", text(screen, R.id.settingsFirstName));
    }

    /**
     * Reads the text of the view with this id; the cast throws ClassCastException if that view is
     * not a TextView.
     */
    private static String text(SettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
