/*
 * Collects an interpreter booking form and posts it as JSON to the server address built from
 * AppConfig. The form has fixed event fields, one or more interpreter rows held as children of
 * interpretersLayout at indices 1 through rowCount, and optional sound-system and headset counts
 * shown by two switches. Edits, list and picker choices, and presses of the first row's button all
 * call updateSubmitState, which enables the submit menu item only when the visible required fields
 * are filled. Dates, times and list choices are written by shared dialogs and listeners that read
 * targetField, dateTarget or timeTarget, so each click handler sets its target before opening its
 * dialog. On submit, the displayed text is turned into server names, ids and formats, differently
 * for English and non-English locales, and sent by an AsyncTask that closes the activity when the
 * reply reports success.
 */
package com.ellalia.android.ellalia.interpreter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import ae.ellalia.android.R;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.STApplication;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.database.DatabaseHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locale decides two paths throughout the class. When the default locale's display language is not
 * English, lists come from string resources and are mapped to server names by position. In
 * English, languages and countries come from the shared STApplication lists or from the database.
 */
public class RequestInterpreterActivity extends AppCompatActivity {

    private ScrollView scrollView;
    private LinearLayout speakersLayout;
    private LinearLayout microphonesLayout;
    private LinearLayout headsetsLayout;
    /**
     * Holds the interpreter rows as children 1 through rowCount; child 0 is never read as a row by
     * the loops below.
     */
    private LinearLayout interpretersLayout;

    private EditText eventTypeField;
    private EditText technicalityField;
    private EditText interpretingTypeField;
    private EditText countryField;
    private EditText dateFromField;
    private EditText dateToField;
    private EditText timeFromField;
    private EditText timeToField;
    private EditText languageFromField;
    private EditText languageToField;
    /**
     * Field that the next list-dialog choice is written to. All list dialogs share it, so every
     * click handler that opens one sets it first.
     */
    private EditText targetField;
    /**
     * Set by each date field's click handler before its picker opens; updateDateField writes into
     * whatever view it points at.
     */
    private EditText dateTarget;
    /**
     * Set by each time field's click handler before its picker opens; setTimeText writes into it.
     */
    private EditText timeTarget;
    private EditText addressField;
    private EditText interpreterCountField;
    private EditText speakersField;
    private EditText microphonesField;
    private EditText headsetsField;
    private Switch equipmentSwitch;
    private Switch soundSwitch;

    /**
     * Add/remove button of the first row, found in the activity layout; its tag, "add" or
     * "remove", selects what a click does.
     */
    private ImageView plusButton;

    private ImageView rowPlusButton;

    private LayoutInflater inflater;

    /**
     * Last row view inflated. The one from onCreate is never added to the layout and only serves
     * as the argument of the first btnClick call; after each append it is the newest row, which
     * btnClick then wires up.
     */
    private View eventView;

    /**
     * Each array below is shown in a dialog, and a matching ArrayList holds the same strings in
     * the same order so that indexOf can find a choice's position at submit time.
     */
    private CharSequence[] eventTypes;
    private CharSequence[] technicalities;
    private CharSequence[] interpretingTypes;
    private CharSequence[] countries;
    private CharSequence[] localizedLanguages;

    /**
     * Number of interpreter rows and also the layout index of the last one. It starts at 1 for the
     * row in the activity layout, rises in btnClick on each append and falls on each remove.
     */
    private int rowCount = 1;

    /**
     * One calendar for all date and time pickers. Each picker opens at the last value set by any
     * of them, and the chosen fields are written into it before formatting.
     */
    private Calendar calendar = Calendar.getInstance();

    private DatePickerDialog.OnDateSetListener dateSetListener;
    private TimePickerDialog.OnTimeSetListener timeSetListener;

    private MenuItem submitItem;

    /**
     * Both flags are recomputed only in updateSubmitState; onOptionsItemSelected reads them to
     * decide whether the counts or "0" are sent.
     */
    private boolean soundSystemReady;
    private boolean headsetsReady;

    /**
     * Localized names in dialog order. indexOf on these lists gives the position used to look up
     * the server-side name in the matching STApplication list.
     */
    private ArrayList<String> languageNames = new ArrayList<>();
    private ArrayList<String> countryNames = new ArrayList<>();
    private ArrayList<String> eventTypeNames = new ArrayList<>();
    private ArrayList<String> technicalityNames = new ArrayList<>();
    private ArrayList<String> interpretingTypeNames = new ArrayList<>();

    /**
     * Created in onPreExecute and dismissed in onPostExecute of submitRequest.
     */
    private ProgressDialog progressDialog;
    /**
     * Starts false and is set only from the "state" value of a 200 reply; if the request fails
     * before that, it keeps its previous value.
     */
    private boolean requestSucceeded;

    /**
     * Sized from the shared STApplication list when the instance is built. If that list is empty,
     * the array has length 0 and showLanguageDialog loads the names from the database.
     */
    private CharSequence[] languageChoices = new CharSequence[STApplication.activeLanguageNames.size()];

    /**
     * Same sizing as languageChoices, from the shared country list; length 0 makes
     * showCountryDialog load countriesTable.
     */
    private CharSequence[] countryChoices = new CharSequence[STApplication.activeCountryNames.size()];

    /**
     * Field initializers run before this body, so both arrays already have the list sizes, and the
     * loops copy the names present at construction. Names added to the shared lists later reach
     * these arrays only through the reload in the dialog methods, which runs only while an array
     * is empty.
     */
    public RequestInterpreterActivity(){

        for (int i = 0 ; i < languageChoices.length; i++){
            languageChoices[i] = STApplication.activeLanguageNames.get(i);
        }
        for (int i = 0 ; i < countryChoices.length; i++){
            countryChoices[i] = STApplication.activeCountryNames.get(i);
        }

    }


