/*
 * Shows the details of one translation request, picked by index from one of STApplication's shared
 * request lists. It also offers buttons to open the request's source or translated file in another
 * app and to reopen a rejected request. The caller's "status" extra chooses the list, the status
 * label and which optional rows appear, and "position" indexes that list. onCreate parses the
 * server timestamps and formats them for display. When the device language is not English, it
 * moves views to the left edge and passes the request number and dates through toArabicNumerals
 * and formatDate.
 */
package com.ellalia.android.ellalia.translation;

import ae.ellalia.android.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellalia.android.ellalia.STApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TranslationRequestDetailsActivity extends AppCompatActivity {

    private LinearLayout mainDetailsLayout;
    private RelativeLayout translatedFileLayout, legalLayout, offerAmountLayout;
    private TextView requestNumberView, creationDateView, statusView, languagesView, documentTypeView,
            deliveryDateView, legalView, offerAmountView;
    private Button downloadButton, translatedFilesButton, reopenButton;
    private TranslationRequest request;
    private int position;
    private String title,status;

    /**
     * @param savedInstanceState: Bundle instance to contain activity data if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translation_request_details);
        setupActionBar();
        requestNumberView = (TextView) findViewById(R.id.requestNumber);
        creationDateView = (TextView) findViewById(R.id.requestCreationDate);
        statusView = (TextView) findViewById(R.id.requestStatus);
        languagesView = (TextView) findViewById(R.id.fromToLanguages);
        documentTypeView = (TextView) findViewById(R.id.documentType);
        deliveryDateView = (TextView) findViewById(R.id.requestDeliveryDate);
        downloadButton = (Button) findViewById(R.id.downloadBtn);
        translatedFilesButton = (Button) findViewById(R.id.translatedFilesDownloadBtn);
        reopenButton = (Button) findViewById(R.id.reopenButton);
        legalView = (TextView) findViewById(R.id.isLegal);
        offerAmountView = (TextView) findViewById(R.id.offerAmount);
        legalLayout = (RelativeLayout) findViewById(R.id.isLegalLayout);
        translatedFileLayout = (RelativeLayout) findViewById(R.id.translatedFileLayout);
        offerAmountLayout = (RelativeLayout) findViewById(R.id.offerAmountLayout);
        mainDetailsLayout = (LinearLayout) findViewById(R.id.mainDetailsLayout);

        // getDisplayLanguage names the default locale's language, so any other language, e.g.
        // Arabic, takes this branch. Each view first has its right-align rule cleared, by setting
        // it to 0, and then gets a left-align rule, so it does not keep both rules at once.
        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) deliveryDateView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            deliveryDateView.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) offerAmountView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            offerAmountView.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) creationDateView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            creationDateView.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) statusView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            statusView.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) documentTypeView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            documentTypeView.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            downloadButton.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) translatedFilesButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            translatedFilesButton.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) reopenButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            reopenButton.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) legalView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            legalView.setLayoutParams(params);

        }

        // The extras must carry "position" and "status"; the screen reads the request from the
        // shared list these select.
        position = getIntent().getExtras().getInt("position");
        title = getIntent().getExtras().getString("title");
        status = getIntent().getExtras().getString("status");
        // Each case label must match the status string sent by the list screen, e.g. "Rejected
        // Requests" from the rejected list.
        switch (status) {
            case "Accepted Requests":
                request = STApplication.acceptedRequests.get(position);
                statusView.setText(getString(R.string.approved));
                break;
            case "InProgress Requests":
                request = STApplication.inProgressRequests.get(position);
                statusView.setText(getString(R.string.inProgress));
                request.getStatus().equalsIgnoreCase("");
                break;
            case "Reviewed Requests":
                request = STApplication.reviewedRequests.get(position);
                statusView.setText(getString(R.string.reviewed));
                break;

            case "Completed Requests":
                request = STApplication.completedRequests.get(position);
                statusView.setText(getString(R.string.completed));
                // The translated-file row is made visible only for completed requests.
                translatedFileLayout.setVisibility(View.VISIBLE);
                break;

            case "Rejected Requests":
                request = STApplication.rejectedRequests.get(position);
                statusView.setText(getString(R.string.rejected));
                // The reopen button is shown only for rejected requests.
                reopenButton.setVisibility(View.VISIBLE);
                break;

        }

        String creationDateText = "", deliveryDateText = "";

        try {
            // A timestamp that does not match this pattern throws, leaving both display strings
            // empty, since the catch below only logs.
            SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
            SimpleDateFormat destinationDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
            Date createdDate = sourceDateFormat.parse(request.createdAt);
            Date deliveryDate = sourceDateFormat.parse(request.deliveryDate);
            // These two strings are only logged. The visible dates come from creationDateText and
            // deliveryDateText below.
            String createdDateString = destinationDateFormat.format(createdDate.getTime());
            String deliveryDateString = destinationDateFormat.format(deliveryDate.getTime());
            Log.d("time ", createdDateString);
            Log.d("time ", deliveryDateString);


            Date creationParsed = sourceDateFormat.parse(request.createdAt);
            Date deliveryParsed = sourceDateFormat.parse(request.deliveryDate);
            // both dates are reparsed through Date(String); only the creation time is shifted by the local zone offset
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

            // Date(String) reads the "yyyy/MM/dd HH:mm:ss" text in the device's zone, so this
            // round trip keeps the instant, minus any fraction of a second.
            Date creationLocal = new Date(sdf.format(creationParsed));
            Date deliveryLocal = new Date(sdf.format(deliveryParsed));

            // getOffset returns milliseconds, e.g. 14,400,000 for a zone four hours ahead of UTC,
            // which moves the creation time four hours later.
            creationLocal.setTime(creationLocal.getTime() +
                    TimeZone.getDefault().getOffset(
                            creationLocal.getTime()));

            // Both dates use the English 12-hour pattern with an AM/PM marker; non-English devices
            // reformat them later with formatDate.
            creationDateText = destinationDateFormat.format(creationLocal.getTime());

            deliveryDateText = destinationDateFormat.format(deliveryLocal.getTime());
            System.out.println(creationDateText + " " + deliveryDateText);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // On non-English devices this text is replaced further down with Arabic-Indic digits.
        requestNumberView.setText(getString(R.string.id) + ": #" + request.getId());
        creationDateView.setText(creationDateText);


        // The label still equals the in-progress string only for requests opened from the
        // in-progress list, so only they get a sub-status and offer amount.
        if (statusView.getText().toString().equalsIgnoreCase(getString(R.string.inProgress))) {
            if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
                // Server statuses other than "New" and "Processing" keep the generic in-progress
                // label on non-English devices.
                switch (request.getStatus()) {
                    case "New":
                        statusView.setText(getString(R.string.status_new));
                        break;
                    case "Processing":
                        statusView.setText(getString(R.string.status_processing));
                        // E.g. an offer of 150 becomes the Arabic-Indic digits for 150, a space,
                        // and the dollar string. The English branch below writes "150" directly
                        // followed by the dollar string.
                        offerAmountView.setText(toArabicNumerals("" + request.getOfferedAmount()) + " " + getString(R.string.dollar));
                        offerAmountLayout.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                // On English devices the server's raw status text is shown as it is.
                statusView.setText(request.getStatus());
                if (request.getStatus().equalsIgnoreCase("Processing")) {
                    offerAmountView.setText(request.getOfferedAmount() + getString(R.string.dollar));
                    offerAmountLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        languagesView.setText(request.getLanguages());
        deliveryDateView.setText(deliveryDateText);
        // The legal row is hidden entirely when no legal stamp is needed.
        if (request.isLegal()) {
            legalView.setText(getString(R.string.requires_Legal_Stamp));
        } else {
            legalLayout.setVisibility(View.GONE);
        }
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty URL makes the button do nothing. Otherwise ACTION_VIEW hands the
                // URL to another app that can open it, such as a browser.
                if (request.getSourceFileUrl() != null && !request.getSourceFileUrl().equalsIgnoreCase("")) {

                    Log.d("url ", request.getSourceFileUrl());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getSourceFileUrl()));
                    startActivity(browserIntent);

                }
            }
        });
        translatedFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same rule applies to the translated file, whose row is visible only for
                // completed requests.
                if (request.getTranslatedFileUrl() != null && !request.getTranslatedFileUrl().equalsIgnoreCase("")) {

                    Log.d("url ", request.getTranslatedFileUrl());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getTranslatedFileUrl()));
                    startActivity(browserIntent);

                }
            }
        });
        // Runs after the English texts are set and replaces them. formatDate gets the same pattern
        // that produced the dates, so it can parse them back.
        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")){
            requestNumberView.setText(getString(R.string.id) + ": #" + toArabicNumerals(""+request.getId()));
            deliveryDateView.setText(formatDate("dd/MM/yyyy hh:mm a",deliveryDateText));
            creationDateView.setText(formatDate("dd/MM/yyyy hh:mm a",creationDateText));
        }
        reopenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target screen gets the same list position and a "reopen" flag. finish
                // removes this screen from the back stack.
                Intent reopenIntent = new Intent(TranslationRequestDetailsActivity.this,TranslationRequestActivity.class);
                reopenIntent.putExtra("position", position);
                reopenIntent.putExtra("reopen","reopen");
                startActivity(reopenIntent);
                finish();
            }
        });
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.setTitle(getString(R.string.details));
    }

    /**
     * @param item: A MenuItem instance
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // maps ASCII digits to Arabic-Indic digits
    public String toArabicNumerals(String s){
        StringBuilder result =new StringBuilder();
        for(int i=0;i<s.length(); i++){
            result.append((char)(s.charAt(i)-48+1632));
        }
        System.out.println("Number in English : " + s);
        System.out.println("Number In Arabic : " + result.toString());
        return result.toString();
    }
    // reformats an English-formatted date with the Arabic locale
    public String formatDate(String format,String date){

        // The input must be in the same pattern, as produced with Locale.ENGLISH above. It is then
        // formatted again with an Arabic locale, so locale-dependent parts such as the AM/PM
        // marker follow that locale. The empty date that a failed parse in onCreate leaves is
        // returned as it is.
        SimpleDateFormat englishFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        // Stays null when parsing fails, which makes the method return its input unchanged.
        Date englishDate = null;
        try {
            englishDate = englishFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String arabicFormat = englishDate == null ? date : new SimpleDateFormat(format, new Locale("ar", "AR")).format(englishDate);
        System.out.println(".....arabicFormat..." +  arabicFormat);
        return  arabicFormat;
    }
}
