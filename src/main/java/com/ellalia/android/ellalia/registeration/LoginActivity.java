/*
 * Signs the user in, either by checking a locally stored PIN and reusing the saved password, or by
 * sending a typed email and password. It then runs a chain of background tasks. login fetches the
 * account and fills AppPreferences. With no notification extras, it hands off to registerDevice,
 * which gets a GCM token and passes it to sendDeviceToken, which on success calls loadRequests.
 * loadRequests sorts translation requests into STApplication's shared lists and picks the next
 * screen. When the activity was started with "type" and "status" extras, the chain ends after
 * login and jumps straight to the matching request screen. One ProgressDialog and the connection,
 * responseBuilder and responseCode fields are shared by these tasks, which run one after another
 * rather than in parallel.
 */
package com.ellalia.android.ellalia.registeration;

import ae.ellalia.android.R;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.iid.InstanceID;
import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.STApplication;
import com.ellalia.android.ellalia.equipment.EquipmentDetailsActivity;
import com.ellalia.android.ellalia.equipment.EquipmentViewActivity;
import com.ellalia.android.ellalia.home.HomeScreen;
import com.ellalia.android.ellalia.interpreter.InterpreterViewActivity;
import com.ellalia.android.ellalia.offer.OfferActivity;
import com.ellalia.android.ellalia.offer.OfferItem;
import com.ellalia.android.ellalia.training.TrainingViewActivity;
import com.ellalia.android.ellalia.translation.RejectedTranslationsRequestsActivity;
import com.ellalia.android.ellalia.translation.TranslationRequest;
import com.ellalia.android.ellalia.translation.UnRejectedTranslationRequestsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Set in login's background step when the account reply parses and has an "email" value, then
     * read in its onPostExecute to choose between saving the profile and showing the failure
     * toast.
     */
    private boolean loggedIn;
    private EditText emailInput;
    private EditText passwordInput;
    private Button loginButton;
    /**
     * Created by the login button for each attempt and shared by login, sendDeviceToken and
     * loadRequests; loadRequests shows it again with a new message after sendDeviceToken has
     * dismissed it.
     */
    private ProgressDialog progressDialog;
    /**
     * Parsed account reply, only filled after a 200 response; onPostExecute copies its profile
     * fields into session.
     */
    private JSONObject userJson;
    /**
     * GCM registration token written by registerDevice's background step and sent to the server by
     * its onPostExecute; stays as it was if getToken throws.
     */
    private String gcmToken;
    /**
     * Persistent store for email, password, PIN, profile and device token; the stored email and
     * PIN decide at startup whether the screen opens in PIN mode.
     */
    private AppPreferences session;
    /**
     * Body, connection and status code are shared by login and loadRequests; each task replaces
     * them as it runs, so they only describe the request that ran last.
     */
    private StringBuilder responseBuilder;
    private HttpURLConnection connection;
    private int responseCode;
    /**
     * Server's "state" flag from the device-token POST; when it is false the chain stops before
     * loadRequests.
     */
    private boolean deviceRegistered;
    private TextView loginWithPasswordLink, forgotPasswordLink, differentAccountLink;
    /**
     * Becomes true once the user switches to password entry through either link. The typed text is
     * then sent as a password instead of being compared with the PIN, and a successful login
     * clears the stored PIN.
     */
    private boolean passwordMode = false;
    /**
     * Set when the account request answers 401.
     */
    private boolean unauthorized=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        session = new AppPreferences(getApplicationContext());
        emailInput = (EditText) findViewById(R.id.loginEmail);
        passwordInput = (EditText) findViewById(R.id.verificationCode);
        loginButton = (Button) findViewById(R.id.loginBtn);
        loginWithPasswordLink = (TextView) findViewById(R.id.loginWithPassword);
        forgotPasswordLink = (TextView) findViewById(R.id.forgotPassword);
        differentAccountLink = (TextView) findViewById(R.id.loginWithDifferentAccount);
        // With a remembered email, the field is prefilled and locked so the user only types the
        // secret. setTextColor keeps the locked text black instead of the disabled look, and focus
        // moves to the second field.
        if (session.getUserEmail() != null) {
            emailInput.setText(session.getUserEmail());
            emailInput.setEnabled(false);
            emailInput.setTextColor(Color.BLACK);
            passwordInput.requestFocus();
        }

        // A stored PIN puts the screen in PIN mode. The second field asks for the PIN, and the
        // links to switch to a password or another account appear. Forgot-password is hidden
        // because no password is being typed.
        if (session.getPinCode() != null) {
            passwordInput.setHint(getString(R.string.Pin_code));
            loginWithPasswordLink.setVisibility(View.VISIBLE);
            differentAccountLink.setVisibility(View.VISIBLE);
            forgotPasswordLink.setVisibility(View.INVISIBLE);
        } else {
            passwordInput.setHint(getString(R.string.Password));
        }


        // Switches the same field to password entry for the remembered account; the email stays
        // locked and only passwordMode and the visible links change.
        loginWithPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordInput.setHint(getString(R.string.Password));
                forgotPasswordLink.setVisibility(View.VISIBLE);
                loginWithPasswordLink.setVisibility(View.INVISIBLE);
                differentAccountLink.setVisibility(View.INVISIBLE);
                passwordMode = true;
            }
        });

        // Like the password switch, but also unlocks and empties the email so a different account
        // can sign in.
        differentAccountLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordInput.setHint(getString(R.string.Password));
                emailInput.setEnabled(true);
                emailInput.setText("");
                forgotPasswordLink.setVisibility(View.VISIBLE);
                loginWithPasswordLink.setVisibility(View.INVISIBLE);
                differentAccountLink.setVisibility(View.INVISIBLE);
                passwordMode = true;

            }
        });

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(i);
            }
        });

        // Checks run in a fixed order: empty email, empty secret, the PIN path, then the password
        // path. Only the first one that matches is acted on.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emailInput.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.email_missing), Toast.LENGTH_SHORT).show();
                } else if (passwordInput.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.password_missing), Toast.LENGTH_SHORT).show();
                } else if (session.getPinCode() != null && !passwordMode) {
                    if (passwordInput.getText().toString().equals(session.getPinCode())) {
                        progressDialog = new ProgressDialog(LoginActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.loading));
                        progressDialog.show();
                        login(AppConfig.baseUrl + AppConfig.accountInfoPath, emailInput.getText().toString(), session.getPassword());
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.Pin_code_incorrect), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // The password path checks for an active network before creating the dialog,
                    // so an offline tap only shows a toast.
                    if (AppConfig.getActiveNetworkInfo(getApplicationContext()) == null) {
                        Toast.makeText(LoginActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    }else{
                        // A non-cancelable dialog blocks back presses and outside taps until one
                        // of the tasks dismisses it.
                        progressDialog = new ProgressDialog(LoginActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.loading));
                        progressDialog.show();
                        login(AppConfig.baseUrl + AppConfig.accountInfoPath, emailInput.getText().toString(), passwordInput.getText().toString());
                    }

                }
            }
        });
    }


    /**
     * Inflates menu_login, though the action bar it would appear in is hidden in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    /**
     * action_settings is consumed with no action; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /*
   * Log the user in through the server by making HTTP request to the server
   * */
    private void login(final String url, final String email, final String password) {
        // The network work runs off the main thread in doInBackground, while all session and UI
        // work happens in onPostExecute, which runs on the main thread afterwards.
        AsyncTask<Void, Void, Void> loginTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {


                    URL loadurl = new URL(url);

                    connection = (HttpURLConnection) loadurl.openConnection();

                    connection.setRequestProperty("Content-Type", "application/json");
                    // The X-WSSE header built from the email and password is the only credential
                    // sent; the request is a GET with no body.
                    connection.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(email, password));
                    connection.setRequestMethod("GET");
                    responseBuilder = new StringBuilder();
                    // getResponseCode sends the request and waits for the reply; only a 200 has
                    // its body read.
                    responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(connection.getInputStream(), "utf-8"));
                        String line;
                        // readLine drops line endings, so each line is re-appended with "\n"
                        // before the whole body is parsed as one JSON object.
                        while ((line = in.readLine()) != null) {
                            responseBuilder.append(line + "\n");
                        }
                        in.close();
                        System.out.println("" + responseBuilder.toString());

                        userJson = new JSONObject(responseBuilder.toString());
                        // getString throws when "email" is absent, so loggedIn is set true only
                        // for a 200 body that parses and has an email; a parse error jumps to the
                        // catch instead.
                        loggedIn = userJson.getString("email") != null;
                        Log.w("jsonstate", "" + userJson.getString("email"));
                    } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // 401
                        System.out.println(connection.getResponseMessage());
                        unauthorized=true;
                    } else {
                        System.out.println(connection.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (loggedIn) {
                    // Credentials are saved before the profile fields, so they persist even if a
                    // profile key is missing. A JSONException there skips the remaining fields and
                    // setUserLoggedIn(true).
                    session.setPassword(password);
                    session.setUserEmail(email);
                    try {
                        session.setUserFirstName(userJson.getString("firstname"));
                        session.setUserLastName(userJson.getString("lastname"));
                        session.setCountryCode(userJson.getString("country"));
                        session.setPhoneNumber(userJson.getString("phone"));
                        // shipping_address is optional; firstname, lastname, country and phone
                        // must all be present or the rest of the block is skipped.
                        if (userJson.has("shipping_address")){
                            session.setShippingAddress(userJson.getString("shipping_address"));
                        }
                        session.setUserLoggedIn(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Missing "type" or "status" extras mean a normal sign-in, which continues the
                    // chain with registerDevice. When both are present, the chain ends here and
                    // the user goes straight to the matching request screen.
                    if (getIntent().getStringExtra("type") == null || getIntent().getStringExtra("status") == null) {
                        // After a password sign-in the old PIN is dropped, so loadRequests later
                        // sends the user to PinCodeActivity to set a new one.
                        if (passwordMode) {
                            session.setPinCode(null);
                        }
                        registerDevice();
                        progressDialog.dismiss();
                    } else {
                        // Routes on the pair of extras. For translations, "offered" and "approved"
                        // share a target, and "rejected" and "cancelled" open the same list. A
                        // type or status not listed starts nothing, leaving the user on this
                        // screen once the dialog closes.
                        switch (getIntent().getExtras().getString("type")) {
                            case "translation":
                                switch (getIntent().getExtras().getString("status")) {
                                    case "offered":
                                    case "approved":
                                        // Open offers activity
                                        Intent translationOffersIntent = new Intent(LoginActivity.this, OfferActivity.class);
                                        translationOffersIntent.putExtra("title", "translationApproved");
                                        startActivity(translationOffersIntent);
                                        break;
                                    case "rejected":
                                        Intent rejectedTranslationIntent = new Intent(LoginActivity.this, RejectedTranslationsRequestsActivity.class);
                                        rejectedTranslationIntent.putExtra("title", getString(R.string.rejected_requests));
                                        startActivity(rejectedTranslationIntent);
                                        break;
                                    case "completed":
                                        Intent completedTranslationIntent = new Intent(LoginActivity.this, UnRejectedTranslationRequestsActivity.class);
                                        completedTranslationIntent.putExtra("title", getString(R.string.completed_Requests));
                                        // Only the completed branch passes a "status" extra along
                                        // with the title.
                                        completedTranslationIntent.putExtra("status", "Completed Requests");
                                        startActivity(completedTranslationIntent);
                                        break;
                                    case "cancelled":
                                        Intent cancelledTranslationIntent = new Intent(LoginActivity.this, RejectedTranslationsRequestsActivity.class);
                                        cancelledTranslationIntent.putExtra("title", getString(R.string.rejected_requests));
                                        startActivity(cancelledTranslationIntent);
                                        break;
                                }
                                break;
                            case "equipment":
                                switch (getIntent().getExtras().getString("status")) {
                                    case "offered":
                                        // An offered equipment request opens the details screen
                                        // marked as coming from a notification, while an approved
                                        // one opens the list view.
                                        Intent equipmentOfferIntent = new Intent(LoginActivity.this, EquipmentDetailsActivity.class);
                                        equipmentOfferIntent.putExtra("status", "Approved");
                                        equipmentOfferIntent.putExtra("source", "notification");
                                        equipmentOfferIntent.putExtra("requestTitle", getString(R.string.approved_requests));
                                        startActivity(equipmentOfferIntent);
                                        break;
                                    case "approved":
                                        Intent equipmentApprovedRequestIntent = new Intent(LoginActivity.this, EquipmentViewActivity.class);
                                        equipmentApprovedRequestIntent.putExtra("status", "Approved");
                                        equipmentApprovedRequestIntent.putExtra("requestTitle", getString(R.string.approved_requests));
                                        startActivity(equipmentApprovedRequestIntent);
                                        break;
                                    case "rejected":
                                    // A returned equipment request is shown in the same rejected
                                    // list as a rejected one.
                                    case "returned":
                                        Intent equipmentRejectedRequestIntent = new Intent(LoginActivity.this, EquipmentViewActivity.class);
                                        equipmentRejectedRequestIntent.putExtra("status", "Rejected");
                                        equipmentRejectedRequestIntent.putExtra("requestTitle", getString(R.string.rejected_requests));
                                        startActivity(equipmentRejectedRequestIntent);
                                        break;
                                }
                                break;

                            case "interpreter":
                                switch (getIntent().getExtras().getString("status")) {
                                    case "offered":
                                    case "approved":
                                        Intent interpreterApprovedRequestIntent = new Intent(LoginActivity.this, InterpreterViewActivity.class);
                                        interpreterApprovedRequestIntent.putExtra("status", "Approved");
                                        interpreterApprovedRequestIntent.putExtra("requestTitle", getString(R.string.approved_requests));
                                        startActivity(interpreterApprovedRequestIntent);
                                        break;
                                    case "rejected":
                                        Intent interpreterRejectedRequestIntent = new Intent(LoginActivity.this, InterpreterViewActivity.class);
                                        interpreterRejectedRequestIntent.putExtra("status", "Rejected");
                                        interpreterRejectedRequestIntent.putExtra("requestTitle", getString(R.string.rejected_requests));
                                        startActivity(interpreterRejectedRequestIntent);
                                        break;
                                }
                                break;
                            // Training uses "accepted" and "returned" statuses instead of the
                            // offered, approved and rejected set used by the other types.
                            case "training":
                                switch (getIntent().getExtras().getString("status")) {
                                    case "accepted":
                                        Intent trainingAcceptedRequestIntent = new Intent(LoginActivity.this, TrainingViewActivity.class);
                                        trainingAcceptedRequestIntent.putExtra("status", "Accepted");
                                        trainingAcceptedRequestIntent.putExtra("requestTitle", getString(R.string.accepted_Requests));
                                        startActivity(trainingAcceptedRequestIntent);
                                        break;
                                    case "returned":
                                        Intent trainingReturnedRequestIntent = new Intent(LoginActivity.this, TrainingViewActivity.class);
                                        trainingReturnedRequestIntent.putExtra("status", "Returned");
                                        trainingReturnedRequestIntent.putExtra("requestTitle", getString(R.string.returned_Requests));
                                        startActivity(trainingReturnedRequestIntent);
                                        break;
                                }
                                break;
                        }
                        // The dialog is closed after the target screen starts; this activity is
                        // not finished, so back returns to it.
                        progressDialog.dismiss();
                    }
                } else {
                    // Any login failure, whether a non-200 reply, a missing email or an exception,
                    // ends here with a toast and the form still filled in.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                }
            }
        };
        loginTask.execute();
    }

    // Register gcm device token with server
    private void registerDevice() {
        // Gets a GCM token in the background and stores it in session when it is not null.
        // onPostExecute then always calls sendDeviceToken.
        AsyncTask<Void, Void, String> gcmTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                    // getToken blocks on the network, which is why it runs in doInBackground. An
                    // IOException is caught and only logged, leaving gcmToken unchanged.
                    gcmToken = instanceID.getToken(AppConfig.projectNumber, "GCM", null);
                    Log.i("", "GCM Registration Token: " + gcmToken);
                    msg = "Device registered, registration ID=" + gcmToken;
                    Log.d("registeredmsg", msg);
                    if (gcmToken != null) {
                        session.setDeviceToken(gcmToken);
                    }
                    Log.e("response", gcmToken);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.d("registeredmsg", msg);
                }
                // The returned message is only used for logging; onPostExecute ignores it.
                return msg;
            }

            @Override
            protected void onPostExecute(String s) {
                // Runs whether or not a token was obtained. It uses the email and password that
                // login's onPostExecute just saved in session.
                sendDeviceToken(AppConfig.baseUrl + AppConfig.registerDevicePath, session.getUserEmail(), session.getPassword(), gcmToken);
            }
        };
        gcmTask.execute(null, null, null);
    }

    /*
  * Send the device token to the server and load the requests on success
  * */
    private void sendDeviceToken(final String loadURL, final String email, final String password, final String deviceToken) {
        // POSTs the device token with the X-WSSE header; the server's boolean "state" decides
        // whether loadRequests runs.
        AsyncTask<Void, Void, Void> verifyTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {

                    URL loadurl = new URL(loadURL);
                    HttpURLConnection urlConnection = (HttpURLConnection) loadurl.openConnection();
                    // setDoOutput(true) is required before getOutputStream may be used. The body
                    // must be written and flushed before getResponseCode, which completes the
                    // request.
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);

                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(email, password));
                    urlConnection.setRequestMethod("POST");
                    JSONObject requestJson = new JSONObject();
                    // For a token "abc" the body is {"id":"abc"}; JSONObject.put with a null value
                    // leaves the key out, so a missing token sends {}.
                    requestJson.put("id", deviceToken);

                    OutputStreamWriter out = new OutputStreamWriter(
                            urlConnection.getOutputStream());
                    out.write(requestJson.toString());

                    out.flush();
                    // This local builder shadows the field, so this task does not overwrite the
                    // shared response used by login and loadRequests.
                    StringBuilder responseBuilder = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) { // 200
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                        String line;
                        while ((line = in.readLine()) != null) {
                            responseBuilder.append(line + "\n");
                        }
                        in.close();
                        System.out.println("" + responseBuilder.toString());
                        JSONObject jsonObject = new JSONObject(responseBuilder.toString());
                        // getBoolean throws if "state" is missing or not boolean-like; the catch
                        // then leaves deviceRegistered as it was.
                        deviceRegistered = jsonObject.getBoolean("state");
                        Log.w("jsonstate", "" + jsonObject.getBoolean("state"));
                    } else {
                        System.out.println(urlConnection.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Dismissed before branching; loadRequests shows the same dialog again in its
                // onPreExecute with a new message.
                progressDialog.dismiss();

                if (deviceRegistered) {

                    loadRequests();

                } else {
                    // A failed registration shows a network error and leaves the user on the login
                    // screen, with the profile already saved by login.
                    Toast.makeText(LoginActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        verifyTask.execute();
    }

    // Load the user's translation requests and open the next screen
    private void loadRequests() {
        // Fetches every translation request, sorts them into STApplication's lists by status, and
        // turns approved ones with an offered amount into OfferItems. It then opens the next
        // screen.
        AsyncTask<Void, Void, Void> requestTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage(getString(R.string.loading_requests));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String loadURL = AppConfig.baseUrl + AppConfig.translationRequestsPath;
                    URL url = new URL(loadURL);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Content-Type", "application/json");
                    // Credentials come from fresh AppPreferences instances, so the values login
                    // saved are used, not the text fields.
                    connection.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(new AppPreferences(getApplicationContext()).getUserEmail(),
                            new AppPreferences(getApplicationContext()).getPassword()));
                    connection.setRequestMethod("GET");
                    responseCode = connection.getResponseCode();
                    responseBuilder = new StringBuilder();
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(connection.getInputStream(), "utf-8"));
                        String line;
                        while ((line = in.readLine()) != null) {
                            responseBuilder.append(line + "\n");
                        }
                        in.close();
                        System.out.println("" + responseBuilder.toString());
                        Log.d("response ", "" + responseBuilder.toString());
                    } else {
                        System.out.println(connection.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                try {
                    progressDialog.dismiss();
                    // A non-200 reply leaves the builder with nothing read, so this parse throws;
                    // the catch then shows a network error and finishes the activity.
                    JSONObject responseJson = new JSONObject(responseBuilder.toString());
                    // When "state" is false nothing is sorted, but the navigation below still
                    // runs.
                    if (responseJson.getBoolean("state")) {
                        // "result" is read as text and parsed again, which works whether the
                        // server sends an array or an array encoded as a string.
                        JSONArray resultArray = new JSONArray(responseJson.getString("result"));
                        Log.d("array ", "" + resultArray);

                        JSONArray offersArray = new JSONArray();
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject obj = (JSONObject) resultArray.get(i);

                            JSONObject statusObject = obj.getJSONObject("status_id");
                            Log.d("training status", statusObject.getString("name"));
                            JSONObject sourceObject = obj.getJSONObject("source_language");
                            String sourceLanguageName = sourceObject.getString("name");
                            JSONArray destArray = new JSONArray(obj.getString("dest_languages"));
                            Log.d("training id", "" + obj.getInt("translation_request_id"));
                            Log.d("training id", obj.getString("created_at"));
                            // Joins destination names with commas and no trailing comma. For
                            // example, "French" and "German" give "French,German", so an English
                            // source is labelled "English -> French,German". With no destinations
                            // the label ends after the arrow.
                            String destLanguageNames="";
                            for (int j = 0; j < destArray.length(); j++) {
                                JSONObject destObject = (JSONObject) destArray.get(j);
                                if(j==destArray.length()-1){
                                    destLanguageNames+=destObject.getString("name");
                                }else{
                                    destLanguageNames+=destObject.getString("name") + ",";
                                }

                            }

                            TranslationRequest item = new TranslationRequest();

                            item.setId(obj.getInt("translation_request_id"));
                            item.setCreatedAt(obj.getString("created_at"));
                            // Each of these keys must be present or getString throws and aborts
                            // the whole loop; a JSON null value comes back as the text "null".
                            item.setRejectReason(obj.getString("rejectReason"));
                            item.setDeliveryDate(obj.getString("delivery_date"));
                            item.setSourceFileUrl(obj.getString("file_path"));
                            item.setLegal(obj.getBoolean("is_legal"));
                            Log.d("languages ", sourceLanguageName + " -> " + destLanguageNames);
                            item.setLanguages(sourceLanguageName + " -> " + destLanguageNames);

                            // "New" and "Processing" both go into inProgressRequests labelled "In
                            // Progress"; any other status name adds the item nowhere. The contains
                            // checks stop an item already listed from being added again, which
                            // matters because these static lists outlast this activity.
                            switch (statusObject.getString("name")) {
                                case "New":
                                    if (!STApplication.inProgressRequests.contains(item)) {
                                        item.setStatus("In Progress");
                                        STApplication.inProgressRequests.add(item);
                                    }
                                    break;
                                case "Processing":
                                    if (!STApplication.inProgressRequests.contains(item)) {
                                        item.setStatus("In Progress");
                                        STApplication.inProgressRequests.add(item);
                                    }
                                    break;
                                case "Rejected":
                                    if (!STApplication.rejectedRequests.contains(item)) {
                                        item.setStatus("Rejected");
                                        STApplication.rejectedRequests.add(item);
                                    }
                                    break;
                                case "Approved":
                                    if (!STApplication.acceptedRequests.contains(item)) {
                                        item.setStatus("Approved");
                                        STApplication.acceptedRequests.add(item);
                                        // Only approved requests newly added to acceptedRequests
                                        // are queued for offers, so an approval seen on an earlier
                                        // load does not produce a second offer.
                                        offersArray.put(obj);
                                    }
                                    break;
                                case "Reviewed":
                                    if (!STApplication.reviewedRequests.contains(item)) {
                                        item.setStatus("Reviewed");
                                        STApplication.reviewedRequests.add(item);
                                    }
                                    break;
                                case "Completed":
                                    if (!STApplication.completedRequests.contains(item)) {
                                        item.setStatus("Completed");
                                        STApplication.completedRequests.add(item);
                                    }
                                    break;
                            }
                        }
                        JSONObject offerObj = new JSONObject();
                        for (int i = 0; i < offersArray.length(); i++) {
                            // load offers to an array
                            offerObj = offersArray.getJSONObject(i);
                            // isNull is true for an absent key or a JSON null, so approved
                            // requests without an offered_amount create no offer.
                            if (!offerObj.isNull("offered_amount")) {
                                OfferItem offer = new OfferItem();
                                offer.setRequestId(offerObj.getString("translation_request_id"));
                                // Shipping address and country come from the session instead of
                                // the request JSON.
                                offer.setShippingAddress(session.getShippingAddress());
                                offer.setLegal(offerObj.getString("is_legal"));
                                offer.setOfferedAmount(offerObj.getString("offered_amount"));
                                offer.setCountryCode(session.getSelectedCountry());
                                offer.setCreatedAt(offerObj.getString("created_at"));
                                offer.setDeliveryDate(offerObj.getString("delivery_date"));
                                JSONObject sourceObject = offerObj.getJSONObject("source_language");
                                String sourceLanguageName = sourceObject.getString("name");
                                JSONArray destArray = new JSONArray(offerObj.getString("dest_languages"));
                                String destLanguageNames="";
                                for (int j = 0; j < destArray.length(); j++) {
                                    JSONObject destObject = (JSONObject) destArray.get(j);
                                    if(j==destArray.length()-1){
                                        destLanguageNames+=destObject.getString("name");
                                    }else{
                                        destLanguageNames+=destObject.getString("name") + ",";
                                    }

                                }
                                offer.setLanguages(sourceLanguageName + " -> " + destLanguageNames);
                                STApplication.offers.add(offer);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // A PIN is still stored only after a PIN sign-in, since password sign-ins clear it
                // and first sign-ins have none. These users go to OfferActivity when
                // STApplication.offers is not empty, which may include offers from earlier loads,
                // and to HomeScreen otherwise. Everyone else goes to PinCodeActivity.
                if (session.getPinCode() != null ) {
                    if (STApplication.offers.size() > 0) {
                        Intent intent = new Intent(LoginActivity.this, OfferActivity.class);
                        // CLEAR_TASK together with NEW_TASK empties the task before starting the
                        // next screen, so back from it does not return to login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(LoginActivity.this, HomeScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(LoginActivity.this, PinCodeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            }
        };
        requestTask.execute();
    }
}