    /**
     * Builds the selection lists, binds the first row and the event section, and attaches every
     * listener. No network or database work happens here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_interpreter);
        setupActionBar();

        // Each localized array and its ArrayList are filled with the same getString calls in the
        // same order. Their positions must match STApplication.eventTypeNames, because submit maps
        // one to the other by index.
        eventTypes =new CharSequence[]{
                getString(R.string.conference), getString(R.string.seminar), getString(R.string.workshop),getString(R.string.forum),getString(R.string.training_course)
        };
        eventTypeNames.add(getString(R.string.conference));
        eventTypeNames.add(getString(R.string.seminar));
        eventTypeNames.add(getString(R.string.workshop));
        eventTypeNames.add(getString(R.string.forum));
        eventTypeNames.add(getString(R.string.training_course));


        // Positions here must match STApplication.specialtyNames, which submit indexes with the
        // position of the chosen technicality.
        technicalities = new CharSequence[]{
                getString(R.string.medical), getString(R.string.educational), getString(R.string.legal), getString(R.string.general), getString(R.string.others)
        };
        technicalityNames.add(getString(R.string.medical));
        technicalityNames.add(getString(R.string.educational));
        technicalityNames.add(getString(R.string.legal));
        technicalityNames.add(getString(R.string.general));
        technicalityNames.add(getString(R.string.others));

        // Positions here must match STApplication.interpretingModeNames, which submit indexes with
        // the position of the chosen interpreting type.
        interpretingTypes = new CharSequence[]{
                getString(R.string.simultaneous), getString(R.string.translation), getString(R.string.consecutive),getString(R.string.whisper_Translation)
        };
        interpretingTypeNames.add(getString(R.string.simultaneous));
        interpretingTypeNames.add(getString(R.string.translation));
        interpretingTypeNames.add(getString(R.string.consecutive));
        interpretingTypeNames.add(getString(R.string.whisper_Translation));

        inflater = getLayoutInflater();
        // Template row inflated without a parent. It is passed to btnClick when the first row's
        // plus button is pressed, and only the plusBtn tag inside it is read there.
        eventView = inflater.inflate(R.layout.event_view,null);


        // Shown instead of the database names when the locale is not English; the position of the
        // picked name selects an entry of STApplication.languageNames at submit.
        localizedLanguages = new CharSequence[]{
                getString(R.string.english),getString(R.string.arabic),getString(R.string.german),getString(R.string.spanish),getString(R.string.persian),
                getString(R.string.french),getString(R.string.italian),getString(R.string.korean),getString(R.string.russian),getString(R.string.turkish),
                getString(R.string.urdu),getString(R.string.chinese)
        };


        languageNames.add(getString(R.string.english));
        languageNames.add(getString(R.string.arabic));
        languageNames.add(getString(R.string.german));
        languageNames.add(getString(R.string.spanish));
        languageNames.add(getString(R.string.persian));
        languageNames.add(getString(R.string.french));
        languageNames.add(getString(R.string.italian));
        languageNames.add(getString(R.string.korean));
        languageNames.add(getString(R.string.russian));
        languageNames.add(getString(R.string.turkish));
        languageNames.add(getString(R.string.urdu));
        languageNames.add(getString(R.string.chinese));

        // Shown in non-English locales; the position of the picked country selects an entry of
        // STApplication.countryNames at submit.
        countries =new CharSequence[]{
                getString(R.string.bahrain), getString(R.string.egypt), getString(R.string.iran), getString(R.string.kuwait), getString(R.string.oman), getString(R.string.qatar),
                getString(R.string.saudi_arabia),getString(R.string.turkey),getString(R.string.emirates)
        };

        countryNames.add(getString(R.string.bahrain));
        countryNames.add(getString(R.string.egypt));
        countryNames.add(getString(R.string.iran));
        countryNames.add(getString(R.string.kuwait));
        countryNames.add(getString(R.string.oman));
        countryNames.add(getString(R.string.qatar));
        countryNames.add(getString(R.string.saudi_arabia));
        countryNames.add(getString(R.string.turkey));
        countryNames.add(getString(R.string.emirates));


        speakersLayout = (LinearLayout) findViewById(R.id.numberOfSpeakersLayout);
        microphonesLayout = (LinearLayout) findViewById(R.id.numberOfMicrophonesLayout);
        headsetsLayout = (LinearLayout) findViewById(R.id.numberOfHeadsetsLayout);
        interpretersLayout = (LinearLayout) findViewById(R.id.interpreterLayout);

        eventTypeField = (EditText) findViewById(R.id.typeOfTheEvent);
        technicalityField = (EditText) findViewById(R.id.technicalityOfTheEvent);
        interpretingTypeField = (EditText) findViewById(R.id.typeOfInterpretingRequired);
        countryField = (EditText) findViewById(R.id.country_interpreter);
        // Date, time, count and language fields of the first row; rows added later get their own
        // copies, which btnClick wires up.
        dateFromField = (EditText) findViewById(R.id.interpreterDateFrom);
        dateToField = (EditText) findViewById(R.id.interpreterDateTo);
        timeFromField = (EditText) findViewById(R.id.interpreterTimeFrom);
        timeToField = (EditText) findViewById(R.id.interpreterTimeTo);
        languageFromField = (EditText) findViewById(R.id.languageFrom);
        languageToField = (EditText) findViewById(R.id.languageTo);
        addressField = (EditText) findViewById(R.id.address_interpreter);
        interpreterCountField = (EditText) findViewById(R.id.numberOfInterpreter);
        speakersField = (EditText) findViewById(R.id.numberOfSpeakers);
        headsetsField = (EditText) findViewById(R.id.numberOfHeadsets);
        microphonesField = (EditText) findViewById(R.id.numberOfMicrophones);

        plusButton = (ImageView) findViewById(R.id.plusBtn);

        soundSwitch = (Switch) findViewById(R.id.soundSwitch);
        scrollView = (ScrollView) findViewById(R.id.interpreterScrollView);
        equipmentSwitch = (Switch) findViewById(R.id.equipmentSwitch);



        // The tag starts as "add"; the click handler switches on it rather than on the image
        // shown.
        plusButton.setTag("add");

        // getDisplayLanguage returns the language name in the default locale, so this test holds
        // for a non-English default locale. In that case each list field gets a down arrow on its
        // left side.
        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
            eventTypeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
            technicalityField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
            interpretingTypeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
            countryField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
            languageFromField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
            languageToField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
        }


        // Writes the picked date into the shared calendar, then formats it into dateTarget.
        // monthOfYear is 0-based like Calendar.MONTH, so it is stored unchanged.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateField();
            }
        };

        // Builds an "h:m" string, such as "9:5" for 09:05, and parses it with "hh:mm" to get a
        // Date that is used only for formatting; the text goes to timeTarget through setTimeText.
        timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // The picker gives 0-23, the calendar's HOUR_OF_DAY. Whatever is stored here is
                // also the value the next time picker opens with.
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                String time = hour+":"+minute;
                Log.d("time ",time);


                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm");
                Date dateTime = null;
                try {
                    dateTime = simpleDateFormat.parse(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // In the "hh" pattern, 12 is read as midnight because no AM/PM marker is present.
                // Formatting with "a" would therefore print "12:xx AM" for noon. So noon is
                // formatted without the marker, and the default locale's PM marker, which the
                // "hh:mm aa" parse at submission reads, is appended by hand.
                if (hour == 12){
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
                    String dateString = sdf.format(dateTime);
                    System.out.println(".....Date..." + dateString);
                    setTimeText(dateString + " " + new DateFormatSymbols().getAmPmStrings()[Calendar.PM]);
                }else{
                    // Example: hour 9 and minute 5 give "9:5", which is parsed as 09:05 and
                    // printed as "09:05" plus the default locale's AM marker, the same text that
                    // "hh:mm aa" reads back at submit.
                    SimpleDateFormat twelveHourFormat = new SimpleDateFormat("hh:mm a");
                    String twelveHourTime = twelveHourFormat.format(dateTime);
                    System.out.println(".....Date..." + twelveHourTime);
                    setTimeText(twelveHourTime);
                }

            }
        };

        // Shows or hides the speaker and microphone rows, then reruns updateSubmitState, since
        // turning the switch on while the counts are empty must disable submit.
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    speakersLayout.setVisibility(View.VISIBLE);
                    microphonesLayout.setVisibility(View.VISIBLE);

                    // fullScroll is posted to the view's queue so it runs after this callback
                    // returns, once the layouts just made visible can be laid out and the new
                    // bottom exists.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });

                }else{
                    // Clearing the counts when the switch is turned off means the hidden fields
                    // cannot make soundSystemReady true.
                    speakersField.setText("");
                    microphonesField.setText("");
                    speakersLayout.setVisibility(View.GONE);
                    microphonesLayout.setVisibility(View.GONE);

                }
                updateSubmitState();
            }
        });

        // Same pattern as the sound switch for the headset count: show and scroll when on, clear
        // and hide when off, then refresh submit.
        equipmentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    headsetsLayout.setVisibility(View.VISIBLE);

                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });

                }else{
                    headsetsField.setText("");
                    headsetsLayout.setVisibility(View.GONE);

                }
                updateSubmitState();
            }
        });

        // In "add" mode a new row is appended only when the last row is complete, and this
        // button's tag becomes "remove" first. In "remove" mode the first row is dropped from
        // interpretersLayout and rowCount falls by one.
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (plusButton.getTag().equals("add")){
                    if (isCurrentRowComplete()) {
                        plusButton.setTag("remove");
                        plusButton.setImageResource(R.drawable.removebtn);
                        // btnClick reads the plusBtn inside the unattached template from onCreate;
                        // it appends and wires a new row only if that button's tag equals "add".
                        btnClick(eventView);
                    }else{
                        Toast.makeText(RequestInterpreterActivity.this,getString(R.string.insert_data),Toast.LENGTH_LONG).show();
                    }

                }else{
                    // The button's direct parent is taken as the row, so the button must sit at
                    // the top level of the row layout.
                    interpretersLayout.removeView((View)plusButton.getParent());
                    // Rows after the removed one move down one index, so the loops over indices 1
                    // to rowCount still reach each remaining row.
                    rowCount--;
                }
                updateSubmitState();
            }
        });

        // Each list field stores itself in targetField before showing its dialog, because the
        // dialog callback writes to targetField rather than to a fixed view.
        eventTypeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetField = eventTypeField;
                showEventTypeDialog();
            }
        });

        technicalityField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetField = technicalityField;
                showTechnicalityDialog();
            }
        });

        interpretingTypeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetField = interpretingTypeField;
                showInterpretingTypeDialog();
            }
        });

        countryField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetField = countryField;
                showCountryDialog();
            }
        });

        // Both date fields share dateSetListener, and dateTarget tells it which field receives the
        // text. The picker opens at the shared calendar's value, the last date or time chosen
        // anywhere in the form.
        dateFromField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTarget = dateFromField;
                new DatePickerDialog(RequestInterpreterActivity.this, dateSetListener,
                        calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        dateToField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTarget = dateToField;
                new DatePickerDialog(RequestInterpreterActivity.this, dateSetListener,
                        calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // false asks for a 12-hour picker, but the listener still receives the hour as 0 to 23.
        timeFromField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeTarget = timeFromField;
                new TimePickerDialog(RequestInterpreterActivity.this, timeSetListener,
                        calendar.get(Calendar.HOUR_OF_DAY) ,calendar.get(Calendar.MINUTE), false).show();
            }
        });

        timeToField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeTarget = timeToField;
                new TimePickerDialog(RequestInterpreterActivity.this, timeSetListener,
                        calendar.get(Calendar.HOUR_OF_DAY) ,calendar.get(Calendar.MINUTE), false).show();
            }
        });

        languageFromField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetField = languageFromField;
                showLanguageDialog();
            }
        });

        languageToField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetField = languageToField;
                showLanguageDialog();
            }
        });

        // The address has no picker, so this watcher alone keeps the submit state current while
        // the user types.
        addressField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Caps the count at 20 by removing the last character when the parsed value is higher.
        // Example: "2" then "25" parses to 25, so the text becomes "2"; setText re-enters this
        // watcher with "2", which is within range.
        interpreterCountField.addTextChangedListener(new TextWatcher() {
            int value = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!interpreterCountField.getEditableText().toString().equals("")){
                    value = Integer.parseInt(interpreterCountField.getEditableText().toString());
                }
                if (value > 20){

                    String str = interpreterCountField.getText().toString().trim();
                    if (str.length() != 0){
                        str=str.substring(0,str.length()-1); //This line will remove the last character from the EditText text.
                        interpreterCountField.setText(str);
                        // setText replaces the text and its selection, so the cursor is put back
                        // at the end to let typing continue.
                        interpreterCountField.setSelection(interpreterCountField.getText().length());
                    }
                }
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same last-character trim as the interpreter count, with a limit of 20 speakers.
        speakersField.addTextChangedListener(new TextWatcher() {
            int value = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!speakersField.getEditableText().toString().equals("")){
                    value = Integer.parseInt(speakersField.getEditableText().toString());
                }
                if (value > 20){

                    String str = speakersField.getText().toString().trim();
                    if (str.length() != 0){
                        str=str.substring(0,str.length()-1); //This line will remove the last character from the EditText text.
                        speakersField.setText(str);
                        speakersField.setSelection(speakersField.getText().length());
                    }
                }
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Microphones are capped at 100: "100" stays, while "101" parses above the limit and is
        // cut back to "10".
        microphonesField.addTextChangedListener(new TextWatcher() {
            int value = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!microphonesField.getEditableText().toString().equals("")){
                    value = Integer.parseInt(microphonesField.getEditableText().toString());
                }
                if (value > 100){

                    String str = microphonesField.getText().toString().trim();
                    if (str.length() != 0){
                        str=str.substring(0,str.length()-1); //This line will remove the last character from the EditText text.
                        microphonesField.setText(str);
                        microphonesField.setSelection(microphonesField.getText().length());
                    }
                }

                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Headsets are capped at 3000, so "3001" is cut back to "300".
        headsetsField.addTextChangedListener(new TextWatcher() {
            int value = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!headsetsField.getEditableText().toString().equals("")){
                    value = Integer.parseInt(headsetsField.getEditableText().toString());
                }
                if (value > 3000){

                    String str = headsetsField.getText().toString().trim();
                    if (str.length() != 0){
                        str=str.substring(0,str.length()-1); //This line will remove the last character from the EditText text.
                        headsetsField.setText(str);
                        headsetsField.setSelection(headsetsField.getText().length());
                    }
                }
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



    }


    /**
     * Handles the plus/remove button of an added row. v may be the row or the button itself,
     * because View.findViewById also matches the view it is called on. In "add" mode it checks
     * that the last row is complete, appends a new row, copies that row's values into it and wires
     * its listeners; in "remove" mode it deletes the row holding the button.
     */
    public void btnClick(View v){

        rowPlusButton = (ImageView) v.findViewById(R.id.plusBtn);

        if (rowPlusButton.getTag().equals("add")){
            if (isCurrentRowComplete()) {
                rowPlusButton.setTag("remove");
                rowPlusButton.setImageResource(R.drawable.removebtn);

                eventView = inflater.inflate(R.layout.event_view,null);
                rowCount++;
                // The index is rowCount after the increment, so the new row goes directly after
                // the previous last row. Example: with one row at index 1, rowCount becomes 2 and
                // the new row is added at index 2.
                interpretersLayout.addView(eventView,rowCount);

                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }else{
                // Nothing is added and the tag stays "add", so the user can fill the row and press
                // again.
                Toast.makeText(this,getString(R.string.insert_data),Toast.LENGTH_LONG).show();
                return;
            }
        }else{
            interpretersLayout.removeView((View)rowPlusButton.getParent());
            rowCount--;
            return;
        }


        // Everything from here on sets up eventView, the row just added.
        eventView.findViewById(R.id.plusBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClick(v);
            }
        });

        final EditText dateFrom = (EditText) eventView.findViewById(R.id.interpreterDateFrom);
        final EditText dateTo = (EditText) eventView.findViewById(R.id.interpreterDateTo);
        final EditText timeFrom = (EditText) eventView.findViewById(R.id.interpreterTimeFrom);
        final EditText timeTo = (EditText) eventView.findViewById(R.id.interpreterTimeTo);
        final EditText interpreterCount = (EditText) eventView.findViewById(R.id.numberOfInterpreter);
        final EditText languageFrom = (EditText) eventView.findViewById(R.id.languageFrom);
        final EditText languageTo = (EditText) eventView.findViewById(R.id.languageTo);

        // Only the language fields get the arrow here; the other list fields exist once, outside
        // the rows.
        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
            languageFrom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown, 0, 0, 0);
            languageTo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown, 0, 0, 0);
        }


        // Pre-fill the new row with the values of the row before it
        View lastRow = interpretersLayout.getChildAt(rowCount-1);

        final EditText oldDateFrom = (EditText) lastRow.findViewById(R.id.interpreterDateFrom);
        final EditText oldDateTo = (EditText) lastRow.findViewById(R.id.interpreterDateTo);
        final EditText oldTimeFrom = (EditText) lastRow.findViewById(R.id.interpreterTimeFrom);
        final EditText oldTimeTo = (EditText) lastRow.findViewById(R.id.interpreterTimeTo);
        final EditText oldInterpreterCount = (EditText) lastRow.findViewById(R.id.numberOfInterpreter);
        final EditText oldLanguageFrom = (EditText) lastRow.findViewById(R.id.languageFrom);
        final EditText oldLanguageTo = (EditText) lastRow.findViewById(R.id.languageTo);

        dateFrom.setText(oldDateFrom.getText().toString());
        dateTo.setText(oldDateTo.getText().toString());
        timeFrom.setText(oldTimeFrom.getText().toString());
        timeTo.setText(oldTimeTo.getText().toString());
        // The count is copied before this row's watcher is attached below, so this setText neither
        // trims the value nor calls updateSubmitState.
        interpreterCount.setText(oldInterpreterCount.getText().toString());
        languageFrom.setText(oldLanguageFrom.getText().toString());
        languageTo.setText(oldLanguageTo.getText().toString());


        // These listeners capture the new row's own fields, so each row writes to its own views
        // even though every row uses the same view ids.
        dateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTarget = dateFrom;
                new DatePickerDialog(RequestInterpreterActivity.this, dateSetListener,
                        calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        dateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTarget = dateTo;
                new DatePickerDialog(RequestInterpreterActivity.this, dateSetListener,
                        calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        timeFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeTarget = timeFrom;
                new TimePickerDialog(RequestInterpreterActivity.this, timeSetListener,
                        calendar.get(Calendar.HOUR_OF_DAY) ,calendar.get(Calendar.MINUTE), false).show();
            }
        });

        timeTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeTarget = timeTo;
                new TimePickerDialog(RequestInterpreterActivity.this, timeSetListener,
                        calendar.get(Calendar.HOUR_OF_DAY) ,calendar.get(Calendar.MINUTE), false).show();
            }
        });


        languageFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetField = languageFrom;
                showLanguageDialog();
            }
        });

        languageTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetField = languageTo;
                showLanguageDialog();
            }
        });

        // Same 20-interpreter cap as the first row's watcher, bound to this row's count field.
        interpreterCount.addTextChangedListener(new TextWatcher() {
            int value = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!interpreterCount.getEditableText().toString().equals("")){
                    value = Integer.parseInt(interpreterCount.getEditableText().toString());
                }
                if (value > 20){

                    String str = interpreterCount.getText().toString().trim();
                    if (str.length() != 0){
                        str=str.substring(0,str.length()-1); //This line will remove the last character from the EditText text.
                        interpreterCount.setText(str);
                        interpreterCount.setSelection(interpreterCount.getText().length());
                    }
                }
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Formats the shared calendar as "dd MMM yyyy " in the default locale and puts the text in
     * dateTarget, then refreshes submit. Formatting with "dd/MM/yyyy" and parsing back keeps the
     * day and drops the time of day. The trailing space does no harm at submit, where
     * parse(String) stops after "dd MMM yyyy".
     */
    private void updateDateField(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Date date = null;
        try {
            date = dateFormat.parse(dateFormat.format(calendar.getTime()));
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy ");
            String strDate = sdf.format(date);
            dateTarget.setText(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        updateSubmitState();
    }
    /**
     * Shared by both time branches, so timeTarget is written and the submit state refreshed in one
     * place.
     */
    private void setTimeText(String time){
        timeTarget.setText(time);
        updateSubmitState();
    }

    /**
     * Non-English locales get the fixed localized list. English uses names from the cache or from
     * languagesTable, because those names are also the keys of languageIdsByName.
     */
    private void showLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
            builder.setItems(localizedLanguages, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    targetField.setText(localizedLanguages[which]);
                    updateSubmitState();
                }
            });
        }else{


            // The database is read only while the array is empty, which means the shared list was
            // empty at construction. The rows are appended to the static lists, so a later
            // instance copies them in its constructor.
            if (languageChoices.length == 0 ){
                SQLiteDatabase database = new DatabaseHelper(RequestInterpreterActivity.this).getWritableDatabase();
                Cursor cursor = database.rawQuery("SELECT * FROM languagesTable", null);
                while (cursor.moveToNext()){
                    // These rows are appended to shared static lists. languageIdsByName maps each
                    // displayed name to its _id, which is the value the request sends.
                    STApplication.activeLanguageNames.add(cursor.getString(cursor.getColumnIndex("name")));
                    STApplication.activeLanguageIds.add(cursor.getString(cursor.getColumnIndex("_id")));
                    STApplication.languageIdsByName.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("_id")));
                    Log.d("languageNameIs",cursor.getString(cursor.getColumnIndex("name")));
                }
                cursor.close();

                // Rebuilt from the whole shared list after loading, so its order matches
                // activeLanguageNames.
                languageChoices = new CharSequence[STApplication.activeLanguageNames.size()];
                for (int i = 0 ; i < languageChoices.length; i++){
                    languageChoices[i] = STApplication.activeLanguageNames.get(i);
                }
            }

            builder.setItems(languageChoices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the position of the tapped item in the array passed to setItems, so
                    // it indexes that same array.
                    targetField.setText(languageChoices[which]);
                    updateSubmitState();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Lists the localized event types and writes the choice to targetField, which the click
     * handler set beforehand.
     */
    private void showEventTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(eventTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                targetField.setText(eventTypes[which]);
                updateSubmitState();
            }
        });
        builder.create().show();
    }

    /**
     * Same single-choice list dialog, over the technicality names.
     */
    private void showTechnicalityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(technicalities, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                targetField.setText(technicalities[which]);
                updateSubmitState();
            }
        });
        builder.create().show();
    }

    /**
     * Same single-choice list dialog, over the interpreting types.
     */
    private void showInterpretingTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(interpretingTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                targetField.setText(interpretingTypes[which]);
                updateSubmitState();
            }
        });
        builder.create().show();
    }

    /**
     * Non-English locales show the fixed resource list; English shows countriesTable names, loaded
     * into the shared lists the first time this array is empty.
     */
    private void showCountryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
            builder.setItems(countries, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    targetField.setText(countries[which]);
                    updateSubmitState();
                }
            });

        }else{

            // Same lazy load as for languages, using countriesTable, where countryIdsByName maps
            // countryName to _id.
            if (countryChoices.length == 0 ){
                SQLiteDatabase database = new DatabaseHelper(RequestInterpreterActivity.this).getWritableDatabase();
                Cursor cursor = database.rawQuery("SELECT * FROM countriesTable", null);
                while (cursor.moveToNext()){
                    STApplication.activeCountryNames.add(cursor.getString(cursor.getColumnIndex("countryName")));
                    STApplication.activeCountryIds.add(cursor.getString(cursor.getColumnIndex("_id")));
                    STApplication.countryIdsByName.put(cursor.getString(cursor.getColumnIndex("countryName")), cursor.getString(cursor.getColumnIndex("_id")));
                    Log.d("countryNameIs",cursor.getString(cursor.getColumnIndex("countryName")));
                }
                cursor.close();

                countryChoices = new CharSequence[STApplication.activeCountryNames.size()];
                for (int i = 0 ; i < countryChoices.length; i++){
                    countryChoices[i] = STApplication.activeCountryNames.get(i);
                }
            }

            builder.setItems(countryChoices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    targetField.setText(countryChoices[which]);
                    updateSubmitState();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Enables submit only when the five event fields are non-empty, every interpreter row has all
     * its fields, and each switched-on option has its counts. It also sets soundSystemReady and
     * headsetsReady, which submission reads, so their values reflect the state at the last call.
     */
    private void updateSubmitState(){
        // Text restored after a rotation fires the watchers before the menu exists;
        // onCreateOptionsMenu sets the state once it does.
        if (submitItem == null)
            return;
        if (eventTypeField.getText().toString().equals("")
                || technicalityField.getText().toString().equals("")
                || interpretingTypeField.getText().toString().equals("")
                || countryField.getText().toString().equals("")
                || addressField.getText().toString().equals("")){
            submitItem.setEnabled(false);
        }else{

            // Starts at 1 so that with rowCount 0, after the only row is removed, the loop does
            // not run and submit stays disabled.
            int invalidRows = 1;

            for (int i = 1; i <= rowCount ; i++) {
                View row = interpretersLayout.getChildAt(i);
                EditText dateFrom = (EditText) row.findViewById(R.id.interpreterDateFrom);
                EditText dateTo = (EditText) row.findViewById(R.id.interpreterDateTo);
                EditText timeFrom = (EditText) row.findViewById(R.id.interpreterTimeFrom);
                EditText timeTo = (EditText) row.findViewById(R.id.interpreterTimeTo);
                EditText interpreterCount = (EditText) row.findViewById(R.id.numberOfInterpreter);
                EditText languageFrom = (EditText) row.findViewById(R.id.languageFrom);
                EditText languageTo = (EditText) row.findViewById(R.id.languageTo);

                if (dateFrom.getText().toString().equals("")
                        || dateTo.getText().toString().equals("")
                        || timeFrom.getText().toString().equals("")
                        || timeTo.getText().toString().equals("")
                        || dateFrom.getText().toString().equals("")
                        || interpreterCount.getText().toString().equals("")
                        || languageFrom.getText().toString().equals("")
                        || languageTo.getText().toString().equals("")){
                    invalidRows = 1;
                    // Setting i past rowCount ends the loop at the first incomplete row and leaves
                    // invalidRows at 1; otherwise the value left over is that of the last row, 0.
                    i = rowCount+1;
                }else{
                    invalidRows = 0;
                }
            }

            if (invalidRows != 0){
                submitItem.setEnabled(false);
            }else{


                // A count in a hidden field does not count: each flag needs its switch on as well
                // as non-empty text.
                if (soundSwitch.isChecked() && !speakersField.getText().toString().equals("") && !microphonesField.getText().toString().equals("")) {
                    soundSystemReady = true;
                }else{
                    soundSystemReady = false;
                }

                if (equipmentSwitch.isChecked() && !headsetsField.getText().toString().equals("")) {
                    headsetsReady = true;
                }else{
                    headsetsReady = false;
                }

                // Four cases enable submit: both switches on and ready, only sound on and ready,
                // only equipment on and ready, or both off. Example: sound on with speakers "2"
                // but no microphone count makes soundSystemReady false, so none of the four match
                // and submit is disabled.
                if (soundSwitch.isChecked() && soundSystemReady && equipmentSwitch.isChecked() && headsetsReady){
                    submitItem.setEnabled(true);
                }else if (soundSwitch.isChecked() && soundSystemReady && !equipmentSwitch.isChecked()){
                    submitItem.setEnabled(true);
                }else if (!soundSwitch.isChecked() && equipmentSwitch.isChecked() && headsetsReady){
                    submitItem.setEnabled(true);
                }else if (!soundSwitch.isChecked() && !equipmentSwitch.isChecked()){
                    submitItem.setEnabled(true);
                }else{
                    submitItem.setEnabled(false);
                }

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_request_interpreter, menu);
        // submitItem is assigned only here, and updateSubmitState does nothing before it is. The
        // call below sets the enabled state once the menu exists.
        submitItem = menu.findItem(R.id.action_submit);

        updateSubmitState();

        return true;
    }

    /**
     * Submit builds one JSON object per row from index 1 to rowCount and posts them together with
     * the event fields; the home item acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_submit) {
            JSONArray array = new JSONArray();
            for (int i = 1; i <= rowCount ; i++) {
                View row = interpretersLayout.getChildAt(i);

                EditText dateFrom = (EditText) row.findViewById(R.id.interpreterDateFrom);
                EditText dateTo = (EditText) row.findViewById(R.id.interpreterDateTo);
                EditText timeFrom = (EditText) row.findViewById(R.id.interpreterTimeFrom);
                EditText timeTo = (EditText) row.findViewById(R.id.interpreterTimeTo);
                EditText interpreterCount = (EditText) row.findViewById(R.id.numberOfInterpreter);
                EditText languageFrom = (EditText) row.findViewById(R.id.languageFrom);
                EditText languageTo = (EditText) row.findViewById(R.id.languageTo);

                JSONObject object = new JSONObject();
                try {

                    // Dates are read with the default locale's month names, as updateDateField
                    // wrote them, and written again as "yyyy-MM-dd".
                    SimpleDateFormat dateFromInput = new SimpleDateFormat("dd MMM yyyy");
                    Date parsedDateFrom = dateFromInput.parse(dateFrom.getText().toString());
                    SimpleDateFormat dateFromOutput = new SimpleDateFormat("yyyy-MM-dd");
                    String finalDateFrom = dateFromOutput.format(parsedDateFrom);

                    SimpleDateFormat dateToInput = new SimpleDateFormat("dd MMM yyyy");
                    Date parsedDateTo = dateToInput.parse(dateTo.getText().toString());
                    SimpleDateFormat dateToOutput = new SimpleDateFormat("yyyy-MM-dd");
                    String finalDateTo = dateToOutput.format(parsedDateTo);

                    // Times are read as 12-hour text with the locale's AM/PM marker and written in
                    // 24-hour "HH:mm". Example: "02:05 PM" becomes "14:05", and the noon text
                    // "12:30" with the PM marker becomes "12:30".
                    SimpleDateFormat timeFromInput = new SimpleDateFormat("hh:mm aa");
                    Date parsedTimeFrom = timeFromInput.parse(timeFrom.getText().toString());
                    SimpleDateFormat timeFromOutput = new SimpleDateFormat("HH:mm");
                    String finalTimeFrom = timeFromOutput.format(parsedTimeFrom);

                    SimpleDateFormat timeToInput = new SimpleDateFormat("hh:mm aa");
                    Date parsedTimeTo= timeToInput.parse(timeTo.getText().toString());
                    SimpleDateFormat timeToOutput = new SimpleDateFormat("HH:mm");
                    String finalTimeTo = timeToOutput.format(parsedTimeTo);

                    Log.d("dateformat", finalDateFrom);
                    Log.d("timeformat", finalTimeFrom);
                    // Non-English path: the outputs above may use the locale's own digits, so
                    // convertDateFormat prints each again with English digits. Languages are
                    // mapped by list position to STApplication.languageNames and then to ids.
                    if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")){

                        object.put("countInterpreters",interpreterCount.getText().toString());
                        int fromIndex = languageNames.indexOf(languageFrom.getText().toString());
                        // The position in this activity's localized list indexes
                        // STApplication.languageNames, so the two lists must hold the languages in
                        // the same order.
                        String fromLanguageName = STApplication.languageNames.get(fromIndex);
                        object.put("languageFrom",STApplication.languageIdsByName.get(fromLanguageName));
                        int toIndex = languageNames.indexOf(languageTo.getText().toString());
                        String toLanguageName = STApplication.languageNames.get(toIndex);
                        object.put("languageTo",STApplication.languageIdsByName.get(toLanguageName));
                        object.put("eventDateFrom",convertDateFormat("yyyy-MM-dd",finalDateFrom));
                        object.put("eventDateTo", convertDateFormat("yyyy-MM-dd",finalDateTo));
                        object.put("eventTimeFrom", convertDateFormat("HH:mm",finalTimeFrom));
                        object.put("eventTimeTo",convertDateFormat("HH:mm",finalTimeTo));
                    }else{


                        object.put("countInterpreters", interpreterCount.getText().toString());
                        // In English the visible text is itself the key of languageIdsByName. That
                        // map is filled from languagesTable in showLanguageDialog.
                        object.put("languageFrom", STApplication.languageIdsByName.get(languageFrom.getText().toString()));
                        object.put("languageTo", STApplication.languageIdsByName.get(languageTo.getText().toString()));
                        object.put("eventDateFrom", finalDateFrom);
                        object.put("eventDateTo", finalDateTo);
                        object.put("eventTimeFrom", finalTimeFrom);
                        object.put("eventTimeTo", finalTimeTo);
                    }

                    // Every row carries the device's current UTC offset, for example "+0400",
                    // built in getTimezoneOffset.
                    object.put("timezoneOffset", getTimezoneOffset());

                    // The object is added only after all puts succeed; a JSONException skips this
                    // row and the loop moves on to the next.
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A row whose date or time cannot be read is not left out: nothing is sent.
                    Toast.makeText(this, getString(R.string.insert_data), Toast.LENGTH_LONG).show();
                    return true;
                }
                Log.w("languagefromevent","" +rowCount);

            }

            String numMicrophones;
            String numSpeakers;
            String numHeadsets;

            // The flags are those from the last updateSubmitState. When an option is off or
            // incomplete, its counts are sent as "0".
            if(soundSystemReady){
                numMicrophones = microphonesField.getText().toString();
                numSpeakers = speakersField.getText().toString();
            }else{
                numMicrophones = "0";
                numSpeakers = "0";
            }
            if (headsetsReady){
                numHeadsets = headsetsField.getText().toString();
            }else{
                numHeadsets = "0";
            }
            // Non-English: each localized choice becomes the matching entry of an STApplication
            // list, found by its position in this activity's list; for example, the third event
            // type maps to STApplication.eventTypeNames.get(2).
            if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
                int eventType = eventTypeNames.indexOf(eventTypeField.getText().toString());
                String tempEventType = STApplication.eventTypeNames.get(eventType);
                int technicality = technicalityNames.indexOf(technicalityField.getText().toString());
                String tempTech = STApplication.specialtyNames.get(technicality);
                int interpreting = interpretingTypeNames.indexOf(interpretingTypeField.getText().toString());
                String tempInter = STApplication.interpretingModeNames.get(interpreting);
                int country = countryNames.indexOf(countryField.getText().toString());
                String tempCountry = STApplication.countryNames.get(country);
                // The country id comes from countryIdsByName, which showCountryDialog fills from
                // countriesTable with the country name as key.
                submitRequest(AppConfig.baseUrl+AppConfig.interpreterRequestsPath,tempEventType,tempTech,tempInter,
                        STApplication.countryIdsByName.get(tempCountry),addressField.getText().toString(),soundSystemReady,headsetsReady,numMicrophones,numSpeakers,numHeadsets,array);
            }else{
                // English: the displayed event texts are sent as they are, and only the country
                // goes through countryIdsByName.
                submitRequest(AppConfig.baseUrl+AppConfig.interpreterRequestsPath,eventTypeField.getText().toString(),technicalityField.getText().toString(),interpretingTypeField.getText().toString(),
                        STApplication.countryIdsByName.get(countryField.getText().toString()),addressField.getText().toString(),soundSystemReady,headsetsReady,numMicrophones,numSpeakers,numHeadsets,array);

            }
            return true;
        } else if (id == android.R.id.home){
            // The up arrow behaves like the back key.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the row at index rowCount, the last one, has all seven fields non-empty. Both plus
     * handlers call it, so a row is added only after the one before it is filled.
     */
    public boolean isCurrentRowComplete(){
        View row = interpretersLayout.getChildAt(rowCount);
        EditText dateFrom = (EditText) row.findViewById(R.id.interpreterDateFrom);
        EditText dateTo = (EditText) row.findViewById(R.id.interpreterDateTo);
        EditText timeFrom = (EditText) row.findViewById(R.id.interpreterTimeFrom);
        EditText timeTo = (EditText) row.findViewById(R.id.interpreterTimeTo);
        EditText interpreterCount = (EditText) row.findViewById(R.id.numberOfInterpreter);
        EditText languageFrom = (EditText) row.findViewById(R.id.languageFrom);
        EditText languageTo = (EditText) row.findViewById(R.id.languageTo);

        if (!dateFrom.getText().toString().equals("")
                && !dateTo.getText().toString().equals("")
                && !timeFrom.getText().toString().equals("")
                && !timeTo.getText().toString().equals("")
                && !dateFrom.getText().toString().equals("")
                && !interpreterCount.getText().toString().equals("")
                && !languageFrom.getText().toString().equals("")
                && !languageTo.getText().toString().equals("")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Posts the request in an AsyncTask. A non-cancelable progress dialog covers the UI while the
     * JSON is sent on the background thread, and onPostExecute closes the activity on success or
     * shows a network error.
     */
    private void submitRequest(final String url, final String event_type, final String event_tech,final String interpreting_type,
                               final String country, final String address, final boolean sound_required, final boolean headset_required,
                               final String microphones_number,final String speakers_number,final String headsets_number,final JSONArray events){
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(RequestInterpreterActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL u = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    // The X-WSSE header is built by AppConfig.computeWsseHeader from the email and
                    // password stored in AppPreferences.
                    conn.setRequestProperty("X-WSSE",AppConfig.computeWsseHeader(new AppPreferences(getApplicationContext()).getUserEmail(),new AppPreferences(getApplicationContext()).getPassword()));
                    conn.setRequestMethod("POST");

                    JSONObject object = new JSONObject();

                    object.put("eventType",event_type);
                    object.put("eventTech",event_tech);
                    object.put("interpretingType",interpreting_type);
                    object.put("country",country);
                    object.put("numSpeakers",speakers_number);
                    object.put("numHeadsets",headsets_number);
                    object.put("hasSoundSystem",sound_required);
                    object.put("numMicrophones",microphones_number);
                    object.put("address",address);
                    // events is the array of per-row objects built in onOptionsItemSelected.
                    object.put("events",events);

                    OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
                    Log.d("json", object.toString());
                    os.write(object.toString());
                    os.flush();
                    StringBuilder sb = new StringBuilder();
                    // Only a 200 reply is read, and its "state" boolean decides success. Any other
                    // status, a missing "state" key or any exception leaves requestSucceeded as it
                    // was.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));
                        String line = null;
                        while ((line = br.readLine())!= null){
                            sb.append(line +"\n");
                        }
                        br.close();
                        System.out.println(sb.toString());

                        JSONObject jsonObject = new JSONObject(sb.toString());
                        requestSucceeded = jsonObject.getBoolean("state");
                        Log.w("jsonstateInterpreter", jsonObject.toString());
                    }else {
                        System.out.println(conn.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the UI thread, so the dialog, finish and the toast can be
                // used here.
                progressDialog.dismiss();
                if(requestSucceeded){
                    finish();
                }else{
                    Toast.makeText(RequestInterpreterActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Styles the support action bar and shows the up arrow, whose clicks arrive as
     * android.R.id.home.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.request_Interpreter));
    }

    /**
     * Parses date with pattern in the default locale and prints it again with the same pattern in
     * Locale.ENGLISH, so digits specific to the locale come out as ASCII digits while the value
     * stays the same.
     */
    public String convertDateFormat(String pattern, String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        Date dateTime = null;
        try {
            dateTime = dateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDateFormat englishFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        String englishDate = englishFormat.format(dateTime);
        System.out.println(".....arabicFormat..." + englishDate);

        return englishDate ;
    }

    /**
     * Returns the default zone's current offset as a sign followed by "HHmm". Example: +5:30 is
     * 19800000 ms, giving 5 and 30, so "+0530"; -3:30 gives -3 and -30, both made positive, so
     * "-0330"; zero gives "+0000".
     */
    public String getTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz, Locale.ENGLISH);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        // String.format uses the default locale, which may print digits that are not ASCII;
        // toLatinDigits maps them back.
        String offset = String.format("%02d%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));

        return (offsetInMillis >= 0 ? "+" : "-") + toLatinDigits(offset);
    }

    /**
     * Maps Arabic-Indic digits (U+0660 to U+0669) and Extended Arabic-Indic digits (U+06F0 to
     * U+06F9) to '0' through '9', and copies every other character unchanged.
     */
    private static String toLatinDigits(String arabic) {
        char latin[] = new char[arabic.length()];

        for (int i=0; i<arabic.length();i++) {
            int ch = arabic.charAt(i);

            if (ch >= 0x0660 && ch <= 0x0669) {
                // Subtracting the distance between the block's zero and '0' shifts the digit down.
                // Example: U+0665 minus 0x0630 is 0x35, the character '5'.
                ch -= 0x0660 - '0';
            }
            else if (ch >= 0x06F0 && ch <= 0x06F9) {
                ch -= 0x06F0 - '0';
            }

            latin[i] = (char) ch;
        }
        return new String(latin);
    }

}
