/*
 * Collects an equipment request (event dates and times, country, address, headset count, optional
 * speakers and microphones, and one or more language pairs) and POSTs it as JSON to the server.
 * onCreate wires up pickers, list dialogs and text watchers that write into the form fields, and
 * each of them then calls updateSubmitButton, which enables the menu's submit item only while the
 * required fields are filled. Extra language rows are inflated by btnClick and tracked by
 * mLangSetCount, which doubles as a child index into mainLayout. On submit, onOptionsItemSelected
 * turns the rows into language id pairs, and submitRequest then converts the shown dates and times
 * to server formats on a background thread, looks up ids by name in STApplication's maps, and
 * closes the screen only on an HTTP 200 answer. When the default locale is not English, fixed
 * localized name lists are shown and mapped back to database names by position.
 */
package com.ellalia.android.ellalia.equipment;

import android.app.Activity;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ae.ellalia.android.R;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.STApplication;
import com.ellalia.android.ellalia.database.DatabaseHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquipmentRequestActivity extends AppCompatActivity {
    /**
     * Shared by both date pickers and both time pickers, so each picker opens on the last value
     * chosen in any of them; the picker listeners write into it before formatting the field text.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private EditText mDateFrom;
    private EditText mDateTo;
    private EditText mTimeFrom;
    private EditText mTimeTo;
    /**
     * Set by a click listener just before a picker opens, so the one shared listener knows which
     * field to fill; mTimeTarget and mLangTarget work the same way, and mLangTarget also receives
     * the country dialog's choice.
     */
    private EditText mDateTarget;
    private EditText mTimeTarget;
    private EditText mLangTarget;
    private EditText mLocation;
    private EditText mHeadsets;
    private EditText mSpeakers;
    private EditText mAddress;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    private TimePickerDialog.OnTimeSetListener mTimeSetListener;
    private Switch mSoundSystemSwitch;
    /**
     * Mirrors the switch, which starts checked; it decides whether speakers and microphones are
     * required by updateSubmitButton and whether their counts or 0 are sent.
     */
    private boolean mHasSoundSystem = true;
    private LinearLayout mSoundSystemLayout;
    private LinearLayout mainLayout;
    private EditText mMicrophones;
    private EditText mFirstLanguage;
    private EditText mSecondLanguage;
    private ImageView mAddButton;
    private MenuItem mSubmitItem;
    private ScrollView mScrollView;

    private EditText mNewFirstLanguage;
    private EditText mNewSecondLanguage;
    /**
     * Inflated in onCreate but never attached to mainLayout; the first row's add button hands it
     * to btnClick, which works on the btnadd view inside it.
     */
    private View mLangView;
    private LayoutInflater mInflater;
    private CharSequence[] mLangNames;
    private CharSequence[] mCountryNames;
    private JSONArray mlanguageSets;
    private ImageView mCurrentAddBtn;
    private ImageView mNewAddBtn;
    /**
     * Child index in mainLayout just past the last language row: btnClick inserts new rows at this
     * index and reads the last row at mLangSetCount-1, so it rises by one on each add and falls by
     * one on each remove.
     */
    private int mLangSetCount;
    private TextView mMaxHeadSet;
    private TextView mMaxSpeaker;
    private TextView mMaxMicrophone;
    /**
     * Set once the first row's add button succeeds and never cleared; from then on
     * updateSubmitButton also requires the last row's two languages.
     */
    private boolean mAddedLang=false;
    private ProgressDialog mProgressDialog;
    /**
     * Written by the background task only on HTTP 200 and read in onPostExecute to choose between
     * closing the screen and showing the network error.
     */
    private boolean mRequestSent;
    /**
     * Holds the same localized names in the same order as mLangNames, kept as a list so indexOf
     * can turn a chosen name back into a position at submit; mcountryNamesList does the same for
     * mCountryNames.
     */
    private ArrayList<String> mLangNamesList = new ArrayList<>();
    private ArrayList<String> mcountryNamesList = new ArrayList<>();
    /**
     * Sized and filled from STApplication's cached names when the activity is constructed; if that
     * cache is empty the array has length 0, and the dialog then loads the database table and
     * rebuilds it.
     */
    private CharSequence[] languageItems = new CharSequence[STApplication.activeLanguageNames.size()];
    private CharSequence[] countryItems = new CharSequence[STApplication.activeCountryNames.size()];
    /**
     * Copied from the first row when its add button succeeds and cleared when it is removed; the
     * submit path reads the rows directly instead.
     */
    private String mSourceLang;
    private String mDestLang;

    {
        // Runs at construction, after the two array fields above are sized, because field
        // initializers and instance initializer blocks run in the order they are written.
        for (int i=0; i< languageItems.length; i++){
            languageItems[i] = STApplication.activeLanguageNames.get(i);

        }

        for (int i=0; i< countryItems.length; i++){
            countryItems[i] = STApplication.activeCountryNames.get(i);

        }

    }
    /**
     * Builds the form: binds the views, fills the fixed localized name lists, mirrors the layout
     * for non-English locales and installs every listener; no network call happens until the
     * submit item is chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipment_request);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.setTitle(getString(R.string.request_equipment));

        // Not cancelable, so the form cannot be edited while submitRequest runs; onPostExecute
        // dismisses it whatever the outcome.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.sending_request));
        mlanguageSets= new JSONArray();
        // Starting row index; the submit loop in onOptionsItemSelected starts at the same number,
        // so the two values must change together.
        mLangSetCount=7;

        mDateFrom = (EditText) findViewById(R.id.datefrom);
        mDateTo = (EditText) findViewById(R.id.dateto);
        mTimeFrom = (EditText) findViewById(R.id.timefrom);
        mTimeTo = (EditText) findViewById(R.id.timeto);

        mSoundSystemSwitch = (Switch) findViewById(R.id.on_off_switch);
        // Checked before the listener is attached further down, so this does not fire
        // onCheckedChanged and the sound-system layout stays where the layout file placed it.
        mSoundSystemSwitch.setChecked(true);
        mSoundSystemLayout = (LinearLayout) findViewById(R.id.soundsystem);
        mainLayout = (LinearLayout) findViewById(R.id.mainlayout);
        mScrollView = (ScrollView) findViewById(R.id.mainscrollview);

        mAddButton = (ImageView) findViewById(R.id.btnadd);
        // btnClick and the listener below branch on this tag: "add" asks for a new row, "remove"
        // deletes the button's parent row.
        mAddButton.setTag("add");
        mFirstLanguage = (EditText) findViewById(R.id.firstLanguage);
        mSecondLanguage = (EditText) findViewById(R.id.secondLanguage);

        mInflater = getLayoutInflater();
        mLangView = mInflater.inflate(R.layout.language_inputs, null);
        mLocation = (EditText) findViewById(R.id.location);
        mHeadsets = (EditText) findViewById(R.id.numberofheadsets);
        mSpeakers = (EditText) findViewById(R.id.numberofspeakers);
        mMicrophones = (EditText) findViewById(R.id.numberofmicrophones );
        mAddress = (EditText) findViewById(R.id.address);

        mMaxHeadSet = (TextView) findViewById(R.id.maxHeadSet);
        mMaxSpeaker = (TextView) findViewById(R.id.maxSpeaker);
        mMaxMicrophone = (TextView) findViewById(R.id.maxMichrophone);
        // Shown in the language dialog outside an English locale; its order must match
        // mLangNamesList, because the index tapped in the dialog and the index found at submit
        // refer to the same list.
        mLangNames= new CharSequence[]{getString(R.string.english),getString(R.string.arabic),
                getString(R.string.german),getString(R.string.spanish),getString(R.string.persian),
                getString(R.string.french),getString(R.string.italian),getString(R.string.korean),
                getString(R.string.russian),getString(R.string.turkish),getString(R.string.urdu),getString(R.string.chinese),};
        mLangNamesList.add(getString(R.string.english));
        mLangNamesList.add(getString(R.string.arabic));
        mLangNamesList.add(getString(R.string.german));
        mLangNamesList.add(getString(R.string.spanish));
        mLangNamesList.add(getString(R.string.persian));
        mLangNamesList.add(getString(R.string.french));
        mLangNamesList.add(getString(R.string.italian));
        mLangNamesList.add(getString(R.string.korean));
        mLangNamesList.add(getString(R.string.russian));
        mLangNamesList.add(getString(R.string.turkish));
        mLangNamesList.add(getString(R.string.urdu));
        mLangNamesList.add(getString(R.string.chinese));

        mCountryNames= new CharSequence[]{getString(R.string.bahrain),getString(R.string.egypt),
                getString(R.string.iran),getString(R.string.kuwait),getString(R.string.oman),
                getString(R.string.qatar),getString(R.string.saudi_arabia),getString(R.string.turkey),
                getString(R.string.emirates)};
        mcountryNamesList.add(getString(R.string.bahrain));
        mcountryNamesList.add(getString(R.string.egypt));
        mcountryNamesList.add(getString(R.string.iran));
        mcountryNamesList.add(getString(R.string.kuwait));
        mcountryNamesList.add(getString(R.string.oman));
        mcountryNamesList.add(getString(R.string.qatar));
        mcountryNamesList.add(getString(R.string.saudi_arabia));
        mcountryNamesList.add(getString(R.string.turkey));
        mcountryNamesList.add(getString(R.string.emirates));



        // getDisplayLanguage names the language in the default locale itself, so this matches only
        // an English default locale; every other locale gets the drop-down arrow on the left and
        // the three maximum labels moved from the parent's right edge to its left.
        if(!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")){
            mLocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
            mFirstLanguage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
            mSecondLanguage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMaxHeadSet.getLayoutParams();
            // Passing 0 clears the right alignment rule so it cannot compete with the left
            // alignment added next.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mMaxHeadSet.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) mMaxMicrophone.getLayoutParams();
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mMaxMicrophone.setLayoutParams(layoutParams2);

            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) mMaxSpeaker.getLayoutParams();
            layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mMaxSpeaker.setLayoutParams(layoutParams3);

        }

        // Stores the picked date in the shared calendar, then formats it into whichever date field
        // opened the picker and re-checks the submit state.
        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, month);
                mCalendar.set(Calendar.DAY_OF_MONTH, day);
                updateDateField();
                updateSubmitButton();
            }
        };

        mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mCalendar.set(Calendar.MINUTE, minute);
                // Built without zero padding, so 9:05 gives "9:5"; lenient hh:mm parsing still
                // reads it as 09:05.
                String pickedTime  = hourOfDay +":"+minute;
                Log.d("time ",pickedTime);
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
                Date dt=null;
                try {
                    dt = sdf.parse(pickedTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Noon needs its own branch. The picker gives hours 0 to 23, and "hh:mm" parses
                // with no AM/PM marker, so it defaults to AM. That makes "12:05" parse as 00:05,
                // and "hh:mm a" would print "12:05 AM", so the default locale's PM marker is
                // appended to the plain "hh:mm" text instead. Lenient parsing rolls other hours
                // over: 13:30 becomes "01:30 PM" and 0:30 becomes "12:30 AM".
                if(hourOfDay==12){
                  SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm");
                    String formattedDate = sdf2.format(dt);
                    System.out.println(".....Date..." + formattedDate);
                    // The text written here must stay parseable by the "hh:mm aa" pattern used in
                    // submitRequest (default locale), so keep the single space before the marker.
                    setTimeField(formattedDate + " " + new DateFormatSymbols().getAmPmStrings()[Calendar.PM]);
                }else {
                    SimpleDateFormat sdf3 = new SimpleDateFormat("hh:mm a");
                    String formattedDate = sdf3.format(dt);
                    System.out.println(".....Date..." + formattedDate);
                    setTimeField(formattedDate);
                }
                updateSubmitButton();
            }
        };

        mDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDateTarget = mDateFrom;
                new DatePickerDialog(EquipmentRequestActivity.this, mDateSetListener, mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        mDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDateTarget = mDateTo;
                new DatePickerDialog(EquipmentRequestActivity.this, mDateSetListener, mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        mTimeFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTimeTarget = mTimeFrom;
                // false asks for a 12-hour picker; the listener still receives hourOfDay from 0 to
                // 23.
                new TimePickerDialog(EquipmentRequestActivity.this, mTimeSetListener, mCalendar.get(Calendar.HOUR_OF_DAY),
                        mCalendar.get(Calendar.MINUTE), false).show();
            }
        });

        mTimeTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTimeTarget = mTimeTo;
                new TimePickerDialog(EquipmentRequestActivity.this, mTimeSetListener, mCalendar.get(Calendar.HOUR_OF_DAY),
                        mCalendar.get(Calendar.MINUTE), false).show();
            }
        });

        mSoundSystemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // addView appends the layout as the last child of mainLayout; speaker and
                    // microphone counts are cleared, so they must be entered again before submit
                    // is enabled.
                    mainLayout.addView(mSoundSystemLayout);
                    mHasSoundSystem = true;
                    mSpeakers.setText("");
                    mMicrophones.setText("");
                    // Posted so the scroll runs after the re-added layout has been measured;
                    // scrolling at once would stop short of the new bottom.
                    mScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    // Counts left in the hidden fields are ignored: submitRequest sends 0 for both
                    // while the switch is off.
                    mainLayout.removeView(mSoundSystemLayout);
                    mHasSoundSystem = false;
                }
                updateSubmitButton();
            }
        });


        mFirstLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLangTarget = mFirstLanguage;
                showLanguageDialog();
            }
        });

        mSecondLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLangTarget = mSecondLanguage;
                showLanguageDialog();
            }
        });

        mLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The country dialog reuses mLangTarget as the field it fills.
                mLangTarget= mLocation;
                showCountryDialog();
            }
        });

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mAddButton.getTag().equals("remove")){

                    // Removes the whole first row, which is the button's parent, and lowers the
                    // row index with it.
                    mainLayout.removeView((View)mAddButton.getParent());
                    mLangSetCount--;
                    mSourceLang="";
                    mDestLang="";

                }else{

                    // Both languages of this row must be chosen before another row is offered;
                    // otherwise only a toast is shown and nothing changes.
                    if(((EditText) ((View)mAddButton.getParent()).findViewById(R.id.firstLanguage)).getEditableText().toString().equals("")
                            ||((EditText) ((View)mAddButton.getParent()).findViewById(R.id.secondLanguage)).getEditableText().toString().equals("") ){

                        Toast.makeText(EquipmentRequestActivity.this, getString(R.string.Insert_the_required_languages_first),Toast.LENGTH_LONG).show();

                    }else {

                        Log.d("first language ",  ((EditText) ((View)mAddButton.getParent()).findViewById(R.id.firstLanguage)).getEditableText().toString());
                        Log.d("second language ", ((EditText) ((View)mAddButton.getParent()).findViewById(R.id.secondLanguage)).getEditableText().toString());

                        mSourceLang = ((EditText) ((View)mAddButton.getParent()).findViewById(R.id.firstLanguage)).getEditableText().toString();
                        mDestLang = ((EditText) ((View)mAddButton.getParent()).findViewById(R.id.secondLanguage)).getEditableText().toString();
                        mAddButton.setImageDrawable(getResources().getDrawable(R.drawable.removebtn));
                        mAddButton.setTag("remove");
                        // Counts this row before btnClick runs, because btnClick reads the last
                        // row at mLangSetCount-1 and inserts the new row at mLangSetCount.
                        mLangSetCount++;
                        mAddedLang=true;
                        updateSubmitButton();
                        // btnClick checks mLangView's add button and, on its add branch, inserts
                        // the next empty row at mLangSetCount.
                        btnClick(mLangView);

                    }

                }

            }
        });

        // Caps the headset count at 3000 by dropping the last character: typing 30001 parses as
        // 30001, the text becomes 3000, and setText runs this method again with 3000, which
        // passes. A longer paste shrinks one digit per pass, so 99999 becomes 9999 and then 999.
        mHeadsets.addTextChangedListener(new TextWatcher() {

            // last numeric value entered, kept across calls
            int value=0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty field skips the parse and keeps the previous number; the length check
                // below then leaves the empty text alone.
                if(!mHeadsets.getEditableText().toString().equals("")) {
                    value= Integer.parseInt(mHeadsets.getEditableText().toString());
                }

                if(value > 3000){
                    String str = mHeadsets.getText().toString().trim();
                    if (str.length() != 0) {
                        str = str.substring(0 ,str.length()- 1);
                        mHeadsets.setText(str);
                        mHeadsets.setSelection(mHeadsets.getText().length());
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after any trimming, so the submit state is computed from the final text.
                updateSubmitButton();
            }

        });

        // Caps speakers at 20 in the same way: typing 205 is over the cap, so the last digit is
        // dropped and 20 remains.
        mSpeakers.addTextChangedListener(new TextWatcher() {

            int value=0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(!mSpeakers.getEditableText().toString().equals("")) {
                    value= Integer.parseInt(mSpeakers.getEditableText().toString());
                }

                if(value > 20){
                    String str = mSpeakers.getText().toString().trim();
                    if (str.length() != 0) {
                        str = str.substring(0 ,str.length()- 1);
                        mSpeakers.setText(str);
                        mSpeakers.setSelection(mSpeakers.getText().length());
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }

        });

        // Caps microphones at 100 in the same way: typing 1001 is trimmed back to 100.
        mMicrophones.addTextChangedListener(new TextWatcher() {

            int value=0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(!mMicrophones.getEditableText().toString().equals("")) {
                    value= Integer.parseInt(mMicrophones.getEditableText().toString());
                }

                if(value > 100){
                    String str = mMicrophones.getText().toString().trim();
                    if (str.length() != 0) {
                        str = str.substring(0 ,str.length()- 1);
                        mMicrophones.setText(str);
                        mMicrophones.setSelection(mMicrophones.getText().length());
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }

        });

        // The address has no cap; each edit only re-checks the submit state.
        mAddress.addTextChangedListener(new TextWatcher() {

            int value=0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {



            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }


        });


    }

    /**
     * Hides the soft keyboard attached to the window of the given view; flag 0 requests no special
     * hide behavior.
     */
    public void hideKeyboard(View view) {

        InputMethodManager inputMethodManager = (InputMethodManager)
                EquipmentRequestActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);


    }


    /**
     * Handles an add or remove tap for a language row. findViewById also matches the view it is
     * called on, so v may be a whole row such as mLangView or the tapped button itself. The remove
     * branch drops the button's parent row. The add branch requires the last row, the child at
     * mLangSetCount-1, to be filled, turns this button into a remove button and inserts a fresh
     * row.
     */
    public void btnClick(View v) {

        mCurrentAddBtn = (ImageView) v.findViewById(R.id.btnadd);
        if(mCurrentAddBtn.getTag().equals("remove")){
            mainLayout.removeView((View)mCurrentAddBtn.getParent());
            mLangSetCount--;
        }else {

            Log.d("first language ",  ((EditText) ((View)mCurrentAddBtn.getParent()).findViewById(R.id.firstLanguage)).getEditableText().toString());
            Log.d("second language ", ((EditText) ((View)mCurrentAddBtn.getParent()).findViewById(R.id.secondLanguage)).getEditableText().toString());

            // The last row is located by index, so the rows must sit next to each other in
            // mainLayout, ending just before mLangSetCount.
            View lastLangView= mainLayout.getChildAt(mLangSetCount-1);
            EditText lastFirstLang =(EditText) lastLangView.findViewById(R.id.firstLanguage);
            EditText lastSecondLang =(EditText) lastLangView.findViewById(R.id.secondLanguage);

            if(lastFirstLang.getText().toString().equals("") || lastSecondLang.getText().toString().equals("")){

                Toast.makeText(EquipmentRequestActivity.this, getString(R.string.Insert_the_required_languages_first),Toast.LENGTH_LONG).show();

            }else {
                mCurrentAddBtn.setTag("remove");
                mCurrentAddBtn.setImageDrawable(getResources().getDrawable(R.drawable.removebtn));
                //inflate the new row from your xml
                View newLangs = mInflater.inflate(R.layout.language_inputs, null);
                mNewAddBtn =  (ImageView) newLangs.findViewById(R.id.btnadd);

                // Inserting at the index rather than appending keeps the rows together and ahead
                // of any later children of mainLayout.
                mainLayout.addView(newLangs, mLangSetCount);
                mNewFirstLanguage =(EditText) newLangs.findViewById(R.id.firstLanguage);
                mNewSecondLanguage = (EditText) newLangs.findViewById(R.id.secondLanguage);
                mLangSetCount++;


                if(!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")){
                    mNewFirstLanguage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
                    mNewSecondLanguage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);

                }

                // Each new row's button routes back into btnClick, so every added row follows the
                // same add and remove rules.
                newLangs.findViewById(R.id.btnadd).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btnClick(view);
                        updateSubmitButton();
                    }
                });

                // Takes the target from the tapped view rather than from mNewFirstLanguage, which
                // each later row overwrites; findViewById on the EditText returns the EditText
                // itself.
                mNewFirstLanguage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText firstLanguage =(EditText) view.findViewById(R.id.firstLanguage);
                        mLangTarget= firstLanguage;
                        showLanguageDialog();
                    }
                });

                mNewSecondLanguage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText secondLanguage =(EditText) view.findViewById(R.id.secondLanguage);
                        mLangTarget= secondLanguage;
                        showLanguageDialog();
                    }
                });

            }

            // Posted so the scroll runs after the new row is measured; it also runs when the add
            // was refused with a toast.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

        }
        // Runs after either branch, so the submit item follows the new last row or its removal.
        updateSubmitButton();
    }

    private void showLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EquipmentRequestActivity.this);
        // Outside an English locale the fixed localized list is shown. Otherwise the database
        // names are shown, because languageIdsByName is keyed by them at submit time.
        if(!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")){
            builder.setItems(mLangNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    mLangTarget.setText(mLangNames[item]);
                    updateSubmitButton();
                }
            });
        } else {
            // Loads languagesTable only when the array built at construction is empty; each row is
            // appended to STApplication's shared name and id lists and to languageIdsByName, then
            // the array is rebuilt so later dialogs reuse it.
            if(languageItems.length==0) {
                SQLiteDatabase db;
                db = new DatabaseHelper(this).getWritableDatabase();
                Cursor c = db.rawQuery("SELECT * FROM languagesTable", null);
                // looping through all rows and adding to list
                while (c.moveToNext()) {
                    STApplication.activeLanguageNames.add(c.getString(c.getColumnIndex("name")));
                    STApplication.activeLanguageIds.add(c.getString(c.getColumnIndex("_id")));
                    STApplication.languageIdsByName.put(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("_id")));
                    Log.d("languageNameIs", c.getString(c.getColumnIndex("name")) + "");

                }
                c.close();
                languageItems = new CharSequence[STApplication.activeLanguageNames.size()];
                for (int i = 0; i < languageItems.length; i++) {
                    languageItems[i] = STApplication.activeLanguageNames.get(i);

                }
            }

            builder.setItems(languageItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // The tapped index reads from the same array that was shown, so the field gets
                    // exactly the listed name.
                    mLangTarget.setText(languageItems[item]);
                    updateSubmitButton();
                }
            });

        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same scheme as showLanguageDialog, for countries: fixed localized names outside an English
     * locale, otherwise names from countriesTable, loaded once into STApplication's shared lists
     * and countryIdsByName, which submitRequest uses to send the country id.
     */
    private void showCountryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EquipmentRequestActivity.this);
        if(!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")){
            builder.setItems(mCountryNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    mLangTarget.setText(mCountryNames[item]);
                    updateSubmitButton();
                }
            });
        } else {
            if(countryItems.length==0) {
                SQLiteDatabase db;
                db = new DatabaseHelper(this).getWritableDatabase();
                Cursor c = db.rawQuery("SELECT * FROM countriesTable", null);
                // looping through all rows and adding to list
                while (c.moveToNext()) {
                    STApplication.activeCountryNames.add(c.getString(c.getColumnIndex("countryName")));
                    STApplication.activeCountryIds.add(c.getString(c.getColumnIndex("_id")));
                    STApplication.countryIdsByName.put(c.getString(c.getColumnIndex("countryName")), c.getString(c.getColumnIndex("_id")));
                    Log.d("countryNameIs", c.getString(c.getColumnIndex("countryName")) + "");

                }
                c.close();
                countryItems = new CharSequence[STApplication.activeCountryNames.size()];
                for (int i = 0; i < countryItems.length; i++) {
                    countryItems[i] = STApplication.activeCountryNames.get(i);

                }
            }

            builder.setItems(countryItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    mLangTarget.setText(countryItems[item]);
                    updateSubmitButton();
                }
            });

        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows day, abbreviated month and year in the default locale; submitRequest parses the field
     * back with this same pattern, so the two must stay equal.
     */
    private void updateDateField() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        mDateTarget.setText(sdf.format(mCalendar.getTime()));
    }

    private void setTimeField(String time) {
        mTimeTarget.setText(time);
    }

    /**
     * Home returns at once; submit gathers the language pairs, starts the request and then falls
     * through to the superclass handler, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.submit:
                Log.d("submit", mLangSetCount+"");
                // Built afresh, so a submit repeated after a failure sends each pair once.
                mlanguageSets = new JSONArray();
                try {
                    // Reads mainLayout children 7 through mLangSetCount inclusive, one JSON object
                    // per row, each holding the source and destination language ids found by name.
                    for(int i=7; i<=mLangSetCount; i++){
                        View rowView= mainLayout.getChildAt(i);
                        EditText rowFirstLang =(EditText) rowView.findViewById(R.id.firstLanguage);
                        EditText rowSecondLang =(EditText) rowView.findViewById(R.id.secondLanguage);
                        JSONObject langs= new JSONObject();

                        if(!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")){
                            // The localized name's position in mLangNamesList is used as an index
                            // into STApplication.languageNames. That name is then the key into
                            // languageIdsByName. Both lists must therefore keep the same order of
                            // the twelve languages.
                            int sourceIndex= mLangNamesList.indexOf(rowFirstLang.getText().toString());
                            String sourceLanguageName = STApplication.languageNames.get(sourceIndex);
                            langs.put("sourceLanguage", STApplication.languageIdsByName.get(sourceLanguageName));

                            int destIndex= mLangNamesList.indexOf(rowSecondLang.getText().toString());
                            String destLanguageName = STApplication.languageNames.get(destIndex);
                            langs.put("destLanguage", STApplication.languageIdsByName.get(destLanguageName));

                        }else {
                            // In an English locale the field holds a database name from
                            // languagesTable, so it is the key into languageIdsByName directly.
                            langs.put("sourceLanguage", STApplication.languageIdsByName.get(rowFirstLang.getText().toString()));
                            langs.put("destLanguage", STApplication.languageIdsByName.get(rowSecondLang.getText().toString()));

                        }

                        mlanguageSets.put(langs);
                    }


                }catch (Exception e){
                    e.printStackTrace();
                }

                Log.d("allLang ", mlanguageSets.toString());
                // Shown before the task starts and dismissed in onPostExecute, so it covers the
                // whole network call.
                mProgressDialog.show();
                submitRequest();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_equipment_request, menu);
        mSubmitItem = menu.getItem(0);
        // Submit starts disabled, and only updateSubmitButton enables it once every required field
        // is filled (as it may be already when the screen is recreated).
        updateSubmitButton();
        return true;
    }

    /**
     * Sends the form on an AsyncTask. doInBackground reads the views, builds the JSON body and
     * posts it; the outcome reaches the UI only through mRequestSent, which onPostExecute checks.
     */
    private void submitRequest() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String path = AppConfig.baseUrl + AppConfig.equipmentRequestsPath;
                    URL url = new URL(path);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // The X-WSSE header is computed by AppConfig from the email and password
                    // stored in AppPreferences, and it goes with every request.
                    urlConnection.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(new AppPreferences(
                            getApplicationContext()).getUserEmail(), new AppPreferences(
                            getApplicationContext()).getPassword()));
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestMethod("POST");

                    JSONObject requestJson = new JSONObject();
                    // With the sound system off, both counts are sent as 0 whatever the hidden
                    // fields still hold.
                    if (mHasSoundSystem) {
                        requestJson.put("numSpeakers", mSpeakers.getText().toString());
                        requestJson.put("numMicrophones", mMicrophones.getText().toString());
                    } else {
                        requestJson.put("numSpeakers", "0");
                        requestJson.put("numMicrophones", "0");

                    }


                    Date fromdate=null;
                    Date todate=null;
                    // Parses the shown text with the pattern that updateDateField wrote, so the
                    // server gets numeric yyyy-MM-dd dates.
                    SimpleDateFormat originalFormat = new SimpleDateFormat("dd MMM yyyy");
                    try {
                        fromdate= originalFormat.parse(mDateFrom.getText().toString());
                        todate= originalFormat.parse(mDateTo.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // If a parse fails, the date stays null and format throws. The outer catch
                    // then ends the request without sending, and onPostExecute says so.
                    String formattedFromDate = newFormat.format(fromdate);
                    String formattedToDate = newFormat.format(todate);
                    System.out.println(formattedFromDate);
                    System.out.println(formattedToDate);

                    Date fromtime=null;
                    Date totime=null;
                    // Reads the text the time listener wrote, such as "01:30 PM", which HH:mm then
                    // prints as 13:30 for the server.
                    SimpleDateFormat originalTimeFormat = new SimpleDateFormat("hh:mm aa");
                    try {
                        fromtime= originalTimeFormat.parse(mTimeFrom.getText().toString());
                        totime= originalTimeFormat.parse(mTimeTo.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SimpleDateFormat newTimeFormat = new SimpleDateFormat("HH:mm");
                    String formattedFromTime = newTimeFormat.format(fromtime);
                    String formattedToTime = newTimeFormat.format(totime);
                    System.out.println(formattedFromTime);
                    System.out.println(formattedToTime);


                    requestJson.put("numHeadsets", mHeadsets.getText().toString());
                    // hasSoundSystem goes as a JSON boolean, while every count goes as the field's
                    // text.
                    requestJson.put("hasSoundSystem", mHasSoundSystem);
                    requestJson.put("timezoneOffset", getTimezoneOffset());
                    // Outside an English locale, the yyyy-MM-dd and HH:mm text may hold locale
                    // digits, so each value is parsed again and printed with Locale.ENGLISH by
                    // convertToEnglishDate.
                    if(!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")){
                       String englishFromDate= convertToEnglishDate("yyyy-MM-dd",formattedFromDate);
                        requestJson.put("eventDateFrom", englishFromDate);

                        String englishToDate= convertToEnglishDate("yyyy-MM-dd",formattedToDate);
                        requestJson.put("eventDateTo", englishToDate);

                        // The country lookup works the same way: the position in mcountryNamesList
                        // indexes STApplication.countryNames, which gives the key into
                        // countryIdsByName. The order of the two lists must match.
                        int index= mcountryNamesList.indexOf(mLocation.getText().toString());
                        String countryName = STApplication.countryNames.get(index);
                        requestJson.put("country",STApplication.countryIdsByName.get(countryName));

                        String englishFromTime= convertToEnglishDate("HH:mm",formattedFromTime);
                        requestJson.put("eventTimeFrom",englishFromTime);

                        String englishToTime= convertToEnglishDate("HH:mm",formattedToTime);
                        requestJson.put("eventTimeTo",englishToTime);

                        requestJson.put("address", mAddress.getText().toString());
                        requestJson.put("languageSets",mlanguageSets);

                    }else {
                        requestJson.put("eventDateFrom", formattedFromDate);
                        requestJson.put("eventDateTo", formattedToDate);
                        // In an English locale the location field holds a database name from
                        // countriesTable, so it is the key into countryIdsByName directly.
                        requestJson.put("country",STApplication.countryIdsByName.get(mLocation.getText().toString()));
                        requestJson.put("eventTimeFrom",formattedFromTime);
                        requestJson.put("eventTimeTo",formattedToTime);
                        requestJson.put("address", mAddress.getText().toString());
                        requestJson.put("languageSets",mlanguageSets);
                    }


                    // Writing the body and then asking for the response code performs the POST;
                    // the writer is flushed first so the whole JSON is sent before the status is
                    // read.
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(requestJson.toString());
                    Log.d("json ", requestJson.toString());
                    wr.flush();

                    StringBuilder sb = new StringBuilder();
                    int httpResult = urlConnection.getResponseCode();
                    // The body is read only on 200, which alone counts as sent. Any other status
                    // is just printed.
                    if (httpResult == HttpURLConnection.HTTP_OK) {
                        mRequestSent = true;
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();
                        System.out.println(sb.toString());
                    } else {
                        System.out.println(urlConnection.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs after every outcome, including exceptions caught in doInBackground, so the
                // dialog is always dismissed. The activity finishes only once the request is sent;
                // otherwise the form stays, with a message.
                mProgressDialog.dismiss();
                if (mRequestSent)
                    finish();
                else
                    Toast.makeText(EquipmentRequestActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();


            }
        }.execute();
    }

    private void updateSubmitButton() {
        // Text restored after a rotation fires the watchers before the menu exists;
        // onCreateOptionsMenu sets the state once it does.
        if (mSubmitItem == null)
            return;
        View lastLangView= mainLayout.getChildAt(mLangSetCount-1);
        EditText lastFirstLang =(EditText) lastLangView.findViewById(R.id.firstLanguage);
        EditText lastSecondLang =(EditText) lastLangView.findViewById(R.id.secondLanguage);
        if(mAddedLang){
            Log.d("first", ""+ mFirstLanguage.getText().toString()+ ".");
            if ((!mLocation.getText().toString().equals("")) && (!mAddress.getText().toString().equals(""))
                    && (!mDateFrom.getText().toString().equals(""))
                    && (!mDateTo.getText().toString().equals(""))
                    && (!mTimeFrom.getText().toString().equals(""))
                    && (!mTimeTo.getText().toString().equals(""))
                    && (!mHeadsets.getText().toString().equals(""))
                    && (!(mSpeakers.getText().toString().equals("")) || (mHasSoundSystem == false))
                    && (!(mMicrophones.getText().toString().equals("")) || (mHasSoundSystem == false))
                    && (!mFirstLanguage.getText().toString().equals(""))
                    && (!mSecondLanguage.getText().toString().equals(""))
                    && (!lastFirstLang.getText().toString().equals(""))
                    && (!lastSecondLang.getText().toString().equals(""))) {

                mSubmitItem.setEnabled(true);

            } else {

                mSubmitItem.setEnabled(false);

            }

        }else{
            Log.d("first", ""+ mFirstLanguage.getText().toString()+ ".");
            if ((!mLocation.getText().toString().equals(""))  && (!mAddress.getText().toString().equals(""))
                    && (!mDateFrom.getText().toString().equals(""))
                    && (!mDateTo.getText().toString().equals(""))
                    && (!mTimeFrom.getText().toString().equals(""))
                    && (!mTimeTo.getText().toString().equals(""))
                    && (!mHeadsets.getText().toString().equals(""))
                    && (!(mSpeakers.getText().toString().equals("")) || (mHasSoundSystem == false))
                    && (!(mMicrophones.getText().toString().equals("")) || (mHasSoundSystem == false))
                    && (!mFirstLanguage.getText().toString().equals(""))
                    && (!mSecondLanguage.getText().toString().equals(""))) {

                mSubmitItem.setEnabled(true);

            } else {

                mSubmitItem.setEnabled(false);

            }
        }

    }

    /**
     * Passes a string through one pattern twice: it is parsed in the default locale and printed
     * with Locale.ENGLISH, so the value stays the same but is written with English symbols and
     * ASCII digits. submitRequest calls it with numeric patterns only, yyyy-MM-dd and HH:mm.
     */
    public String convertToEnglishDate(String pattern, String arabicFormattedDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        Date dt = null;
        try {
            dt = simpleDateFormat.parse(arabicFormattedDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat englishFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        String englishDate = englishFormat.format(dt);
        System.out.println(".....arabicFormat..." + englishDate);
        return englishDate;

    }


    /**
     * Returns the device's current UTC offset as a sign plus HHMM. For +5:30 the offset is
     * 19800000 ms: 19800000/3600000 = 5, and 19800000/60000 = 330 with 330 % 60 = 30, giving
     * +0530. For -3:30, -12600000 gives -3 and -30, both made absolute, so the result is -0330.
     */
    public String getTimezoneOffset() {

        TimeZone tz = TimeZone.getDefault();

        Calendar cal = GregorianCalendar.getInstance(tz, Locale.ENGLISH);

        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        // String.format uses the default locale and may produce non-ASCII digits, which
        // toAsciiDigits maps back before the sign is added.
        String offset = String.format("%02d%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));

        // The sign comes from the raw offset, because both parts were made absolute above.
        offset = (offsetInMillis >= 0 ? "+" : "-") + toAsciiDigits(offset);

        return offset;
    }

    // Converts Arabic-Indic and extended Arabic-Indic digits to ASCII digits
    private static String toAsciiDigits(String s) {

        char[] out = new char[s.length()];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // U+0660 to U+0669 minus 0x630 lands on U+0030 to U+0039, so U+0663 becomes '3'; the
            // extended range U+06F0 to U+06F9 minus 0x6C0 lands on the same digits. Any other
            // character is copied unchanged.
            if (c >= 0x660 && c <= 0x669)
                c -= 0x630;
            else if (c >= 0x6f0 && c <= 0x6f9)
                c -= 0x6c0;
            out[i] = c;
        }
        return new String(out);
    }

}
