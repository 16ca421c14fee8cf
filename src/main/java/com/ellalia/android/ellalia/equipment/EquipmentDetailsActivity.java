/*
 * Shows equipment requests one at a time from the shared list STApplication.equipmentItems, driven
 * by the one-based currentIndex. When opened with source "splash" the list is used as it stands.
 * Otherwise an AsyncTask makes an authenticated GET and parses each entry of the JSON "result"
 * array into an EquipmentRequest before displaying. showEquipmentDetails formats the dates and
 * counts of item currentIndex - 1 into the views and builds one row per language pair. The accept
 * button walks forward through the list; after the last item it clears the list and closes, and
 * for non-English locales several views are moved to the parent's left edge.
 */
package com.ellalia.android.ellalia.equipment;

import ae.ellalia.android.R;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.STApplication;
import com.ellalia.android.ellalia.home.HomeScreen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquipmentDetailsActivity extends AppCompatActivity {

    /**
     * Created in onPreExecute, closed in onPostExecute, and also closed in onDestroy if the screen
     * goes away during a load.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept as a field so onDestroy can cancel a load that is still running.
     */
    private AsyncTask<Void, Void, Void> asyncTask;
    /**
     * Filled on the background thread and read in onPostExecute; a non-200 reply leaves it empty,
     * and a failure before it is created leaves it null, so parsing then throws and is caught
     * there.
     */
    private StringBuilder responseBuilder;
    /**
     * One-based position in the shared list; starting at 1 means the first item shown is element
     * 0.
     */
    private int currentIndex = 1;
    private Button acceptButton;


    private LayoutInflater layoutInflater;
    private LinearLayout languagesLayout, languageItemLayout;
    private TextView languageItemText;
    private TextView offerRequestNumber;
    private TextView requestStatus;
    private TextView eventDateFrom;
    private TextView eventDateTo;
    private TextView eventTimeFrom;
    private TextView eventTimeTo;
    private TextView headsetCount;
    private TextView speakerCount;
    private TextView microphoneCount;
    private TextView address;
    private TextView amountOffer;
    private TextView creationDate;
    private ScrollView scrollView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipment_details);

        acceptButton = (Button) findViewById(R.id.acceptButton);
        offerRequestNumber = (TextView) findViewById(R.id.offerRequestNumber);
        requestStatus = (TextView) findViewById(R.id.requestStatus);
        eventDateFrom = (TextView) findViewById(R.id.eventDateFrom);
        eventDateTo = (TextView) findViewById(R.id.eventDateTo);
        eventTimeFrom = (TextView) findViewById(R.id.eventTimeFrom);
        eventTimeTo = (TextView) findViewById(R.id.eventTimeTo);
        headsetCount = (TextView) findViewById(R.id.numberofheadsets);
        speakerCount = (TextView) findViewById(R.id.numberofspeakers);
        microphoneCount = (TextView) findViewById(R.id.numberofmicrophones);
        address = (TextView) findViewById(R.id.address);
        amountOffer = (TextView) findViewById(R.id.amount_offer);
        creationDate = (TextView) findViewById(R.id.creationDate);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        //For Language wise view change direction
            if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
            RelativeLayout.LayoutParams amountOfferParams = (RelativeLayout.LayoutParams) amountOffer.getLayoutParams();
            amountOfferParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            amountOfferParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            amountOffer.setLayoutParams(amountOfferParams);

            RelativeLayout.LayoutParams requestStatusParams = (RelativeLayout.LayoutParams) requestStatus.getLayoutParams();
            requestStatusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            requestStatusParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            requestStatus.setLayoutParams(requestStatusParams);

            RelativeLayout.LayoutParams creationDateParams = (RelativeLayout.LayoutParams) creationDate.getLayoutParams();
            creationDateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            creationDateParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            creationDate.setLayoutParams(creationDateParams);

            RelativeLayout.LayoutParams eventDateFromParams = (RelativeLayout.LayoutParams) eventDateFrom.getLayoutParams();
            eventDateFromParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            eventDateFromParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            eventDateFrom.setLayoutParams(eventDateFromParams);

            RelativeLayout.LayoutParams eventDateToParams = (RelativeLayout.LayoutParams) eventDateTo.getLayoutParams();
            eventDateToParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            eventDateToParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            eventDateTo.setLayoutParams(eventDateToParams);

            RelativeLayout.LayoutParams eventTimeFromParams = (RelativeLayout.LayoutParams) eventTimeFrom.getLayoutParams();
            eventTimeFromParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            eventTimeFromParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            eventTimeFrom.setLayoutParams(eventTimeFromParams);

            RelativeLayout.LayoutParams eventTimeToParams = (RelativeLayout.LayoutParams) eventTimeTo.getLayoutParams();
            eventTimeToParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            eventTimeToParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            eventTimeTo.setLayoutParams(eventTimeToParams);

            RelativeLayout.LayoutParams headsetCountParams = (RelativeLayout.LayoutParams) headsetCount.getLayoutParams();
            headsetCountParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            headsetCountParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            headsetCount.setLayoutParams(headsetCountParams);

            RelativeLayout.LayoutParams microphoneCountParams = (RelativeLayout.LayoutParams) microphoneCount.getLayoutParams();
            microphoneCountParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            microphoneCountParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            microphoneCount.setLayoutParams(microphoneCountParams);

            RelativeLayout.LayoutParams speakerCountParams = (RelativeLayout.LayoutParams) speakerCount.getLayoutParams();
            speakerCountParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            speakerCountParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            speakerCount.setLayoutParams(speakerCountParams);
        }


        languagesLayout = (LinearLayout) findViewById(R.id.languagesLayout);
        layoutInflater = getLayoutInflater();
        // The launching Intent must carry a "source" string extra, read here and again on the last
        // accept. On the splash path the shared list must already hold an item, because
        // showEquipmentDetails reads element currentIndex - 1 straight away.
        if (getIntent().getExtras().getString("source").equalsIgnoreCase("splash")) {
            showEquipmentDetails();

        } else {
            loadEquipment(AppConfig.baseUrl, AppConfig.equipmentRequestsPath, "14");
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While items remain, the index advances and the next item is shown from the top.
                // Accepting the last item clears the shared list so it is not shown again.
                if (currentIndex < STApplication.equipmentItems.size()) {
                    currentIndex++;
                    showEquipmentDetails();
                    // Each new item is shown scrolled back to the top rather than at the previous
                    // item's scroll position.
                    scrollView.scrollTo(0, scrollView.getTop());
                } else {
                    STApplication.equipmentItems.clear();
                    finish();

                    // finish() does not stop this method, so HomeScreen is still started; from any
                    // other source, finishing simply ends this screen.
                    if (getIntent().getExtras().getString("source").equalsIgnoreCase("splash"))
                        startActivity(new Intent(EquipmentDetailsActivity.this, HomeScreen.class));
                }
            }
        });
    }

    private void loadEquipment(String baseUrl, String equipmentRequestsPath, String id) {

        // Plain concatenation with no separator between baseUrl and id, so baseUrl must end with
        // its own separator for the id to form a path segment.
        final String url = baseUrl + id + "/" + equipmentRequestsPath;
        Log.d("url ", url);
        // onPreExecute shows the dialog on the UI thread, doInBackground only fetches text, and
        // onPostExecute parses it and updates views back on the UI thread.
        asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    URL requestUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                    conn.setRequestProperty("Content-Type", "application/json");
                    // Authenticates with an X-WSSE header that AppConfig builds from the email and
                    // password stored in AppPreferences.
                    conn.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(new AppPreferences(getApplicationContext()).getUserEmail(), new AppPreferences(getApplicationContext()).getPassword()));
                    conn.setRequestMethod("GET");
                    // Created before the status check, so a non-200 reply leaves an empty builder
                    // and parsing fails in onPostExecute.
                    responseBuilder = new StringBuilder();


                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                        String strCurrentLine;
                        while ((strCurrentLine = br.readLine()) != null) {
                            // The body is rebuilt line by line with "\n" appended; JSON treats
                            // those newlines as whitespace, so parsing is unaffected.
                            responseBuilder.append(strCurrentLine + "\n");
                        }
                        br.close();
                        System.out.println(responseBuilder.toString());
                    } else {
                        System.out.println(conn.getResponseMessage());
                    }
                } catch (Exception e) {
                    // Errors are only printed; onPostExecute still runs and copes with the empty
                    // or null buffer.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(EquipmentDetailsActivity.this);
                // Not cancelable, so the user waits for the load to finish; only onPostExecute or
                // onDestroy close it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();

                try {
                    // A missing key in any entry throws and ends the loop, but entries already
                    // added stay in the list; for example, if the second entry lacks "address",
                    // only the first is kept.
                    JSONObject jObj = new JSONObject(responseBuilder.toString());
                    JSONArray result = jObj.getJSONArray("result");
                    EquipmentRequest equipmentRequest;
                    {

                        Log.d("array ", result + "");
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject object = result.getJSONObject(i);
                            JSONObject statusObject = object.getJSONObject("status");
                            JSONObject countryObject = object.getJSONObject("country");
                            Log.d("equipment status", statusObject.getString("name"));
                            Log.d("equipment id", object.getInt("equipment_request_id") + "");
                            Log.d("equipment creation date", object.getString("created_at"));
                            equipmentRequest = new EquipmentRequest();
                            equipmentRequest.setRequestId(object.getInt("equipment_request_id"));
                            equipmentRequest.setStatus(statusObject.getString("name"));
                            // offered_amount is optional, and when it is absent the request's
                            // offer amount is left unset; every other key read here is required.
                            if (object.has("offered_amount"))
                                equipmentRequest.setOfferAmount(object.getInt("offered_amount"));
                            equipmentRequest.setCreatedAt(object.getString("created_at"));
                            equipmentRequest.setCountry(countryObject.getString("country_name"));
                            equipmentRequest.setEventDateFrom(object.getString("event_date_from"));
                            equipmentRequest.setEventDateTo(object.getString("event_date_to"));
                            equipmentRequest.setEventTimeFrom(object.getString("event_time_from"));
                            equipmentRequest.setEventTimeTo(object.getString("event_time_to"));
                            equipmentRequest.setAddress(object.getString("address"));
                            equipmentRequest.setNumHeadsets(object.getInt("num_headsets"));
                            JSONArray languagesArray = object.getJSONArray("language_sets");
                            String codes = "";
                            // Each set becomes "source <-> dest;", so two sets give "English <->
                            // Arabic;French <-> German;", which showEquipmentDetails splits back
                            // into rows.
                            for (int j = 0; j < languagesArray.length(); j++) {
                                JSONObject sourceObject = languagesArray.getJSONObject(j).getJSONObject("source_language");
                                JSONObject destObject = languagesArray.getJSONObject(j).getJSONObject("dest_language");
                                codes += sourceObject.getString("name") + " <-> " + destObject.getString("name") + ";";
                            }
                            equipmentRequest.setLanguageSets(codes);
                            Log.d("languages", codes);
                            // Speaker and microphone counts are read only when the entry has a
                            // sound system; otherwise they stay unset on the request.
                            if (object.getBoolean("has_sound_system")) {
                                equipmentRequest.setNumSpeakers(object.getInt("num_speakers"));
                                equipmentRequest.setNumMicrophones(object.getInt("num_microphones"));

                            }
                            // contains() compares with EquipmentRequest.equals, so a request
                            // already listed (same id) is skipped.
                            if (!STApplication.equipmentItems.contains(equipmentRequest))
                                STApplication.equipmentItems.add(equipmentRequest);
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The list is shared, so it can also hold items from earlier loads; when it is
                // empty after a failed or empty reply, the screen closes instead of showing
                // nothing.
                if (STApplication.equipmentItems.size() > 0)
                    showEquipmentDetails();
                else
                    finish();

            }
        };

        asyncTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running belongs to this instance only: it is cancelled, so it neither
        // touches the destroyed screen nor adds to the shared list, and its dialog is closed.
        if (asyncTask != null)
            asyncTask.cancel(true);
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Fills every view from element currentIndex - 1. Dates and times are formatted first inside
     * one try; the plain fields and language rows come after it, so they still update if a date
     * fails to parse.
     */
    private void showEquipmentDetails() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
        SimpleDateFormat sdfResult = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
        String time = "";
        try {
            Date mDate = sdf.parse(STApplication.equipmentItems.get(currentIndex - 1).createdAt);
            long timeInMilliseconds = mDate.getTime();
            String date = sdfResult.format(timeInMilliseconds);
            Log.d("time ", date);

            // In this pattern the "+" is matched literally and the four digits after it are read
            // as milliseconds, not as a zone offset. "+0000" therefore adds 0 ms and the
            // wall-clock text is taken in the device's zone, while a "-" offset fails to match and
            // throws.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
            Date createdAtDate = inputFormat.parse(STApplication.equipmentItems.get(currentIndex - 1).createdAt);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            // Formatting and reparsing through the deprecated Date(String) constructor uses the
            // default zone both ways, so the instant is kept and only the milliseconds are
            // dropped.
            Date wallClockDate = new Date(formatter.format(createdAtDate));
            // Shift the creation time into the device's time zone
            Date localDate = new Date(wallClockDate.getTime() + TimeZone.getDefault().getOffset(wallClockDate.getTime()));
            // Because the text was read as local wall-clock time, adding the offset treats it as
            // UTC: in a UTC+4 zone a stored 10:00 is shown as 02:00 PM.
            time = sdfResult.format(localDate.getTime());


            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
            Date date2 = formatter2.parse(STApplication.equipmentItems.get(currentIndex - 1).getEventDateFrom());
            String finalDate = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date2);
            System.out.println(".....Date..." + finalDate);

            SimpleDateFormat eventDateFromFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
            Date eventDateFromDate = eventDateFromFormatter.parse(STApplication.equipmentItems.get(currentIndex - 1).getEventDateFrom());
            String eventDateFromText = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(eventDateFromDate);
            System.out.println(".....Date..." + eventDateFromText);
            eventDateFrom.setText(eventDateFromText);

            SimpleDateFormat eventDateToFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
            Date eventDateToDate = eventDateToFormatter.parse(STApplication.equipmentItems.get(currentIndex - 1).getEventDateTo());
            String eventDateToText = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(eventDateToDate);
            System.out.println(".....Date..." + eventDateToText);
            eventDateTo.setText(eventDateToText);

            // The time fields arrive as full timestamps in the same pattern, and only the hh:mm a
            // part is shown.
            SimpleDateFormat eventTimeFromFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
            Date eventTimeFromDate = eventTimeFromFormatter.parse(STApplication.equipmentItems.get(currentIndex - 1).getEventTimeFrom());
            String eventTimeFromText = new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(eventTimeFromDate);
            System.out.println(".....Date..." + eventTimeFromText);
            eventTimeFrom.setText(eventTimeFromText);

            SimpleDateFormat eventTimeToFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
            Date eventTimeToDate = eventTimeToFormatter.parse(STApplication.equipmentItems.get(currentIndex - 1).getEventTimeTo());
            String eventTimeToText = new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(eventTimeToDate);
            System.out.println(".....Date..." + eventTimeToText);
            eventTimeTo.setText(eventTimeToText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        offerRequestNumber.setText(getString(R.string.id) + ": #" + STApplication.equipmentItems.get(currentIndex - 1).getRequestId());
        // Whatever the request holds is shown followed by the localized dollar string, including
        // when the offer amount was never set.
        amountOffer.setText(STApplication.equipmentItems.get(currentIndex - 1).getOfferAmount() + " " + getString(R.string.dollar));
        creationDate.setText(time);
        headsetCount.setText(STApplication.equipmentItems.get(currentIndex - 1).getNumHeadsets() + "");
        speakerCount.setText(STApplication.equipmentItems.get(currentIndex - 1).getNumSpeakers() + "");
        microphoneCount.setText(STApplication.equipmentItems.get(currentIndex - 1).getNumMicrophones() + "");
        address.setText(STApplication.equipmentItems.get(currentIndex - 1).getAddress());
        // Rows from the previously shown item are cleared first so they don't pile up as the user
        // steps through the list.
        languagesLayout.removeAllViews();
        // split drops the trailing empty piece, so "A <-> B;" gives one row. An empty languageSets
        // still gives one empty row.
        String[] codes = STApplication.equipmentItems.get(currentIndex - 1).getLanguageSets().split(";");


        for (int i = 0; i < codes.length; i++) {
            // Inflated with no parent, so the item XML's root layout_ attributes are not applied;
            // addView then gives it the container's default layout params.
            languageItemLayout = (LinearLayout) layoutInflater.inflate(R.layout.equipment_offer_language_item, null);
            languageItemText = (TextView) languageItemLayout.findViewById(R.id.languagesItem);
            languageItemText.setText(codes[i]);
            languagesLayout.addView(languageItemLayout);
        }

    }
}
