/*
 * Registers a new customer: it collects name, e-mail, phone, country and password, checks them on
 * the device, and posts them as JSON from a background task. The country picker writes the shared
 * countryCode and countryIsoCode fields and swaps the flag image. The sign-up button first checks
 * for a network, then attemptSignUp validates the form and calls submitSignUp. On a true "state"
 * answer the form and a generated five-digit code are stored through AppPreferences and
 * CodeVerification opens. Otherwise the flags signUpSuccess and signUpFailed, written on the
 * background thread and read in onPostExecute, choose between a network-error toast and an
 * e-mail-taken toast.
 */
package com.ellalia.android.ellalia.registeration;

import ae.ellalia.android.R;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;
import com.galmetor.libs.countrycodespicker.CountryCodeDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    // UI references.
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText verifyPasswordInput;
    private EditText phoneInput;
    private TextView backToLoginText;
    private ImageView flagImage;
    private TextView codeText;
    private CountryCodeDialog countryCodesDialog;
    private CountryCodeDialog.OnCountrySelectedListener countryCodeListener;
    private Button signUpButton;
    private ProgressDialog progressDialog;
    /**
     * Holds the bare dial code without the "+" shown in codeText. It starts from the default
     * string resource, is replaced by each picker selection, and is stored in preferences after a
     * successful sign-up. countryIsoCode is what the request sends as "country".
     */
    private String countryCode;
    private String countryIsoCode;
    /**
     * Set up in onCreate, but the success path in onPostExecute builds its own AppPreferences
     * instance rather than reading this field.
     */
    private AppPreferences userSession;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        getSupportActionBar().hide();
        countryCode = getString(R.string.default_country_code);
        countryIsoCode = getString(R.string.default_country_name);
        userSession = new AppPreferences(getApplicationContext());


        //get UI item
        flagImage = (ImageView) findViewById(R.id.flag_img);
        codeText = (TextView) findViewById(R.id.code);
        backToLoginText = (TextView) findViewById(R.id.backToLogin);
        firstNameInput = (EditText) findViewById(R.id.firstName);
        lastNameInput = (EditText) findViewById(R.id.lastName);
        emailInput = (EditText) findViewById(R.id.email);
        phoneInput = (EditText) findViewById(R.id.phone_number);
        passwordInput = (EditText) findViewById(R.id.password);
        verifyPasswordInput = (EditText) findViewById(R.id.verify_password);
        signUpButton = (Button) findViewById(R.id.signup);
        LinearLayout flagCodeLayout = (LinearLayout) findViewById(R.id.flag_code_layout);
        try {
            // Shows a fixed flag asset before any country is picked. If the asset can't be opened,
            // the stack trace is printed and the image keeps whatever the layout gave it.
            Drawable flag = Drawable.createFromStream(getAssets().open("Flags/EG.png"), null);
            flagImage.setImageDrawable(flag);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // One listener object serves both a dialog shown by a tap and a dialog the fragment
        // manager restores after a configuration change.
        countryCodeListener = new CountryCodeDialog.OnCountrySelectedListener() {

            @Override
            public void onCountrySelected(String dialCode, String isoCode, String countryName) {
                // The label gets a "+" prefix while the field keeps the bare code, so a dialCode
                // of "44" shows "+44" and stores "44".
                codeText.setText("+" + dialCode);
                countryCode = dialCode;
                countryIsoCode = isoCode;
                Log.d("country", dialCode + " " + isoCode);
                try {
                    // The flag file is named after the ISO code, so isoCode "FR" loads
                    // "Flags/FR.png". If that asset is missing, the exception is swallowed and the
                    // previous flag stays.
                    Drawable flag = Drawable.createFromStream(getAssets().open("Flags/" + isoCode + ".png"), null);
                    flagImage.setImageDrawable(flag);
                } catch (IOException ex) {

                }
            }

        };

        // After a rotation the fragment manager recreates the dialog under this tag, but the
        // listener belonged to the old activity. It is attached again here; without it, a pick
        // made after rotating would update nothing on this screen.
        countryCodesDialog = (CountryCodeDialog) getFragmentManager().findFragmentByTag(
                "countryCodesDialog");
        if (countryCodesDialog != null)
            countryCodesDialog.setListener(countryCodeListener);
        flagCodeLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Each tap builds a new dialog. show only schedules the fragment transaction, so
                // attaching the listener right after it still comes before the user can pick a
                // country.
                countryCodesDialog = new CountryCodeDialog();
                countryCodesDialog.show(getFragmentManager(), "countryCodesDialog");
                countryCodesDialog.setListener(countryCodeListener);
            }
        });


        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null from AppConfig.getActiveNetworkInfo is treated as no connection. In that
                // case nothing is validated or sent.
                if (AppConfig.getActiveNetworkInfo(getApplicationContext()) == null) {
                    Toast.makeText(MainActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                } else
                    attemptSignUp();
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            // Clears the field when its trimmed text is exactly "0", so a number can't begin with
            // a typed zero. " 0" is cleared as well, but pasting "05" in one step is kept because
            // the length is then 2.
            public void afterTextChanged(Editable s) {
                String string = s.toString().trim();
                if (string.length() == 1)
                    if (string.equals("0"))
                        s.clear();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        backToLoginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish drops this form from the back stack, so back from the login screen does
                // not return to it.
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Written by doInBackground from the answer's "state" and read by onPostExecute. Both flags
     * are reset in onPreExecute so an earlier attempt's result can't carry into the next one. When
     * both end up false, the server answered 200 with state false.
     */
    boolean signUpSuccess = false;
    // Set when the request fails or its answer can't be read, as against an e-mail that is taken.
    boolean signUpFailed = false;

    /**
     * Reads every field as raw text. Fields holding only spaces are not treated as empty, because
     * the checks compare with "" exactly.
     */
    private void attemptSignUp() {


        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        String verifyPassword = verifyPasswordInput.getText().toString();
        String phone = phoneInput.getText().toString();

        if (firstName.equals(""))
            Toast.makeText(getApplicationContext(), getString(R.string.first_name_missing), Toast.LENGTH_SHORT).show();
        else if (lastName.equals(""))
            Toast.makeText(getApplicationContext(), getString(R.string.last_name_missing), Toast.LENGTH_SHORT).show();
        else if (email.equals(""))
            Toast.makeText(getApplicationContext(), getString(R.string.email_missing), Toast.LENGTH_SHORT).show();
        else if (phone.equals(""))
            Toast.makeText(getApplicationContext(), getString(R.string.phone_missing), Toast.LENGTH_SHORT).show();
        else if (password.equals(""))
            Toast.makeText(getApplicationContext(), getString(R.string.password_missing), Toast.LENGTH_SHORT).show();
        else if (verifyPassword.equals(""))
            Toast.makeText(MainActivity.this, getString(R.string.verify_password_missing), Toast.LENGTH_LONG).show();
        else if (!emailInput.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+"))
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
        else if (!verifyPassword.equals(password))
            Toast.makeText(MainActivity.this, getString(R.string.password_does_not_match), Toast.LENGTH_LONG).show();
        else
            submitSignUp(AppConfig.baseUrl + AppConfig.registerCustomerPath, passwordInput.getText().toString(), emailInput.getText().toString(), phone, countryIsoCode,
                    firstName, lastName);
    }


    /**
     * Returns a value in the inclusive range min..max, using a new SecureRandom on each call. For
     * example, randomInt(0, 9) calls nextInt(10) and adds 0, giving 0 to 9. If max is below min,
     * the bound is zero or negative and nextInt throws IllegalArgumentException.
     */
    public static int randomInt(int min, int max) {

        Random random = new SecureRandom();

        // nextInt excludes the top value so we have to add 1 to include the top value
        return random.nextInt((max - min) + 1) + min;

    }

    private void submitSignUp(final String url, final String password, final String email, final String phone,
                              final String country, final String firstName, final String lastName) {

        // Five single digits are joined as text, so leading zeros survive: draws of 0, 4, 7, 0, 2
        // give "04702". The same code is sent to the server and later stored for CodeVerification.
        String verificationCode = "";

        for (int i = 0; i < 5; i++) {
            verificationCode += randomInt(0, 9);
        }
        // The anonymous AsyncTask can only capture effectively final locals, and verificationCode
        // is reassigned in the loop, so a final copy is needed.
        final String code = verificationCode;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                signUpSuccess = false;
                signUpFailed = false;
                // The dialog can't be cancelled, which keeps the user off the form while the
                // request runs. doInBackground catches every exception, so onPostExecute always
                // runs and dismisses it.
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();

            }

            protected Void doInBackground(Void... params) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    // The WSSE header is built afresh for each request from the API credentials
                    // held in AppConfig.
                    conn.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(AppConfig.apiUsername,
                            AppConfig.apiPassword));
                    conn.setRequestMethod("POST");

                    // The e-mail is sent as both "username" and "email". The client-made code
                    // travels in "verificationCode", so the server and the next screen share one
                    // value.
                    JSONObject postDataParams = new JSONObject();
                    postDataParams.put("plainPassword", password);
                    postDataParams.put("username", email);
                    postDataParams.put("email", email);
                    postDataParams.put("phone", phone);
                    postDataParams.put("country", country);
                    postDataParams.put("firstname", firstName);
                    postDataParams.put("lastname", lastName);
                    postDataParams.put("verificationCode", code);
                    OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
                    os.write(postDataParams.toString());
                    os.flush();

                    StringBuilder sb = new StringBuilder();
                    // getResponseCode finishes sending the body and blocks until the status
                    // arrives. Only 200 is parsed; any other status sets signUpFailed.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(conn.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();
                        System.out.println("" + sb.toString());
                        // The body must be a JSON object with a boolean "state". Non-JSON text or
                        // a missing key throws JSONException, which the catch below turns into
                        // signUpFailed.
                        JSONObject jsonObject = new JSONObject(sb.toString());
                        signUpSuccess = jsonObject.getBoolean("state");
                        Log.w("jsonstate", "" + jsonObject.getBoolean("state"));

                    } else {
                        System.out.println(conn.getResponseMessage());
                        signUpFailed = true;
                    }

                } catch (Exception ex) {
                    // Any failure lands here, including a bad URL, an I/O error or unreadable
                    // JSON, and is reported to the user as a network error.
                    ex.printStackTrace();
                    signUpFailed = true;
                }
                return null;
            }

            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                progressDialog.dismiss();
                // There are three outcomes. Success stores the data and moves on; a failed request
                // shows a network error; a readable answer with state false is taken as an e-mail
                // already in use.
                if (signUpSuccess) {
                    AppPreferences userSession = new AppPreferences(getApplicationContext());
                    // Values are read again from the views. This is still the submitted form,
                    // because the non-cancellable dialog blocked edits during the request. Both
                    // the dial code and the ISO code are stored.
                    userSession.setVerificationCode(code);
                    userSession.setUserEmail(emailInput.getText().toString());
                    userSession.setPassword(passwordInput.getText().toString());
                    userSession.setPhoneNumber(phoneInput.getText().toString());
                    userSession.setCountryCode(countryCode);
                    userSession.setUserFirstName(firstNameInput.getText().toString());
                    userSession.setUserLastName(lastNameInput.getText().toString());
                    userSession.setSelectedCountry(countryIsoCode);
                    // This activity is not finished here, so it stays beneath CodeVerification.
                    Intent intent = new Intent(MainActivity.this, CodeVerification.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (signUpFailed) {
                    Toast.makeText(MainActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.email_exists), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }

}
