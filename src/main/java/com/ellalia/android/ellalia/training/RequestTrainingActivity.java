/*
 * Lets the user pick a training course and a month from two list dialogs, then posts them as JSON
 * to the training-requests endpoint. The submit menu item is enabled only while both fields are
 * non-empty. onCreateOptionsMenu sets its first state, and two text watchers keep it current. On
 * submit, an AsyncTask shows a blocking progress dialog and sends a POST with an X-WSSE header
 * built from the stored email and password. It stores the response's "state" flag in submitted,
 * which onPostExecute reads to either close the screen or show a toast.
 */
package com.ellalia.android.ellalia.training;

import ae.ellalia.android.R;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.STApplication;
import com.ellalia.android.ellalia.AppPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class RequestTrainingActivity extends AppCompatActivity {

    /**
     * Labels shown in the two list dialogs; their order must match trainingTypeList and monthList,
     * because submitRequest maps a chosen label back to its list position.
     */
    CharSequence trainingTypeNames[];
    CharSequence monthNames[];
    EditText trainingDateInput, trainingTypeInput;
    DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Written only by dateSetListener.
     */
    Calendar calendar = Calendar.getInstance();
    MenuItem submitMenuItem;
    ProgressDialog progressDialog;
    /**
     * Set from the server's "state" flag on a 200 response and read in onPostExecute; it starts
     * false, so a request that never reaches that assignment leaves it false.
     */
    boolean submitted;
    /**
     * Holds the same labels in the same order as trainingTypeNames and monthNames; both lists are
     * used only for indexOf lookups in submitRequest.
     */
    ArrayList <String> trainingTypeList = new ArrayList<String>();
    ArrayList <String> monthList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_training);
        configureActionBar();
        trainingTypeInput = (EditText) findViewById(R.id.technicalityType);
        trainingDateInput = (EditText) findViewById(R.id.trainingDate);
        // Order matters: each label's index is the index used with STApplication.courseNames when
        // the display language is not English.
        trainingTypeList.add(getString(R.string.legal_translation));
        trainingTypeList.add(getString(R.string.media_translation));
        trainingTypeList.add(getString(R.string.un_translation));
        trainingTypeList.add(getString(R.string.academic_writing));
        trainingTypeList.add(getString(R.string.arabic_for_non_arabic));
        trainingTypeList.add(getString(R.string.interpreting_level_1));
        trainingTypeList.add(getString(R.string.interpreting_level_2));
        trainingTypeList.add(getString(R.string.interpreting_level_3));

        monthList.add(getString(R.string.January));
        monthList.add(getString(R.string.February));
        monthList.add(getString(R.string.March));
        monthList.add(getString(R.string.April));
        monthList.add(getString(R.string.May));
        monthList.add(getString(R.string.June));
        monthList.add(getString(R.string.July));
        monthList.add(getString(R.string.August));
        monthList.add(getString(R.string.September));
        monthList.add(getString(R.string.October));
        monthList.add(getString(R.string.November));
        monthList.add(getString(R.string.December));
        Log.d("language ", Locale.getDefault().getDisplayLanguage());
        // Any display language other than English gets the arrow drawable on the left side of both
        // fields; for English no drawable is set here.
        if (!(Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English"))){
            trainingTypeInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown, 0, 0, 0);
            trainingDateInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown, 0, 0, 0);
        }
        trainingTypeNames = new CharSequence[]{getString(R.string.legal_translation),getString(R.string.media_translation),getString(R.string.un_translation), getString(R.string.academic_writing), getString(R.string.arabic_for_non_arabic), getString(R.string.interpreting_level_1),
                getString(R.string.interpreting_level_2), getString(R.string.interpreting_level_3)
        };
        monthNames = new CharSequence[]{getString(R.string.January),getString(R.string.February),getString(R.string.March), getString(R.string.April), getString(R.string.May), getString(R.string.June),
                getString(R.string.July), getString(R.string.August), getString(R.string.September),
                getString(R.string.October), getString(R.string.November), getString(R.string.December)};
        // Copies the picked year, month and day into calendar and shows the date formatted with
        // Locale.US, so the digits in the field stay ASCII.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyy-MM-dd", Locale.US);
                trainingDateInput.setText(simpleDateFormat.format(calendar.getTime()));
            }
        };
        trainingTypeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTrainingTypeDialog();
            }
        });
        trainingDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthDialog();
            }
        });
        // Both watchers apply the same rule because either field may be the one changed last;
        // submitMenuItem is null until onCreateOptionsMenu runs, so earlier edits skip the update.
        trainingTypeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (submitMenuItem != null) {
                    if (trainingTypeInput.getText().toString().equals("") || trainingDateInput.getText().toString().equals(""))
                        submitMenuItem.setEnabled(false);
                    else
                        submitMenuItem.setEnabled(true);
                }
            }
        });
        trainingDateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (submitMenuItem != null) {
                    if (trainingTypeInput.getText().toString().equals("") || trainingDateInput.getText().toString().equals(""))
                        submitMenuItem.setEnabled(false);
                    else
                        submitMenuItem.setEnabled(true);
                }
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_training_request, menu);
        // Sets the starting enabled state here because the watchers fire only when a field
        // changes, not when the menu is created.
        submitMenuItem = menu.findItem(R.id.action_submit);
        if (trainingTypeInput.getText().toString().equals("")
                || trainingDateInput.getText().toString().equals(""))
            submitMenuItem.setEnabled(false);
        else
            submitMenuItem.setEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The action bar's up arrow behaves the same as the back button.
            super.onBackPressed();
            return true;
        }
        if (id == R.id.action_submit) {
            // The fields are checked again even though the submit item is normally disabled while
            // one is empty; the first empty field, type before date, gets a toast.
            if (trainingTypeInput.getText().toString().equals("")) {
                Toast.makeText(this, getString(R.string.choose_training_type) ,Toast.LENGTH_LONG).show();
            } else if (trainingDateInput.getText().toString().equals("")) {
                Toast.makeText(this, getString(R.string.choose_training_date) ,Toast.LENGTH_LONG).show();
            } else {
                // The endpoint is the configured base URL with the training-requests path
                // appended.
                String requestUrl = AppConfig.baseUrl + AppConfig.trainingRequestsPath;
                submitRequest(requestUrl , trainingDateInput.getText().toString() ,
                        trainingTypeInput.getText().toString());
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    private void configureActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.setTitle(getString(R.string.request_Training));
    }

    /**
     * Tapping item "which" writes that label into the type field, which fires its text watcher and
     * may enable submit.
     */
    private void showTrainingTypeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(trainingTypeNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                trainingTypeInput.setText(trainingTypeNames[which]);
            }
        });
        builder.create().show();
    }
    /**
     * Fills the date field with a month name, not a calendar date; that name is what submitRequest
     * sends or maps.
     */
    private void showMonthDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(monthNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                trainingDateInput.setText(monthNames[which]);
            }
        });
        builder.create().show();
    }
    private void submitRequest(final String url, final String date, final String trainingType){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Not cancelable, so the user stays on the dialog until onPostExecute dismisses
                // it.
                progressDialog = new ProgressDialog(RequestTrainingActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.sending_request));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {


                try {
                    URL request_url = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) request_url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // Reads the user's email and password from AppPreferences to build the header
                    // sent on every request.
                    String wsseHeader = AppConfig.computeWsseHeader(new AppPreferences(getApplicationContext()).getUserEmail(),
                            new AppPreferences(getApplicationContext()).getPassword());
                    urlConnection.setRequestProperty("X-WSSE", wsseHeader);
                    urlConnection.setRequestMethod("POST");
                    JSONObject trainingJsonObject = new JSONObject();
                    // For non-English languages the shown labels are replaced by position: for
                    // example, the third course label has index 2, so
                    // STApplication.courseNames.get(2) is sent; months map through
                    // STApplication.monthNames the same way. English labels are sent as shown.
                    if (!(Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English"))) {
                        int trainingNum = trainingTypeList.indexOf(trainingType);
                        String trainingName = STApplication.courseNames.get(trainingNum);
                        int monthNum = monthList.indexOf(date);
                        String monthName = STApplication.monthNames.get(monthNum);
                        trainingJsonObject.put("month", monthName);
                        trainingJsonObject.put("trainingType", trainingName);
                    } else {
                        trainingJsonObject.put("month", date);
                        trainingJsonObject.put("trainingType", trainingType);
                    }
                    // Adds the device's current UTC offset, for example "+0400", alongside the
                    // month.
                    trainingJsonObject.put("timezoneOffset", getTimezoneOffset());
                    OutputStreamWriter wr= new OutputStreamWriter(urlConnection.getOutputStream());
                    Log.d("json ", trainingJsonObject.toString());
                    wr.write(trainingJsonObject.toString());
                    wr.flush();
                    wr.close();
                    StringBuilder sb = new StringBuilder();

                    // Only a 200 response is read and parsed; any other code just prints the
                    // status message and leaves submitted unchanged.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //Read
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"utf-8"));

                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line+"\n");
                        }

                        br.close();
                        System.out.println(sb.toString());
                        JSONObject jsonObject = new JSONObject(sb.toString());
                        // getBoolean throws if the key is missing or not a boolean, and the catch
                        // below absorbs that.
                        submitted = jsonObject.getBoolean("state");
                        Log.w("jsonstate", "" + jsonObject.getBoolean("state"));

                    } else {
                        System.out.println(urlConnection.getResponseMessage());
                    }
                    urlConnection.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                // The screen closes only on a successful response. Otherwise the user stays here
                // with the input kept, and is told.
                if (submitted) {
                    finish();
                } else {
                    Toast.makeText(RequestTrainingActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }
    /**
     * Builds a sign plus four-digit hours-and-minutes string from the default zone's offset at the
     * current instant, so daylight saving time is included.
     */
    public String getTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz, Locale.ENGLISH);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        // Example: an offset of 5:30 is 19800000 ms, giving 5 hours and 330 % 60 = 30 minutes, so
        // "0530". For -3:30 (-12600000 ms), division truncates toward zero to -3 and -30, and abs
        // makes "0330".
        String offset = String.format("%02d%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        // String.format uses the default locale, which may write non-ASCII digits, so the digits
        // are converted before the sign is added.
        offset = (offsetInMillis >= 0 ? "+" : "-") + toAsciiDigits(offset);

        return offset;
    }
    // Converts Arabic-Indic and Extended Arabic-Indic digits to ASCII digits
    private static String toAsciiDigits(String input) {
        // Example: U+0665 minus 0x0630 is 0x35, the digit '5', and U+06F5 minus 0x06C0 is also
        // 0x35; any other character passes through unchanged.
        char[] result = new char[input.length()];
        for (int i = 0; i < input.length(); i++) {
            int c = input.charAt(i);
            if (c >= 0x0660 && c <= 0x0669)
                c -= 0x0630;
            else if (c >= 0x06F0 && c <= 0x06F9)
                c -= 0x06C0;
            result[i] = (char) c;
        }

        return new String(result);
    }
}
