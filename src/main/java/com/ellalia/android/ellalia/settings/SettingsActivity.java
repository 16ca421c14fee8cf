/*
 * Reads the profile fields from AppPreferences and shows them in formatted labels. Tapping the
 * language field opens a dialog to choose English or Arabic. A choice updates the default Locale
 * and the base context's resource configuration, stores the language code, and refills every label
 * through showSettings, which onCreate also calls. showSettings rebuilds languageOptions on each
 * call, so the dialog lists its choices in the current language.
 */
package com.ellalia.android.ellalia.settings;

import ae.ellalia.android.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ellalia.android.ellalia.AppPreferences;

import java.util.Locale;

/**
 * Shows the profile that sign-up and login store, and lets the user switch the app between
 * English and Arabic the way ChooseLanguageActivity does.
 */
public class SettingsActivity extends AppCompatActivity {

    private TextView firstNameText;
    private TextView lastNameText;
    private TextView emailText;
    private TextView phoneText;
    private TextView shippingAddressText;
    private TextView languageLabel;
    private EditText languageEditText;
    private AppPreferences preferences;
    /**
     * Rebuilt by showSettings. Index 0 is English and index 1 is Arabic, and the dialog handler
     * depends on that order.
     */
    private CharSequence[] languageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        preferences = new AppPreferences(getApplicationContext());
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));

        firstNameText = (TextView) findViewById(R.id.settingsFirstName);
        lastNameText = (TextView) findViewById(R.id.settingsLastName);
        emailText = (TextView) findViewById(R.id.settingsEmail);
        phoneText = (TextView) findViewById(R.id.settingsPhone);
        shippingAddressText = (TextView) findViewById(R.id.settingsShippingAddress);
        languageLabel = (TextView) findViewById(R.id.settingsLanguageLabel);
        languageEditText = (EditText) findViewById(R.id.settingsLanguage);
        // Must run before the click listener can fire, because it creates the languageOptions the
        // dialog needs.
        showSettings();

        languageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setItems(languageOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is English and index 1 is Arabic, as in ChooseLanguageActivity.
                        String languageToLoad = which == 0 ? "en" : "ar";

                        // Locale.setDefault applies to the whole process, and updateConfiguration
                        // changes the resources that getString reads. The refill below therefore
                        // uses the new language without recreating the activity.
                        Locale locale = new Locale(languageToLoad);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                        // Stored so that the choice is applied again at the next start.
                        preferences.setLocalLanguage(languageToLoad);
                        // Reloaded after the configuration change so the screen shows the new
                        // language at once.
                        showSettings();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Fills the labels and the stored profile in the current language.
     */
    private void showSettings() {
        // Set here rather than only in onCreate, so that a language change also retitles the
        // screen.
        setTitle(getString(R.string.settings));
        languageOptions = new CharSequence[]{getString(R.string.choose_language_english), getString(R.string.choose_language_arabic)};
        // Only a stored "ar" means Arabic, as STApplication reads it at start.
        if ("ar".equalsIgnoreCase(preferences.getLocalLanguage())) {
            languageEditText.setText(languageOptions[1]);
        } else {
            languageEditText.setText(languageOptions[0]);
        }
        languageLabel.setText(getString(R.string.settings_language));
        // Each stored value is passed as a format argument into its localized string.
        firstNameText.setText(getString(R.string.settings_first_name, preferences.getUserFirstName()));
        lastNameText.setText(getString(R.string.settings_last_name, preferences.getUserLastName()));
        emailText.setText(getString(R.string.settings_email, preferences.getUserEmail()));
        // The stored country code and number are joined as "+code number", for example "+1
        // 5550100".
        phoneText.setText(getString(R.string.settings_phone, "+" + preferences.getCountryCode() + " " + preferences.getPhoneNumber()));
        // A null address is shown as an empty value.
        shippingAddressText.setText(getString(R.string.settings_shipping_address,
                preferences.getShippingAddress() == null ? "" : preferences.getShippingAddress()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts like Back.
        if (id == android.R.id.home) {
            // super.onBackPressed finishes this activity and returns to the previous screen.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
