package com.ellalia.android.ellalia.translation;

import ae.ellalia.android.R;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.CameraComponent.CameraSettings;
import com.ellalia.android.ellalia.CameraComponent.Enhancer.PageEnhancerActivity;
import com.ellalia.android.ellalia.CameraComponent.camera.CameraActivity;
import com.ellalia.android.ellalia.STApplication;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.database.DatabaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslationRequestActivity extends AppCompatActivity {
    private EditText sourceLanguageField;
    private EditText targetLanguageField;
    private EditText legalStampField;
    private TextView deliveryDateField;
    private TextView deliveryTimeField;
    private MenuItem nextMenuItem;
    /**
     * Set only when the activity is started with extras; hasInitialRequest then makes
     * submitRequest send this request's id as initialTranslationRequest.
     */
    private TranslationRequest translationRequest;

    /**
     * Index 0 is the "required" text; submitRequest compares the field against it to decide
     * isLegal.
     */
    private CharSequence[] legalStampOptions;
    /**
     * Order must match the switch in showImportOptions: index 0 starts the camera, index 1 the
     * gallery.
     */
    private CharSequence[] importOptions;
    /**
     * The twelve localized names, in the same order as localizedLanguageNameList; each language
     * dialog rebuilds it before use.
     */
    private CharSequence[] localizedLanguageNames;
    /**
     * Holds the chosen delivery date and time: the date and time pickers open at its values and
     * their listeners write the picked fields back into it.
     */
    private Calendar calendar = Calendar.getInstance();

    private DatePickerDialog.OnDateSetListener dateSetListener;
    private TimePickerDialog.OnTimeSetListener timeSetListener;

    /**
     * Position of the Next item in menu_translation_request; onCreateOptionsMenu reads it with
     * menu.getItem.
     */
    private final int nextMenuItemIndex = 0;
    private final int nextIndex = 1;
    /**
     * Set by startCamera and startGallery before their activities launch, and read again when
     * their results arrive, so it names the folder of the current capture session.
     */
    private String imageFolderPath;
    /**
     * Running number for copied gallery files, giving Image_1.jpg, Image_2.jpg and so on; the
     * camera receives its start value as "Sequence".
     */
    private int imageSequence;

    /**
     * Contains the target-language rows; rows are inserted at targetLanguageCount, the last one is
     * read at targetLanguageCount-1, and submission reads children 1 through targetLanguageCount.
     */
    private LinearLayout targetLanguagesLayout;
    private ScrollView scrollView;
    private LayoutInflater layoutInflater;

    /**
     * Starts at 1 for the target row already present in the layout file and grows or shrinks as
     * rows are added or removed.
     */
    private int targetLanguageCount = 1;

    /**
     * Becomes true once a row has been added; from then on updateNextButtonState checks the last
     * row rather than targetLanguageField.
     */
    private boolean usingNewTarget = false;
    /**
     * Row inflated once in onCreate and never attached to the layout; addLanguageButton hands it
     * to btnClick, which reads the tag of its add button.
     */
    private View templateView;

    private ImageView targetAddButton,addLanguageButton,newAddButton;
    private String targetLanguageText;
    /**
     * The row field that showCurrentTargetLanguageDialog writes into; set by each row's click
     * listener and by btnClick for a newly added row.
     */
    private EditText currentTargetLanguage;
    /**
     * Language ids for destLanguagesCollection, rebuilt from the rows in onActivityResult just
     * before submitRequest reads them.
     */
    private ArrayList<String> targetLanguageCodes = new ArrayList<String>();
    /**
     * The same twelve names as a list so indexOf can turn a displayed name into a position;
     * position i must name the same language as position i of STApplication.languageNames.
     */
    private ArrayList<String> localizedLanguageNameList = new ArrayList<>();
    /**
     * Shown just before submitRequest and dismissed in its onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * requestSucceeded is written on the background thread and read in onPostExecute;
     * isCameraCapture decides whether result code 6 from the enhancer reopens the camera.
     */
    boolean requestSucceeded, hasInitialRequest = false, isCameraCapture = false;
    /**
     * resultId comes from the response's "result" value and is passed to uploadPhoto together with
     * projectId, which this class leaves at 0.
     */
    private int resultId = 0, projectId=0;
    /**
     * Today's date at midnight, parsed in onCreate; the date listener refuses any earlier day.
     */
    private Date currentDate;

    /**
     * When true, btnClick skips its closing updateNextButtonState call.
     */
    private boolean skipButtonUpdate = false;

    /**
     * Initializes the camera component settings and the storage folder on first run.
     */
    private synchronized void initCameraComponent() {
        cameraSettings = new CameraSettings(TranslationRequestActivity.this);
        // On a first run, the storage folder is created and the settings get an inactive flag, the
        // current timestamp and today's date before saving. Later runs only mark the settings
        // completed, saving again only when no date is stored.
        if (cameraSettings.isFirstRun()) {
            // Create the storage folder
            File appFolder = new File(AppConfig.getStorageDirectory());
            appFolder.mkdirs();
            cameraSettings.setActive(false);
            cameraSettings.setTimestamp(new Date().getTime());
            Calendar cal = Calendar.getInstance();
            // Locale.US keeps the stored date in ASCII digits whatever the device locale is.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",
                    Locale.US);
            String dateStr = sdf.format(cal.getTime());
            cameraSettings.setDate(dateStr);

            cameraSettings.save();
            cameraSettings.setCompleted(false);
        } else {
            cameraSettings.setCompleted(true);
            if ((cameraSettings.getDate()).equals(""))
                cameraSettings.save();
        }
    }
    /**
     * Assigned only by initCameraComponent, which onCreate calls as its last step.
     */
    private CameraSettings cameraSettings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_translation_request);
        setupActionBar();

        sourceLanguageField = (EditText) findViewById(R.id.sourceLanguage);
        targetLanguageField = (EditText) findViewById(R.id.targetLanguage);
        legalStampField = (EditText) findViewById(R.id.legalStamp);
        deliveryDateField = (TextView) findViewById(R.id.translationDeliveryDate);
        deliveryTimeField = (TextView) findViewById(R.id.translationDeliveryTime);
        targetLanguagesLayout = (LinearLayout) findViewById(R.id.translationMainLayout);
        scrollView = (ScrollView)findViewById(R.id.translationScrollView);
        addLanguageButton = (ImageView) findViewById(R.id.addLanguageBtn);
        // Its click listener branches on this tag: "add" appends a row, "remove" deletes the row
        // holding the button.
        addLanguageButton.setTag("add");
        layoutInflater = this.getLayoutInflater();
        templateView = layoutInflater.inflate(R.layout.target_language_item, null);
        // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.sending_request));
        legalStampOptions = new CharSequence[]{getString(R.string.legal_Stamp_Required),getString(R.string.legal_Stamp_not_Required)};
        importOptions = new CharSequence[] {getString(R.string.camera),getString(R.string.import_From_Gallery),};
        localizedLanguageNames = new CharSequence[] {getString(R.string.english),getString(R.string.arabic),getString(R.string.german),getString(R.string.spanish),getString(R.string.persian),
                getString(R.string.french),getString(R.string.italian),getString(R.string.korean),getString(R.string.russian),getString(R.string.turkish),
                getString(R.string.urdu),getString(R.string.chinese),};
        // Filled in the same order as localizedLanguageNames; the position-based mapping to
        // STApplication.languageNames depends on that order.
        localizedLanguageNameList.add(getString(R.string.english));localizedLanguageNameList.add(getString(R.string.arabic));localizedLanguageNameList.add(getString(R.string.german));
        localizedLanguageNameList.add(getString(R.string.spanish));localizedLanguageNameList.add(getString(R.string.persian));localizedLanguageNameList.add(getString(R.string.french));
        localizedLanguageNameList.add(getString(R.string.italian));localizedLanguageNameList.add(getString(R.string.korean));localizedLanguageNameList.add(getString(R.string.russian));
        localizedLanguageNameList.add(getString(R.string.turkish));localizedLanguageNameList.add(getString(R.string.urdu));localizedLanguageNameList.add(getString(R.string.chinese));
        Log.d("language ",Locale.getDefault().getDisplayLanguage());

        // getDisplayLanguage names the language in the default locale, so this branch runs for
        // every non-English device language. It adds a down arrow at the start of the three
        // pickers and moves the date and time from the right edge to the left; addRule with 0
        // clears the earlier alignment.
        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
            sourceLanguageField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
            targetLanguageField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
            legalStampField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
            RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams) deliveryDateField.getLayoutParams();
            dateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
            dateParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            deliveryDateField.setLayoutParams(dateParams);
            RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) deliveryTimeField.getLayoutParams();
            timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
            timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            deliveryTimeField.setLayoutParams(timeParams);
        }

        Calendar cal = new GregorianCalendar();
        // getRawOffset leaves out daylight saving, unlike getTimezoneOffset below, so the two
        // logged values can differ by an hour.
        int offset = cal.getTimeZone().getRawOffset();
        Log.d("GMT offset is %s hours", "" + TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS));
        Log.d("offset ",getTimezoneOffset());

        if (getIntent().getExtras() != null) {
            // "position" indexes STApplication.rejectedRequests. Its getLanguages() text must
            // look like "English -> Arabic,French", which gives source "English" and targets
            // "Arabic" and "French". Without " -> " the [1] access throws.
            translationRequest = STApplication.rejectedRequests.get(getIntent().getExtras().getInt("position"));
            hasInitialRequest = true;
            String languages = translationRequest.getLanguages();
            String[]sourceTargetLanguages = languages.split("\\ -> ");
            String[] target = sourceTargetLanguages[1].split("\\,");
            Log.d("source",sourceTargetLanguages[0]);

            // An English name is shown localized by taking its position in
            // STApplication.languageNames and reading the same position in
            // localizedLanguageNameList; a name missing from languageNames gives -1, and get(-1)
            // throws.
            if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
                int sourceIndex = STApplication.languageNames.indexOf(sourceTargetLanguages[0]);
                String localizedSource = localizedLanguageNameList.get(sourceIndex);
                sourceLanguageField.setText(localizedSource);

                int targetIndex = STApplication.languageNames.indexOf(target[0]);
                String localizedTarget = localizedLanguageNameList.get(targetIndex);
                targetLanguageField.setText(localizedTarget);
            }else {
                sourceLanguageField.setText(sourceTargetLanguages[0]);
                targetLanguageField.setText(target[0]);
            }
            // With several targets the first row can no longer add, so its button switches to
            // remove; the last prefilled row keeps the add action.
            if (target.length > 1) {
                addLanguageButton.setImageDrawable(getResources().getDrawable(R.drawable.removebtn));
                addLanguageButton.setTag("remove");
                Log.d("target Languages","greater than 1");
            }
            // Each extra target gets its own row. The count is raised before addView, so with
            // targets Arabic, French and German the French row goes in at index 2, the German row
            // at 3, and the count ends at 3.
            for (int j = 1; j < target.length; j++) {
                targetLanguageCount++;
                Log.d("target",target[j]);
                final View layout =  layoutInflater.inflate(R.layout.target_language_item, null);
                targetLanguagesLayout.addView(layout,targetLanguageCount);
                TextView targetLanguage = (TextView) layout.findViewById(R.id.targetLanguage);
                // Unlike rows made by btnClick, prefilled rows get the arrow in every locale.
                targetLanguage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown,0,0,0);
                if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
                    int extraTargetIndex = STApplication.languageNames.indexOf(target[j]);
                    String localizedExtraTarget = localizedLanguageNameList.get(extraTargetIndex);
                    targetLanguage.setText(localizedExtraTarget);
                }else {
                targetLanguage.setText(target[j]);}

                // v is the row's field itself, and findViewById on a view matches its own id, so
                // the next dialog choice goes to this row.
                targetLanguage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        EditText text = (EditText)v.findViewById(R.id.targetLanguage);
                        currentTargetLanguage = text;
                        showCurrentTargetLanguageDialog();
                    }
                });
                final ImageView addButton = (ImageView) layout.findViewById(R.id.btnadd);
                // Every prefilled row but the last gets remove; the last one gets add, so only it
                // can append a new row.
                if(j < target.length-1){
                    addButton.setImageDrawable(getResources().getDrawable(R.drawable.removebtn));
                    addButton.setTag("remove");
                    Log.d("remove","remove");
                }else {
                    addButton.setTag("add");
                    Log.d("add","add");
                }

                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(addButton.getTag().equals("remove")){
                            targetLanguagesLayout.removeView((View) addButton.getParent());
                            targetLanguageCount--;
                            targetLanguageText = "";
                        }else {
                            // An empty row cannot add another; the toast asks for a language
                            // first.
                            String language = ((EditText) ((View) addButton.getParent()).findViewById(R.id.targetLanguage)).getEditableText().toString();
                            if (!language.equals("")) {
                                Log.d("first language ", ((EditText) ((View) addButton.getParent()).findViewById(R.id.targetLanguage)).getEditableText().toString());
                                targetLanguageText = ((EditText) ((View) addButton.getParent()).findViewById(R.id.targetLanguage)).getEditableText().toString();
                                targetLanguageCount++;
                                usingNewTarget = true;
                                nextMenuItem.setEnabled(false);
                                // Keeps the btnClick call below from re-enabling Next, which was
                                // disabled just above until the new row gets a language.
                                skipButtonUpdate = true;
                                btnClick(layout);
                            }else Toast.makeText(TranslationRequestActivity.this, getString(R.string.insert_language_first), Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }
        }

        // Without a locale the month abbreviation and digits follow the device language, the form
        // that submitRequest later parses.
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy MMM dd");
        deliveryDateField.setText(df1.format(calendar.getTime()));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMM dd", Locale.ENGLISH);
        try {
            // normalizeDate rewrites the localized text with English names so this English parser
            // can read it; the result is today at 00:00 because the pattern has no time.
            String date = normalizeDate("yyyy MMM dd",deliveryDateField.getText().toString());
            currentDate = dateFormat.parse(date);
        }catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("current date ",currentDate.toString());

        // Twelve-hour text with the locale's AM/PM marker, the form submitRequest parses with
        // "hh:mm aa".
        SimpleDateFormat df2 = new SimpleDateFormat("hh:mm aa");
        deliveryTimeField.setText(df2.format(calendar.getTime()));
        // The picked year, month and day go into calendar while its time is kept. The English text
        // is read back with Date(String) to get that day at midnight, and because before is
        // strict, picking today is accepted.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Set the Selected Date in Select date Button
                SimpleDateFormat df = new SimpleDateFormat("yyyy MMM dd",Locale.ENGLISH);
                Date date = new Date(df.format(calendar.getTime()));
                Log.d("selected date ",date.toString());
                if(date.before(currentDate)){
                    Toast.makeText(TranslationRequestActivity.this, getString(R.string.date_selection_error), Toast.LENGTH_LONG).show();
                }else {
                    deliveryDateField.setText(df.format(calendar.getTime()));
                    if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
                        // For non-English display languages, the English text just set is replaced
                        // by the default-locale rendering of the same date. When a pick is refused,
                        // the field keeps its previous value.
                        deliveryDateField.setText(formatDateInArabic("yyyy MMM dd",df.format(calendar.getTime())));
                    }
                }
                updateNextButtonState();
            }
        };

        timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE,minute);

                // The text is not zero-padded: 21:05 becomes "21:5". The lenient "hh:mm" parser
                // takes 21 as an hour count from midnight, so the "hh:mm a" branch shows "09:05
                // PM".
                String currentTime = hourOfDay+":"+minute;
                Log.d("time ",currentTime);

                Date date = null;
                SimpleDateFormat timeParser = new SimpleDateFormat("hh:mm");
                try {
                    date = timeParser.parse(currentTime);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // Parsing "12:mm" with "hh:mm" and no AM/PM marker yields 00:mm, which "hh:mm a"
                // would show as "12:mm AM". Noon is therefore formatted without the marker and the
                // locale's PM marker, which submitRequest parses back, is appended by hand.
                // Midnight arrives as "0:mm" and is shown as "12:mm AM".
                if(hourOfDay == 12){
                    String shownTime = new SimpleDateFormat("hh:mm").format(date);
                    System.out.println(".....Date..." + shownTime);
                    deliveryTimeField.setText(shownTime+" "+new DateFormatSymbols().getAmPmStrings()[Calendar.PM]);
                }else {
                    String shownTime = new SimpleDateFormat("hh:mm a").format(date);
                    System.out.println(".....Date..." + shownTime);
                    deliveryTimeField.setText(shownTime);
                }

                updateNextButtonState();
            }
        };

        sourceLanguageField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSourceLanguageDialog();
            }
        });

        targetLanguageField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showTargetLanguageDialog();
            }
        });

        legalStampField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLegalStampDialog();
            }
        });

        deliveryDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the date already in calendar, so a repeated pick starts from the last
                // accepted choice.
                new DatePickerDialog(TranslationRequestActivity.this,
                        dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        deliveryTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The false argument asks for a 12-hour clock, matching the AM/PM text of the
                // field.
                new TimePickerDialog(TranslationRequestActivity.this, timeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),false).show();
            }
        });

        addLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same tag protocol as the prefilled rows: "remove" deletes the row containing
                // this button and lowers the count.
                if(addLanguageButton.getTag().equals("remove")){
                    targetLanguagesLayout.removeView((View) addLanguageButton.getParent());
                    targetLanguageCount--;
                    targetLanguageText = "";
                }else {
                    // Only a row that already has a language can add another one; this first
                    // button then turns into remove, and usingNewTarget moves the Next check to
                    // the newest row.
                    String language = ((EditText) ((View) addLanguageButton.getParent()).findViewById(R.id.targetLanguage)).getEditableText().toString();
                    if (!language.equals("")) {
                        Log.d("first language ", ((EditText) ((View) addLanguageButton.getParent()).findViewById(R.id.targetLanguage)).getEditableText().toString());
                        targetLanguageText = ((EditText) ((View) addLanguageButton.getParent()).findViewById(R.id.targetLanguage)).getEditableText().toString();
                        addLanguageButton.setImageDrawable(getResources().getDrawable(R.drawable.removebtn));
                        addLanguageButton.setTag("remove");
                        targetLanguageCount++;
                        usingNewTarget = true;
                        updateNextButtonState();
                        btnClick(templateView);
                    }else Toast.makeText(TranslationRequestActivity.this, getString(R.string.insert_language_first), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Runs last, after all views and listeners are in place.
        initCameraComponent();
    }

    /**
     * Works on the add button (id btnadd) found inside view. With tag "remove" it deletes that
     * button's row. Otherwise it requires the last row, child targetLanguageCount-1, to hold a
     * language, turns the button into remove, inserts a fresh row at index targetLanguageCount,
     * makes that row's field currentTargetLanguage and raises the count. It scrolls to the bottom
     * in either case.
     */
    public void btnClick(View view) {
        View newItemView;
        targetAddButton = (ImageView)view.findViewById(R.id.btnadd);

        if (targetAddButton.getTag().equals("remove")) {
            targetLanguagesLayout.removeView((View) targetAddButton.getParent());
            targetLanguageCount--;
        } else {

            Log.d("language ", ((EditText) ((View) targetAddButton.getParent()).findViewById(R.id.targetLanguage)).getEditableText().toString());
            // Checks the last row instead of the row that owns the button, so an empty trailing
            // row always blocks adding.
            String lastRowLanguage = ((EditText) targetLanguagesLayout.getChildAt(targetLanguageCount-1).findViewById(R.id.targetLanguage)).getText().toString();
            if (lastRowLanguage.equals("")){
                Toast.makeText(this, getString(R.string.insert_language_first), Toast.LENGTH_LONG).show();
            }else {
            targetAddButton.setTag("remove");
            targetAddButton.setImageDrawable(getResources().getDrawable(R.drawable.removebtn));
            newItemView = layoutInflater.inflate(R.layout.target_language_item, null);
            newAddButton = (ImageView) newItemView.findViewById(R.id.btnadd);
            targetLanguagesLayout.addView(newItemView,targetLanguageCount);
            currentTargetLanguage = (EditText) newItemView.findViewById(R.id.targetLanguage);

            targetLanguageCount++;
            if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English"))
                currentTargetLanguage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown, 0, 0, 0);

            // Here v is the button itself, so btnClick finds it by its own id and acts on this new
            // row.
            newItemView.findViewById(R.id.btnadd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnClick(v);
                    updateNextButtonState();
                }
            });

            currentTargetLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    EditText text = (EditText) v.findViewById(R.id.targetLanguage);
                    currentTargetLanguage = text;
                    showCurrentTargetLanguageDialog();
                }
            });
        }
            // Posted so the scroll runs after the layout pass has measured the changed rows.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }

        if (!skipButtonUpdate) {
            updateNextButtonState();
            skipButtonUpdate = false;
        }
    }

    /**
     * Filled by the instance initializer below when the activity object is built, from whatever
     * STApplication.activeLanguageNames holds then; an empty array makes the English dialogs load
     * the names from the database.
     */
    private CharSequence[] allLanguageNames = new CharSequence[STApplication.activeLanguageNames.size()];
    {
        for(int i=0; i < allLanguageNames.length; i++){
            allLanguageNames[i] = STApplication.activeLanguageNames.get(i);
        }
    }
    /**
     * Non-English devices choose from the twelve localized names; English devices choose from the
     * active names, loaded on first use. Either choice goes into the source field and rechecks
     * Next.
     */
    private void showSourceLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TranslationRequestActivity.this);

        // The 'On Click' functionality
        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
            localizedLanguageNames = new CharSequence[] {getString(R.string.english),getString(R.string.arabic),getString(R.string.german),getString(R.string.spanish),getString(R.string.persian),
                    getString(R.string.french),getString(R.string.italian),getString(R.string.korean),getString(R.string.russian),getString(R.string.turkish),
                    getString(R.string.urdu),getString(R.string.chinese),};

            builder.setItems(localizedLanguageNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sourceLanguageField.setText(localizedLanguageNames[which]);
                    updateNextButtonState();
                }
            });
        }else {
            // Each row of languagesTable appends its name and _id to the shared STApplication
            // lists and maps name to id. The array is then rebuilt so the dialog and later dialogs
            // see the loaded names.
            if (allLanguageNames.length == 0) {
                DatabaseHelper dbHelper = new DatabaseHelper(this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT * FROM languagesTable", null);
                while (cursor.moveToNext()) {
                    STApplication.activeLanguageNames.add(cursor.getString(cursor.getColumnIndex("name")));
                    STApplication.activeLanguageIds.add(cursor.getString(cursor.getColumnIndex("_id")));
                    STApplication.languageIdsByName.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("_id")));

                    Log.d("languageNameIs",cursor.getString(cursor.getColumnIndex("name")));

                }
                cursor.close();
                allLanguageNames = new CharSequence[STApplication.activeLanguageNames.size()];
                for(int i=0; i < allLanguageNames.length; i++){
                    allLanguageNames[i] = STApplication.activeLanguageNames.get(i);
                }
            }
            builder.setItems(allLanguageNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sourceLanguageField.setText(allLanguageNames[which]);
                    updateNextButtonState();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as showSourceLanguageDialog, except the choice goes into the first target field,
     * targetLanguageField.
     */
    private void showTargetLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TranslationRequestActivity.this);

        // The 'On Click' functionality

        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
            localizedLanguageNames = new CharSequence[] {getString(R.string.english),getString(R.string.arabic),getString(R.string.german),getString(R.string.spanish),getString(R.string.persian),
                    getString(R.string.french),getString(R.string.italian),getString(R.string.korean),getString(R.string.russian),getString(R.string.turkish),
                    getString(R.string.urdu),getString(R.string.chinese),};

            builder.setItems(localizedLanguageNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    targetLanguageField.setText(localizedLanguageNames[which]);
                    updateNextButtonState();
                }
            });
        }else {
            if (allLanguageNames.length == 0) {
                DatabaseHelper dbHelper = new DatabaseHelper(this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT * FROM languagesTable", null);
                while (cursor.moveToNext()) {
                    STApplication.activeLanguageNames.add(cursor.getString(cursor.getColumnIndex("name")));
                    STApplication.activeLanguageIds.add(cursor.getString(cursor.getColumnIndex("_id")));
                    STApplication.languageIdsByName.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("_id")));

                    Log.d("languageNameIs",cursor.getString(cursor.getColumnIndex("name")));

                }
                cursor.close();
                allLanguageNames = new CharSequence[STApplication.activeLanguageNames.size()];
                for(int i=0; i < allLanguageNames.length; i++){
                    allLanguageNames[i] = STApplication.activeLanguageNames.get(i);
                }
            }
            builder.setItems(allLanguageNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    targetLanguageField.setText(allLanguageNames[which]);
                    updateNextButtonState();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as the other language dialogs, but the choice goes to whichever row field
     * currentTargetLanguage last pointed at.
     */
    private void showCurrentTargetLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TranslationRequestActivity.this);

        // The 'On Click' functionality

        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
            localizedLanguageNames = new CharSequence[] {getString(R.string.english),getString(R.string.arabic),getString(R.string.german),getString(R.string.spanish),getString(R.string.persian),
                    getString(R.string.french),getString(R.string.italian),getString(R.string.korean),getString(R.string.russian),getString(R.string.turkish),
                    getString(R.string.urdu),getString(R.string.chinese),};

            builder.setItems(localizedLanguageNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    currentTargetLanguage.setText(localizedLanguageNames[which]);
                    updateNextButtonState();
                }
            });
        }else {
            if (allLanguageNames.length == 0) {
                DatabaseHelper dbHelper = new DatabaseHelper(this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT * FROM languagesTable", null);
                while (cursor.moveToNext()) {
                    STApplication.activeLanguageNames.add(cursor.getString(cursor.getColumnIndex("name")));
                    STApplication.activeLanguageIds.add(cursor.getString(cursor.getColumnIndex("_id")));
                    STApplication.languageIdsByName.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("_id")));

                    Log.d("languageNameIs",cursor.getString(cursor.getColumnIndex("name")));

                }
                cursor.close();
                allLanguageNames = new CharSequence[STApplication.activeLanguageNames.size()];
                for(int i=0; i < allLanguageNames.length; i++){
                    allLanguageNames[i] = STApplication.activeLanguageNames.get(i);
                }
            }
            builder.setItems(allLanguageNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    currentTargetLanguage.setText(allLanguageNames[which]);
                    updateNextButtonState();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The chosen text is stored as shown; submitRequest later compares it with option 0 to set
     * isLegal.
     */
    private void showLegalStampDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TranslationRequestActivity.this);

        // The 'On Click' functionality
        builder.setItems(legalStampOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                legalStampField.setText(legalStampOptions[which]);
                updateNextButtonState();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_translation_request, menu);
        // nextMenuItem is assigned only here. Next starts disabled and is enabled at once if the
        // fields already qualify, for example when a rejected request was prefilled.
        nextMenuItem = menu.getItem(nextMenuItemIndex);
        nextMenuItem.setEnabled(false);
        updateNextButtonState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            //  The home/up arrow action item has been clicked.
            case android.R.id.home:
                finish();
                return true;
            //  The next menu item has been clicked
            case R.id.next:
                // There is no return here, so after the dialog opens the call continues to the
                // superclass.
                showImportOptions();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the ActionBar
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        // Shows the up arrow, whose android.R.id.home click finishes the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.request_Translation));
    }

    /**
     * The chosen index decides the image source: 0 starts the camera and 1 starts the gallery;
     * each creates its own session folder.
     */
    private void showImportOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TranslationRequestActivity.this);

        // The 'On Click' functionality
        builder.setItems(importOptions, new DialogInterface.OnClickListener() {
            @SuppressWarnings("ResultOfMethodCallIgnored")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 'which' argument contains the index position
                // of the selected item
                switch (which) {
                    // Camera
                    case 0:
                        startCamera();
                        break;
                    // Gallery
                    case 1:
                        startGallery();
                        break;
                }

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Updates the state of the Next button based on whether the input fields are valid.
     */
    private void updateNextButtonState() {
        // Check whether all the required input fields contain values
        EditText text = (EditText) targetLanguagesLayout.getChildAt(targetLanguageCount-1).findViewById(R.id.targetLanguage);
        if(usingNewTarget) {
            Log.d("first", text.getText().toString() + ".");
            if (!sourceLanguageField.getText().toString().equals("") && !text.getText().toString().equals("")) {
                nextMenuItem.setEnabled(true);
            } else {
                nextMenuItem.setEnabled(false);
            }
        }else {
            Log.d("first",sourceLanguageField.getText().toString()+".");
            if (!sourceLanguageField.getText().toString().equals("") && !targetLanguageField.getText().toString().equals("")) {
                nextMenuItem.setEnabled(true);
            } else {
                nextMenuItem.setEnabled(false);
            }
        }
    }

    private void startCamera() {

        Log.d("Camera", "startCamera()");
        // The current time in milliseconds makes the folder name, so each session gets a new
        // folder. mkdirs returns false when the folder could not be made or already exists, and
        // then only the toast is shown.
        imageFolderPath = AppConfig.getStorageDirectory() + System.currentTimeMillis();

        imageSequence = 1;
        File imageFolder = new File(imageFolderPath);
        boolean isCreated = imageFolder.mkdirs();
        // The "original" subfolder is made next to the images; the camera and enhancer receive the
        // parent folder through their extras.
        new File(imageFolderPath + "/original").mkdirs();

        Log.d("Camera", "isCreated : " + isCreated);

        if (isCreated) {
            // Launch the camera activity
            Intent camera_intent = new Intent(TranslationRequestActivity.this, CameraActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("FolderName", imageFolderPath);
            bundle.putString("ImageName", "");
            bundle.putInt("Sequence", imageSequence);
            camera_intent.putExtras(bundle);
            // Request code 0 brings the result to the camera case of onActivityResult.
            startActivityForResult(camera_intent, 0);
        } else
            Toast.makeText(TranslationRequestActivity.this, getString(R.string.directory_failed), Toast.LENGTH_LONG).show();
    }

    private void startGallery() {
        Log.d("Gallery", "startGallery()");
        imageFolderPath = AppConfig.getStorageDirectory() + System.currentTimeMillis();

        imageSequence = 1;
        File imageFolder = new File(imageFolderPath);
        boolean isCreated = imageFolder.mkdirs();
        new File(imageFolderPath + "/original").mkdirs();

        Log.d("Camera", "isCreated : " + isCreated);

        if (isCreated) {

            // Launch the gallery activity
            Intent intent = new Intent(TranslationRequestActivity.this, AlbumSelectActivity.class);
            intent.putExtra("limit", 100);
            // Limits the album picker to 100 images; request code 2000 routes the result to
            // handleGalleryResult.
            startActivityForResult(intent, 2000);

        } else
            Toast.makeText(TranslationRequestActivity.this, getString(R.string.directory_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the result of the camera and gallery activities.
     * @param requestCode the code of the request
     * @param resultCode the status code indicating the result of the intent
     * @param data the Intent's data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Request codes: 0 for the camera, 2000 for the gallery, and 1 for PageEnhancerActivity,
        // which both image paths start.
        switch (requestCode) {
            // Camera activity
            case 0:
                if (resultCode == RESULT_OK) {
                    final File folder = new File(this.imageFolderPath);
                    // listFiles also returns the "original" subfolder; directories become empty
                    // strings in imgPath, so the array keeps one entry per folder entry.
                    final File[] files = folder.listFiles();

                    sortFilesByDate(files);

                    final String[] imgPath = new String[files.length];

                    for (int i = 0; i < imgPath.length; i++) {
                        if (files[i].isFile())
                            imgPath[i] = files[i].getAbsolutePath();
                        else
                            imgPath[i] = "";
                    }
                    boolean isBatchMode = false;
                    if (data != null && data.getExtras() != null)
                        isBatchMode = data.getExtras().getBoolean("IS_BATCH_MODE", false);

                    // Marks the session as a camera one, so enhancer result 6 reopens the camera
                    // in a new folder.
                    isCameraCapture = true;

                    Intent page_enhancer_intent = new Intent(TranslationRequestActivity.this, PageEnhancerActivity.class);
                    page_enhancer_intent.putExtra("IMAGES", imgPath);
                    page_enhancer_intent.putExtra("FOLDER_NAME", imageFolderPath);
                    startActivityForResult(page_enhancer_intent, 1);

                } else if (resultCode == RESULT_CANCELED) {
                    // File.delete removes a directory only when it is empty, so "original" is
                    // removed first to give the parent a chance to be deleted too.
                    File orginalFolder = new File(imageFolderPath + "/original");
                    if (orginalFolder.exists())
                        orginalFolder.delete();

                    File enhancedFolder = new File(imageFolderPath);
                    if (enhancedFolder.exists())
                        enhancedFolder.delete();
                }
                break;
            // Gallery activity
            case 2000:
                handleGalleryResult(resultCode, data);
                break;
            // Page Enhancer activity
            case 1:
                // Submit the translation request to the backend

                if (resultCode == RESULT_OK) {
                    // Nothing is sent unless the shared upload queue holds at least one image
                    // path.
                    if(STApplication.uploadQueue.size() > 0){
                        // Ids gathered for an earlier attempt that failed are not sent again.
                        targetLanguageCodes.clear();
                        try {
                            // Walks the target rows by layout index and maps each displayed name
                            // to its language id through languageIdsByName. Non-English names are
                            // first mapped by position from localizedLanguageNameList to
                            // STApplication.languageNames. Any failure, such as a name missing
                            // from the list (indexOf returns -1), is caught and ends the loop,
                            // leaving only the ids gathered so far.
                            for (int j = 1; j <= targetLanguageCount; j++) {
                                EditText text = (EditText)targetLanguagesLayout.getChildAt(j).findViewById(R.id.targetLanguage);
                                if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
                                    int referenceIndex = localizedLanguageNameList.indexOf(text.getText().toString());
                                    String correctReference = STApplication.languageNames.get(referenceIndex);
                                    targetLanguageCodes.add(STApplication.languageIdsByName.get(correctReference));
                                }else {
                                    targetLanguageCodes.add(STApplication.languageIdsByName.get(text.getText().toString()));
                                }

                                Log.d("language ", "" + STApplication.languageIdsByName.get(text.getText().toString()));

                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.d("result", "result");
                        // Logs the directory part of the first queued path, up to and including
                        // the last "/".
                        int lastIndex = STApplication.uploadQueue.get(0).lastIndexOf("/");
                        Log.d("folder", STApplication.uploadQueue.get(0).substring(0, lastIndex + 1));
                        for (int i = 0; i < STApplication.uploadQueue.size(); i++) {
                            Log.d("image path", STApplication.uploadQueue.get(i));
                        }

                        // The dialog goes up on the main thread before the background task starts.
                        progressDialog.show();
                        submitRequest();
                    }
                }else if (resultCode == 6){
                    if (isCameraCapture) {
                        startCamera();
                    }
                }
                break;
        }
    }

    /**
     * Sort and order the files by modification date order
     * @param files the files to be sorted
     */
    private void sortFilesByDate(File[] files) {

        Arrays.sort(files, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {

                return compareByModified((File) o1, (File) o2);
            }

            public int compareByModified(File n1, File n2) {
                // Ascending by modification time, so the oldest file comes first; Arrays.sort on
                // objects is stable, so files with equal times keep their listFiles order.
                return (int) (n1.lastModified() - n2.lastModified());
            }
        });
    }

    /**
     * Runs the POST on an AsyncTask. doInBackground builds the body from the form fields and
     * targetLanguageCodes and stores the outcome in requestSucceeded and resultId. onPostExecute
     * then hands the uploads to the application or shows a network error.
     */
    private void submitRequest() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... urls) {
                try {
                    String translationRequestsUrl = AppConfig.baseUrl + AppConfig.translationRequestsPath;

                    URL url = new URL(translationRequestsUrl);

                    SimpleDateFormat df = new SimpleDateFormat("yyyy MMM dd");
                    Date deliveryDate = null;
                    try {
                        // The default-locale pattern matches how the date field is written in
                        // onCreate and by formatDateInArabic, so the localized month abbreviation
                        // parses.
                        deliveryDate = df.parse(deliveryDateField.getText().toString());
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Sent as year-month-day numbers, joined below with the 24-hour time.
                    String formatteDelDate = new SimpleDateFormat("yyyy-MM-dd").format(deliveryDate);

                    SimpleDateFormat df2 = new SimpleDateFormat("hh:mm aa");
                    Date deliveryTime = null;
                    try {
                        // Parses the 12-hour field text; "09:05 PM" becomes 21:05 in the "HH:mm"
                        // output below, and "12:30 PM" becomes 12:30.
                        deliveryTime = df2.parse(deliveryTimeField.getText().toString());
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    String formatteDelTime = new SimpleDateFormat("HH:mm").format(deliveryTime);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // The X-WSSE header is computed from the e-mail and password stored in
                    // AppPreferences.
                    connection.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(new AppPreferences(getApplicationContext()).getUserEmail(), new AppPreferences(getApplicationContext()).getPassword()));
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestMethod("POST");

                    int bytes = 0;

                    JSONArray destLanguages = new JSONArray();

                    // Keeps the order of the target rows; a null id from a failed lookup is added
                    // as null.
                    for (int j = 0; j < targetLanguageCodes.size(); j++) {
                        destLanguages.put(targetLanguageCodes.get(j));
                    }

                    JSONObject requestBody = new JSONObject();
                    if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
                        // normalizeDate parses each part in the default locale and writes it again
                        // with Locale.ENGLISH symbols, so the server gets the same date and time
                        // as from the English branch.
                        requestBody.put("deliveryDate", normalizeDate("yyyy-MM-dd", formatteDelDate) + " " + normalizeDate("HH:mm", formatteDelTime));
                        requestBody.put("destLanguagesCollection", destLanguages);
                        requestBody.put("documentType", "Others");
                        // As in the English branch, only the "required" option sends isLegal true;
                        // anything else, including an empty field, sends false.
                        if (legalStampField.getText().toString().equals(getString(R.string.legal_Stamp_Required))) {
                            requestBody.put("isLegal", true);
                        } else {
                            requestBody.put("isLegal", false);
                        }
                        // Links this submission to the rejected request it was prefilled from,
                        // sending that id as a string.
                        if (hasInitialRequest) requestBody.put("initialTranslationRequest", "" + translationRequest.getId());

                        // The localized source name is mapped by position to its English name, and
                        // then to an id through languageIdsByName.
                        int referenceIndex = localizedLanguageNameList.indexOf(sourceLanguageField.getText().toString());
                        String correctReference = STApplication.languageNames.get(referenceIndex);
                        requestBody.put("sourceLanguage", STApplication.languageIdsByName.get(correctReference));
                    }else{
                        requestBody.put("deliveryDate", formatteDelDate + " " + formatteDelTime);
                        requestBody.put("destLanguagesCollection", destLanguages);
                        requestBody.put("documentType", "Others");
                        Log.d("legalStamp ",legalStampField.getText().toString());
                        // On English devices the field is compared with this literal text rather
                        // than with the string resource.
                        if (legalStampField.getText().toString().equals("Legal Stamp Required")) {
                            requestBody.put("isLegal", true);
                        } else {
                            requestBody.put("isLegal", false);
                        }
                        if (hasInitialRequest) requestBody.put("initialTranslationRequest", "" + translationRequest.getId());
                        requestBody.put("sourceLanguage", STApplication.languageIdsByName.get(sourceLanguageField.getText().toString()));
                    }
                    // For example "+0400" or "-0330"; see getTimezoneOffset.
                    requestBody.put("timezoneOffset", getTimezoneOffset());

                    Log.w("credJson", requestBody.toString());

                    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                    out.write(requestBody.toString());
                    out.flush();

                    StringBuilder sb = new StringBuilder();

                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(connection.getInputStream(), "utf-8"));
                        String line = null;

                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                            // Counts each line's bytes plus 2 for the line break; the total is
                            // only logged.
                            bytes = bytes + line.getBytes("ISO-8859-2").length + 2;
                            Log.d("bytes", "" + bytes);
                        }
                        br.close();

                        System.out.println("result" + sb.toString());
                        JSONObject jsonObject = new JSONObject(sb.toString());

                        // "state" reports success and, only when it is true, "result" holds the id
                        // of the new request. Any exception above is printed and leaves
                        // requestSucceeded unchanged.
                        requestSucceeded = jsonObject.getBoolean("state");
                        if (requestSucceeded) {
                            resultId = jsonObject.getInt("result");
                        }
                        Log.w("jsonstate", jsonObject.getBoolean("state") + " " + resultId);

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
                progressDialog.dismiss();
                if (requestSucceeded) {

                    STApplication application = (STApplication) getApplication();

                    // The last argument is "1" when exactly one image is queued and "0" otherwise;
                    // resultId ties the uploads to the request just created.
                    if (STApplication.uploadQueue.size() == 1) {
                        application.uploadPhoto(getApplicationContext(), resultId, "" + projectId, "1");
                    } else {
                        application.uploadPhoto(getApplicationContext(), resultId, "" + projectId, "0");
                    }

                    // The screen closes only after a successful submission; on failure it stays
                    // open so the user can retry.
                    finish();
                } else {
                    Toast.makeText(TranslationRequestActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }


    /***
     * handle the return from gallery activity
     * @param resultCode the result code returned by the gallery acivity
     * @param data the Intent's data
     */
    public void handleGalleryResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            imageSequence = 1;
            // Each Image from the album picker carries a path to a file on the device.
            ArrayList<Image> images = data.getParcelableArrayListExtra("images");

            ArrayList<String> supportedImages = new ArrayList<String>();
            for(int i=0;i<images.size();i++) {
                Log.d("image path : ", "" + images.get(i).path);
                // The extension is the text after the last dot; a path with no dot yields the
                // whole path, which fails the check below.
                String[] split = images.get(i).path.split("\\.");
                String extension = split[split.length - 1];
                // Only JPEG, PNG and JPG files, in any letter case, are added to
                // supportedImages.
                if (extension.equalsIgnoreCase("JPEG") || extension.equalsIgnoreCase("PNG") || extension.equalsIgnoreCase("JPG")) {
                    supportedImages.add(images.get(i).path);
                }
            }
            // Warns when any selected file was dropped, but still goes on with the supported ones.
            if (images.size() > supportedImages.size()){
                Toast.makeText(TranslationRequestActivity.this, getString(R.string.files_not_supported), Toast.LENGTH_LONG).show();
            }

            long imageTotalSize = 0;
            ArrayList<String> imagePathsWorkingOn = new ArrayList<>();

            for (int i = 0; i < supportedImages.size(); i++) {
                imagePathsWorkingOn.add(Uri.parse(supportedImages.get(i)).toString());
                // File sizes are summed for the log only.
                imageTotalSize = imageTotalSize + new File(supportedImages.get(i)).length();
                Log.d("uri path : ", "" + imagePathsWorkingOn.get(i));
            }
            Log.d("totalSize ", "" + imageTotalSize);

            // Copies each supported image into the session folder as Image_<n>.jpg, keeping its
            // bytes as they are even for PNG. Three images give Image_1.jpg to Image_3.jpg and
            // leave imageSequence at 4. An existing target file is not overwritten, but its number
            // is still used up.
            for (int j = 0; j < imagePathsWorkingOn.size(); j++) {
                File file = new File(this.imageFolderPath + "/Image_" + imageSequence + ".jpg");
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                        copyFile(new File(supportedImages.get(j)), file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                imageSequence++;
            }
            // With no supported image the enhancer is not started and the folder is left as
            // created.
            if (supportedImages.size() > 0) {
                final File folder = new File(this.imageFolderPath);
                final File[] files = folder.listFiles();

                sortFilesByDate(files);

                final String[] imagePath = new String[files.length];
                for (int j = 0; j < imagePath.length; j++) {
                    if (files[j].isFile())
                        imagePath[j] = files[j].getAbsolutePath();
                    else
                        imagePath[j] = "";
                }
                boolean isBatchMode = false;
                if (data != null && data.getExtras() != null)
                    isBatchMode = data.getExtras().getBoolean("IS_BATCH_MODE", false);

                // A gallery session: enhancer result 6 then does not start the camera.
                isCameraCapture = false;

                Intent page_enhancer_intent = new Intent(TranslationRequestActivity.this, PageEnhancerActivity.class);
                page_enhancer_intent.putExtra("IMAGES", imagePath);
                page_enhancer_intent.putExtra("FOLDER_NAME", imageFolderPath);
                startActivityForResult(page_enhancer_intent, 1);

            }

        } else if (resultCode == RESULT_CANCELED) {

            // As in the camera case, "original" is deleted first because delete only removes empty
            // directories. A RESULT_OK with null data matches neither branch and does nothing.
            File orginalFolder = new File(imageFolderPath + "/original");
            if (orginalFolder.exists())
                orginalFolder.delete();

            File enhancedFolder = new File(imageFolderPath);
            if (enhancedFolder.exists())
                enhancedFolder.delete();

        }
    }

    /**
     * Streams the file in 1 KiB chunks; read returns -1 at end of file, which ends the loop.
     */
    private void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Parses text in the device locale and writes the same pattern again with English month names
     * and digits. For example, a month abbreviation in the device language becomes its English
     * abbreviation. A parse failure is only printed and leaves numberDate null, which format then
     * rejects by throwing.
     */
    public String normalizeDate(String format, String date) {
        SimpleDateFormat dateFor = new SimpleDateFormat(format);
        Date numberDate = null;
        try {
            numberDate = dateFor.parse(date);
        }catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDateFormat df = new SimpleDateFormat(format,Locale.ENGLISH);
        String englishText = df.format(numberDate);
        System.out.println(".....arabicFormat..." + englishText);
        return englishText;
    }

    /**
     * The reverse of normalizeDate: reads text with English names and renders the same pattern in
     * the default locale (Arabic when the app shows Arabic) for display, the locale that onCreate
     * writes the field in and submitRequest parses it back with.
     */
    public String formatDateInArabic(String format, String date) {
        SimpleDateFormat df = new SimpleDateFormat(format,Locale.ENGLISH);
        Date numberDate = null;
        try {
            // If the text does not match the pattern in English, numberDate stays null and the
            // format call below throws.
            numberDate = df.parse(date);
        }catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateFor = new SimpleDateFormat(format);
        String arabicFormat = dateFor.format(numberDate);
        System.out.println(".....arabicFormat..." + arabicFormat);
        return arabicFormat;
    }

    public String getTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz,Locale.ENGLISH);
        // getOffset at the current instant includes daylight saving when it is in force.
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        // For +5:30 the offset is 19800000 ms, giving hours 5 and minutes 330 % 60 = 30, so
        // "0530". For -3:30 the division gives -3 and -30, and abs turns them into "0330".
        String offset = String.format("%02d%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        // String.format uses the default locale and may produce native digits, so they are mapped
        // to ASCII before the sign is added.
        offset = (offsetInMillis >= 0 ? "+" : "-") + toWesternDigits(offset);

        return offset;
    }

    /**
     * Replaces Arabic-Indic and extended Arabic-Indic digits with ASCII digits.
     */
    private static String toWesternDigits(String s)
    {
        char[] result = new char[s.length()];
        for(int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            // Each range of ten code points is shifted down to '0' through '9': 1635 - 1584 = 51,
            // and 1779 - 1728 = 51, both '3'. All other characters pass through unchanged.
            if(ch >= 1632 && ch <= 1641) ch -= 1584;
            else if(ch >= 1776 && ch <= 1785) ch -= 1728;
            result[i] = ch;
        }
        return new String(result);
    }
}
