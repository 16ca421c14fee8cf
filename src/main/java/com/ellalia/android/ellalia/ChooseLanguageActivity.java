/*
 * Lets the user pick English or Arabic before reaching sign-up or login. On creation the field is
 * preset from the device's default display language. Tapping the field opens a dialog of the two
 * option strings. Picking one applies the matching locale to this activity's resources, stores its
 * code in AppPreferences and refreshes the label and button text. The select button applies the
 * locale again for whatever the field shows, then starts SignUpLogin and finishes this activity so
 * that Back does not return here.
 */
package com.ellalia.android.ellalia;

import ae.ellalia.android.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ellalia.android.ellalia.registeration.SignUpLogin;

import java.util.Locale;

public class ChooseLanguageActivity
  extends AppCompatActivity
{
  private EditText languageEditText;
  private TextView languageLabel;
  private Button selectButton;
  private AppPreferences preferences;
  /**
   * Index 0 is the English string and index 1 the Arabic string, the order the dialog's which
   * argument indexes into.
   */
  private CharSequence[] languageOptions;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_choose_language);
    this.preferences = new AppPreferences(getApplicationContext());
    getSupportActionBar().hide();
    this.languageEditText = ((EditText)findViewById(R.id.language));
    this.selectButton = ((Button)findViewById(R.id.selectButton));
    this.languageLabel = ((TextView)findViewById(R.id.choosLanguageText));
    this.languageOptions = new CharSequence[] { getString(R.string.choose_language_english), getString(R.string.choose_language_arabic) };
    // Any default display language other than English presets the Arabic option; a device set to
    // French, for example, shows Arabic here.
    if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
      this.languageEditText.setText(getString(R.string.choose_language_arabic));
    } else {
      this.languageEditText.setText(getString(R.string.choose_language_english));
    }
    this.languageEditText.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChooseLanguageActivity.this);
        builder.setItems(ChooseLanguageActivity.this.languageOptions, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            ChooseLanguageActivity.this.languageEditText.setText(ChooseLanguageActivity.this.languageOptions[which]);
            // The code comes from comparing the field text with the English string, not from
            // which, so any text other than the English option maps to "ar".
            String languageToLoad = ChooseLanguageActivity.this.languageEditText.getText().toString().equalsIgnoreCase(ChooseLanguageActivity.this.getString(R.string.choose_language_english)) ? "en" : "ar";
            
            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Updating the base context's resources makes the getString calls that follow return
            // text in the chosen language, which is why the label and button are read again right
            // after.
            ChooseLanguageActivity.this.getBaseContext().getResources().updateConfiguration(config, ChooseLanguageActivity.this.getBaseContext().getResources().getDisplayMetrics());
            
            ChooseLanguageActivity.this.preferences.setLocalLanguage(languageToLoad);
            ChooseLanguageActivity.this.languageLabel.setText(ChooseLanguageActivity.this.getString(R.string.choose_language_string));
            ChooseLanguageActivity.this.selectButton.setText(ChooseLanguageActivity.this.getString(R.string.select));
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    });
    this.selectButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The field may still hold the preset value if the dialog was never opened, so the locale
        // is derived and applied here too before leaving.
        String languageToLoad = ChooseLanguageActivity.this.languageEditText.getText().toString().equalsIgnoreCase(ChooseLanguageActivity.this.getString(R.string.choose_language_english)) ? "en" : "ar";
        
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        ChooseLanguageActivity.this.getBaseContext().getResources().updateConfiguration(config, ChooseLanguageActivity.this.getBaseContext().getResources().getDisplayMetrics());
        
        ChooseLanguageActivity.this.preferences.setLocalLanguage(languageToLoad);
        ChooseLanguageActivity.this.startActivity(new Intent(ChooseLanguageActivity.this, SignUpLogin.class));
        // Finishing removes this screen from the back stack once SignUpLogin has been started.
        ChooseLanguageActivity.this.finish();
      }
    });
  }
}
