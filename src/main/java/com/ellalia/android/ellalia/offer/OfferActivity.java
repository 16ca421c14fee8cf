/*
 * Shows translation offers one at a time from the shared STApplication.offers list and sends the
 * user's accept or reject reply for each. onCreate builds one page from activity_offer. If started
 * with the title extra translationApproved, it first runs fetchOffers, which sorts the server's
 * translation requests into the STApplication status lists and appends approved requests that
 * carry an amount as offers; otherwise it binds at once. Accepting may first post a changed
 * shipping address through submitShippingAddress, which then calls submitOffer; a reply that moves
 * on increments offerIndex and calls bindOffer again. bindOffer returns to HomeScreen once
 * offerIndex reaches the end of the list, and updateAcceptState re-checks the accept button after
 * changes to the shipment, payment, card, expiry, location or address fields.
 */
package com.ellalia.android.ellalia.offer;

import ae.ellalia.android.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.STApplication;
import com.ellalia.android.ellalia.home.HomeScreen;
import com.ellalia.android.ellalia.translation.TranslationRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferActivity extends AppCompatActivity {
    private ViewPager viewPager = null;
    private OfferPagerAdapter pagerAdapter = null;
    /**
     * Position of the shown offer in STApplication.offers. It starts at 0 and is increased only in
     * submitOffer's onPostExecute; bindOffer treats a value at or past the list size as the end of
     * the offers.
     */
    private int offerIndex;

    private TextView requestStatusView, requestNumberView, amountView, creationDateView, deliveryDateView, shipmentMethodView, languagesView, paymentMethodView, legalView;
    private EditText locationInput, addressInput, monthInput, yearInput, cardHolderInput, cardNumberInput, securityCodeInput;
    private LinearLayout onlinePaymentLayout, paymentMethodLayout, shipmentMethodLayout, parentLayout;
    private Button acceptButton, rejectButton;

    /**
     * Shared by submitShippingAddress and fetchOffers, each of which replaces it with its own
     * connection; submitShippingAddress's onPostExecute reads its response message on failure.
     */
    private HttpURLConnection connection;
    private ProgressDialog progressDialog;
    private AppPreferences session;
    /**
     * Status code of the last shipping-address post or offer fetch, written on a background
     * thread; submitShippingAddress reads it in onPostExecute to decide whether to send the
     * acceptance.
     */
    private int responseCode;
    /**
     * Body of the offer fetch, filled only on HTTP 200. An empty builder, or a null one on a first
     * fetch that failed early, makes the JSON parse in fetchOffers throw, and the catch there
     * leads straight to bindOffer.
     */
    private StringBuilder responseBuilder;

    /**
     * Labels for the location, shipment and payment dialogs. The chosen label is written into a
     * view, and submitOffer and updateAcceptState compare that view text against the same string
     * resources, so the label text is the record of the choice.
     */
    private CharSequence[] countries, shipmentOptions, paymentOptions;
    /**
     * Month names with indexes 0 to 11, and the four-digit year strings built in onCreate, both
     * shown as dialog lists for the card expiry.
     */
    private CharSequence[] months, years;
    /**
     * Chosen expiry month from 1 to 12, derived from the month dialog index.
     */
    private int selectedMonth;
    /**
     * Outcome of the latest submitOffer call, written by its background task and read back in its
     * onPostExecute.
     */
    private boolean requestSucceeded = false;
    private String responseMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_offer);

        setupActionBar();

        // The adapter receives a single page holding the inflated offer layout, added further down
        // after all listeners are set.
        pagerAdapter = new OfferPagerAdapter();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        // Shown in the location dialog; the chosen label is copied into locationInput as is.
        countries = new CharSequence[]{getString(R.string.bahrain), getString(R.string.egypt), getString(R.string.iran), getString(R.string.kuwait),
                getString(R.string.oman), getString(R.string.qatar), getString(R.string.saudi_arabia), getString(R.string.turkey), getString(R.string.emirates)};

        // Index 0 is the shipment label that enables the address fields in showShipmentDialog, and
        // index 1 is self pickup.
        shipmentOptions = new CharSequence[]{getString(R.string.shipment), getString(R.string.by_self)};
        // Index 1 is shown as the credit_card text when chosen, not as this label.
        paymentOptions = new CharSequence[]{getString(R.string.cash_on_delivery), getString(R.string.pay_with_credit_card)};

        // Index 0 is January; showMonthDialog adds one to the index to get the month number.
        months = new CharSequence[]{getString(R.string.January), getString(R.string.February), getString(R.string.March),
                getString(R.string.April), getString(R.string.May), getString(R.string.June),
                getString(R.string.July), getString(R.string.August), getString(R.string.September),
                getString(R.string.October), getString(R.string.November), getString(R.string.December)};


        // The year comes from the device calendar in its default zone, so the expiry list starts
        // at the device's current year.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        Log.d("current year ", year + "");

        // last two digits of the current year
        String twoDigitYear = (year + "").substring(2);

        Log.d("current year ", twoDigitYear);

        int yearCount = Integer.parseInt(twoDigitYear);

        // The year list runs from the current year to 2099. For example, in 2024 twoDigitYear is "24",
        // giving 76 entries from "2024" to "2099".
        yearCount = 100 - yearCount;
        years = new CharSequence[yearCount];

        for (int i = 0; i < yearCount; i++) {
            // showYearDialog lists these entries in order, and submitOffer keeps characters 2 to 4
            // of the chosen one.
            years[i] = "20" + (Integer.parseInt(twoDigitYear) + i);
        }


        // Read by bindOffer and fetchOffers for the stored country and shipping address; the other
        // methods create fresh AppPreferences instances instead.
        session = new AppPreferences(getApplicationContext());

        // Inflated without a parent, so the views below are looked up in this layout and not in
        // the activity's content view; the layout later becomes page 0 of the pager.
        FrameLayout layout = (FrameLayout) getLayoutInflater().inflate(R.layout.activity_offer, null);

        acceptButton = (Button) layout.findViewById(R.id.acceptButton);
        rejectButton = (Button) layout.findViewById(R.id.rejectButton);
        requestNumberView = (TextView) layout.findViewById(R.id.offerRequestNumber);
        requestStatusView = (TextView) layout.findViewById(R.id.requestStatus);
        legalView = (TextView) layout.findViewById(R.id.offerIsLegal);
        shipmentMethodView = (TextView) layout.findViewById(R.id.shipmentMethod);
        amountView = (TextView) layout.findViewById(R.id.amount_offer);
        creationDateView = (TextView) layout.findViewById(R.id.creationDate);
        languagesView = (TextView) layout.findViewById(R.id.languages);
        deliveryDateView = (TextView) layout.findViewById(R.id.deliveryDate);
        locationInput = (EditText) layout.findViewById(R.id.offerLocation);
        addressInput = (EditText) layout.findViewById(R.id.offerAddress);
        monthInput = (EditText) layout.findViewById(R.id.month);
        yearInput = (EditText) layout.findViewById(R.id.year);
        paymentMethodView = (TextView) layout.findViewById(R.id.paymentMethod);
        cardHolderInput = (EditText) layout.findViewById(R.id.cardHolder);
        cardNumberInput = (EditText) layout.findViewById(R.id.cardNumber);
        securityCodeInput = (EditText) layout.findViewById(R.id.securityCode);
        onlinePaymentLayout = (LinearLayout) layout.findViewById(R.id.onlinePaymentLayout);
        paymentMethodLayout = (LinearLayout) layout.findViewById(R.id.paymentMethodLayout);

        shipmentMethodLayout = (LinearLayout) layout.findViewById(R.id.shipmentMethodLayout);
        parentLayout = (LinearLayout) layout.findViewById(R.id.parentLayout);

        // The whole shipment row is the click target for the shipment dialog, not only the text
        // view inside it.
        RelativeLayout shipmentMethodsLayout = (RelativeLayout) layout.findViewById(R.id.shipmentMethods);

        // Address and location stay disabled until the shipment label is picked in
        // showShipmentDialog; bindOffer can still fill them from stored values.
        addressInput.setEnabled(false);
        locationInput.setEnabled(false);

        // Setup progress dialog
        progressDialog = new ProgressDialog(this);
        // Back cannot dismiss it, so it blocks the screen until the running task dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));


        // The payment text written here is the only record of the payment choice;
        // updateAcceptState and submitOffer read it back from the view.
        paymentMethodView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OfferActivity.this);
                builder.setItems(paymentOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The credit-card choice is shown as R.string.credit_card, the text that
                        // submitOffer and updateAcceptState test for.
                        paymentMethodView.setText(which == 1 ? getString(R.string.credit_card) : paymentOptions[which]);
                        // Rerun because choosing the card option adds the card-field requirement
                        // to the accept button, and choosing cash removes it.
                        updateAcceptState();
                    }
                });
                builder.create().show();
            }
        });


        // The dialogs write a two-digit month and a four-digit year, the shapes submitOffer cuts
        // expireDate from.
        monthInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthDialog();
            }
        });

        yearInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYearDialog();
            }
        });


        // Any device language other than English, as named in the default locale, takes this
        // branch: the location arrow moves to the left, and each view below is re-anchored from
        // the parent's right edge to its left edge.
        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
            locationInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown, 0, 0, 0);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) amountView.getLayoutParams();
            // Passing 0 removes the right-edge rule first; with both rules set, a RelativeLayout
            // child is stretched between the two edges.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            amountView.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) requestStatusView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            requestStatusView.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) creationDateView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            creationDateView.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) deliveryDateView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            deliveryDateView.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) shipmentMethodLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            shipmentMethodLayout.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) paymentMethodLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paymentMethodLayout.setLayoutParams(layoutParams);
        }


        // Only the title translationApproved starts a fetch; extras with any other title leave the
        // page unbound and parentLayout's visibility unchanged.
        if (getIntent().getExtras() != null) {
            String title = getIntent().getExtras().getString("title");

            if (title.equals("translationApproved")) {
                fetchOffers();
            }
        } else {
            // Without extras the page binds whatever STApplication.offers already holds, and an
            // empty list sends the user straight to HomeScreen.
            parentLayout.setVisibility(View.VISIBLE);
            bindOffer();
        }

        locationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("onclickoffer", "offer");
                showLocationDialog();
            }
        });

        shipmentMethodsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShipmentDialog();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed address is compared with the stored one. When they match, the
                // acceptance goes out directly; otherwise the address is posted first, and
                // submitShippingAddress sends the acceptance once that post answers with 200. For
                // example, an empty field against a stored "N/A" counts as different, so the
                // address is posted again.
                if (addressInput.getText().toString().equals(new AppPreferences(getApplicationContext()).getShippingAddress())) {
                    progressDialog.show();
                    // Status "1" means accept.
                    submitOffer(AppConfig.baseUrl + AppConfig.translationOfferReplyPath, STApplication.offers.get(offerIndex).getRequestId(), "1", shipmentMethodView.getText().toString());
                } else {
                    progressDialog.show();
                    submitShippingAddress(addressInput.getText().toString());
                }

            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                // Status "0" sends only the id and the status; submitOffer adds payment and
                // shipment fields only for status "1", so the empty shipment text is not read.
                submitOffer(AppConfig.baseUrl + AppConfig.translationOfferReplyPath, STApplication.offers.get(offerIndex).getRequestId(), "0", "");
            }
        });

        // The adapter holds this single page. Moving between offers rebinds the same views rather
        // than adding pages.
        pagerAdapter.addView(layout, 0);
        pagerAdapter.notifyDataSetChanged();

        // These four watchers re-run updateAcceptState after any edit, so the button follows the
        // typed address and card fields; location, month, year, shipment and payment are
        // re-checked from their dialogs instead.
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                updateAcceptState();

            }
        });

        // Card holder, number and security code count toward the button only while the payment
        // text is credit_card.
        cardHolderInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                updateAcceptState();

            }
        });

        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                updateAcceptState();

            }
        });

        securityCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                updateAcceptState();

            }
        });


    }

    /**
     * Sets the bar background and the title shown above the offer page.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        setTitle(getString(R.string.request_Offered));
    }

    /**
     * Fills the views from STApplication.offers at offerIndex or, once the index reaches the list
     * size, clears the list and starts HomeScreen. It runs at the end of onCreate or fetchOffers
     * and after each reply that moves on, so it overwrites the previous offer's texts in the same
     * views.
     */
    private void bindOffer() {

        if (offerIndex < STApplication.offers.size()) {
            // Both stay empty if any parse below throws, so the date views show blank text instead
            // of the previous offer's dates.
            String creationDateText = "";
            String deliveryDateText = "";
            try {
                // The '+' in this pattern is literal and the four digits after it fill the
                // milliseconds field, so the text is read as wall-clock time in the device's
                // default zone.
                SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);

                Log.d("date ", STApplication.offers.get(offerIndex).getCreatedAt());
                Log.d("date ", STApplication.offers.get(offerIndex).getDeliveryDate());
                // These first parses only feed the log lines; the displayed values are parsed
                // again below.
                Date loggedCreation = sourceFormat.parse(STApplication.offers.get(offerIndex).getCreatedAt());
                Date loggedDelivery = sourceFormat.parse(STApplication.offers.get(offerIndex).getDeliveryDate());

                String loggedCreationText = formatter.format(loggedCreation.getTime());
                String loggedDeliveryText = formatter.format(loggedDelivery.getTime());

                Log.d("time ", loggedCreationText);
                Log.d("time ", loggedDeliveryText);

                Date creationParsed = sourceFormat.parse(STApplication.offers.get(offerIndex).getCreatedAt());
                Date deliveryParsed = sourceFormat.parse(STApplication.offers.get(offerIndex).getDeliveryDate());

                // Formatting with this pattern and reading the text back through the Date(String)
                // constructor both use the default zone, so the instant is kept to whole seconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
                String creationLocalText = sdf.format(creationParsed);
                String deliveryLocalText = sdf.format(deliveryParsed);

                Date creationLocal = new Date(creationLocalText);
                Date deliveryLocal = new Date(deliveryLocalText);



                // Only the creation time is shifted by the default zone's offset at that instant;
                // the delivery time is shown as written. For example, on a device at UTC+4 a
                // creation time of 10:30 in the text shows as 02:30 PM, while a delivery time of
                // 10:30 shows as 10:30 AM.
                long shiftedCreationMillis = creationLocal.getTime() + (TimeZone.getDefault().getOffset(creationLocal.getTime()));
                creationDateText = formatter.format(shiftedCreationMillis);

                deliveryDateText = formatter.format(deliveryLocal.getTime());

                System.out.println(creationDateText + " " + deliveryDateText);
            } catch (Exception e) {
                e.printStackTrace();
            }


            creationDateView.setText(creationDateText);
            languagesView.setText(STApplication.offers.get(offerIndex).getLanguages());
            deliveryDateView.setText(deliveryDateText);

            // Same English-name test as in onCreate; this branch rewrites the id, amount and both
            // dates after the plain texts set above.
            if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {

                // The id and amount are passed through toArabicDigits, which turns their digits
                // 0-9 into Arabic-Indic ones.
                requestNumberView.setText(getString(R.string.id) + ": #" + toArabicDigits(STApplication.offers.get(offerIndex).getRequestId()));
                amountView.setText(toArabicDigits(STApplication.offers.get(offerIndex).getOfferedAmount()) + " " + getString(R.string.dollar));

                // formatDateArabic parses with the same pattern the formatter above produced, so a
                // value from this method converts, and an empty one is passed through unchanged.
                deliveryDateView.setText(formatDateArabic("dd/MM/yyyy hh:mm a", deliveryDateText));
                creationDateView.setText(formatDateArabic("dd/MM/yyyy hh:mm a", creationDateText));

            } else {
                requestNumberView.setText(getString(R.string.id) + ": #" + STApplication.offers.get(offerIndex).getRequestId());
                // The English amount ends in a bare dollar sign, while the other branch appends
                // the translated dollar string after a space.
                amountView.setText(STApplication.offers.get(offerIndex).getOfferedAmount() + "$");
            }

            // legal holds the is_legal value as the string "true" or "false".
            if (STApplication.offers.get(offerIndex).getLegal().equals("true")) {
                legalView.setText(getString(R.string.legal_Stamp_Required));
            } else {
                legalView.setText(getString(R.string.legal_Stamp_not_Required));
            }
            // A stored country is shown when present. Otherwise the offer's country code is shown
            // and self pickup is preselected, one of the shipment choices that let
            // updateAcceptState enable accept without an address.
            if (session.getSelectedCountry() != null)
                locationInput.setText(session.getSelectedCountry());
            else {
                locationInput.setText(STApplication.offers.get(offerIndex).getCountryCode());
                shipmentMethodView.setText(getString(R.string.by_self));
                updateAcceptState();
            }

            // Prefills the field, so that pressing accept finds it equal to the stored value and
            // skips the address post.
            if (session.getShippingAddress() != null) {
                addressInput.setText(session.getShippingAddress());
            }

            parentLayout.setVisibility(View.VISIBLE);
        } else {
            // With no offer left the list is cleared, and the flags start HomeScreen in a new task
            // while clearing the existing one.
            STApplication.offers.clear();
            Intent intent = new Intent(OfferActivity.this, HomeScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // Runs on both branches after the fields are filled, so the button matches the new offer's
        // prefilled shipment and address.
        updateAcceptState();
    }

    /**
     * Posts the reply for one request to url on a background thread and, back on the UI thread,
     * decides whether to show the next offer. Status "1" accepts with the payment and shipment
     * taken from the views; status "0" sends only id and status. The caller shows progressDialog
     * first, and onPostExecute dismisses it.
     */
    private void submitOffer(final String url, final String requestId, final String status, final String shipment) {
        // Reset before each run so that a success or message from the previous offer cannot
        // advance past this one.
        requestSucceeded = false;
        responseMessage = null;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    // Both callers pass baseUrl joined with translationOfferReplyPath.
                    URL uri = new URL(url);

                    // A local connection, unlike the shared field used by the other two tasks.
                    HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    // The header value is computed from the stored email and password on each
                    // request by AppConfig.computeWsseHeader.
                    connection.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(
                            new AppPreferences(getApplicationContext()).getUserEmail(),
                            new AppPreferences(getApplicationContext()).getPassword()
                    ));
                    connection.setRequestMethod("POST");

                    // Body: id and status, plus for acceptance paymentMethod 2 with the card
                    // fields when the payment text is credit_card or 1 for any other text, and a
                    // shipment code.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", requestId);
                    jsonObject.put("status", status);

                    if (status.equals("1")) {
                        // The payment text set by the payment dialog decides the method; case is
                        // ignored in this comparison.
                        if (paymentMethodView.getText().toString().equalsIgnoreCase(getString(R.string.credit_card))) {
                            jsonObject.put("paymentMethod", 2);
                            jsonObject.put("cardHolder", cardHolderInput.getText().toString());
                            jsonObject.put("cardNumber", cardNumberInput.getText().toString());
                            jsonObject.put("secret", securityCodeInput.getText().toString());
                            // Keeps the last two digits of the four-digit year, and expireDate is
                            // month then year, so month "07" with a year ending in "31" sends
                            // "0731". A year text shorter than four characters throws here, and
                            // the catch leaves responseMessage null, which onPostExecute shows as
                            // a network error.
                            String requiredYear = yearInput.getText().toString().substring(2, 4);

                            Log.d("requiredYear", requiredYear);
                            jsonObject.put("expireDate", monthInput.getText().toString() + requiredYear);
                        } else {
                            jsonObject.put("paymentMethod", 1);
                        }

                        // Maps the shipment label back to a server code: the shipment label to
                        // "shipment", by_self to "self", and any other text, an empty one
                        // included, to "email".
                        if (shipment.equalsIgnoreCase(getString(R.string.shipment))) {
                            jsonObject.put("shipment", "shipment");
                        } else if (shipment.equalsIgnoreCase(getString(R.string.by_self))) {
                            jsonObject.put("shipment", "self");
                        } else {
                            jsonObject.put("shipment", "email");
                        }
                    }


                    // Flushing pushes the JSON out before getResponseCode waits for the reply.
                    OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                    wr.write(jsonObject.toString());


                    wr.flush();
                    StringBuilder sb = new StringBuilder();
                    BufferedReader br;
                    int code = connection.getResponseCode();

                    // Only a 200 reply is read; any other code leaves requestSucceeded false and
                    // responseMessage null, which onPostExecute reports as a network error.
                    if (code == HttpURLConnection.HTTP_OK) {
                        br = new BufferedReader(
                                new InputStreamReader(connection.getInputStream(), "utf-8"));

                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }

                        br.close();
                        System.out.println("" + sb.toString());
                        Log.d("response code ", code + "");

                        JSONObject root = new JSONObject(sb.toString());

                        // state decides whether the screen moves on, and msg is kept so
                        // onPostExecute can tell a payment refusal from other refusals.
                        requestSucceeded = root.getBoolean("state");
                        responseMessage = root.getString("msg");

                        Log.w("jsonstate", root.getBoolean("state") + "");

                    } else {
                        System.out.println(connection.getResponseMessage());
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                progressDialog.dismiss();

                // A failure that the server answered with a message other than these two payment
                // messages still moves on to the next offer. A declined card, or no answer at all,
                // keeps the user on the current offer.
                if (requestSucceeded) {
                    // Advancing and then rebinding shows the next offer, or returns to HomeScreen
                    // when this was the last one.
                    offerIndex++;
                    bindOffer();
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    if (responseMessage == null) {
                        Toast.makeText(OfferActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    } else if (responseMessage.equalsIgnoreCase("Credit card is declined")
                            || responseMessage.equalsIgnoreCase("Transaction failed")) {
                        // The user stays on this offer to correct the card details and press
                        // accept again.
                        Toast.makeText(OfferActivity.this, getString(R.string.payment_error), Toast.LENGTH_LONG).show();
                    } else {
                        offerIndex++;
                        bindOffer();
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }.execute();
    }

    /**
     * Posts the typed address and, on HTTP 200, stores it in preferences and sends the acceptance
     * for the current offer. progressDialog, shown by the accept click, stays up across both
     * requests until submitOffer's onPostExecute dismisses it; a failed address post dismisses it
     * here instead.
     */
    private void submitShippingAddress(final String shippingAddress) {
        final StringBuilder sb = new StringBuilder();
        // Cleared first, so that a code left by fetchOffers is not read as this post's answer.
        responseCode = 0;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    URL localURL = new URL(AppConfig.baseUrl + AppConfig.shippingAddressPath);
                    connection = (HttpURLConnection) localURL.openConnection();

                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Content-Type", "application/json");


                    connection.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(new AppPreferences(getApplicationContext()).getUserEmail(), new AppPreferences(getApplicationContext()).getPassword()));
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestMethod("POST");

                    JSONObject jsonObject = new JSONObject();
                    // The body carries only the address, not the offer id; the offer reply follows
                    // as a separate request.
                    jsonObject.put("shippingAddress", shippingAddress);

                    OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                    wr.write(jsonObject.toString());

                    wr.flush();
                    BufferedReader br;
                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        br = new BufferedReader(
                                new InputStreamReader(connection.getInputStream(), "utf-8"));

                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }

                        br.close();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // On a failure the dialog is dismissed and the toast is posted to the UI
                    // thread. If the failure came before the response code was read, responseCode
                    // stays 0 and onPostExecute does not send the acceptance.
                    progressDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(OfferActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                try {
                    // Only a 200 reply stores the address and moves on to the acceptance; anything
                    // else ends the accept attempt with the dialog dismissed.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        System.out.println("" + sb.toString());

                        // An empty address is stored as "N/A", so a later accept with an empty
                        // field compares unequal and posts the address again.
                        if (shippingAddress.equals("")) {
                            new AppPreferences(getApplicationContext()).setShippingAddress("N/A");
                        } else {
                            new AppPreferences(getApplicationContext()).setShippingAddress(shippingAddress);
                        }
                        // The acceptance uses the shipment text shown at the moment the address
                        // reply arrives.
                        submitOffer(AppConfig.baseUrl + AppConfig.translationOfferReplyPath, STApplication.offers.get(offerIndex).getRequestId(), "1", shipmentMethodView.getText().toString());
                    } else {
                        progressDialog.dismiss();
                        System.out.println(connection.getResponseMessage());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Writes the chosen country label into the location field, which updateAcceptState requires,
     * together with the address, when the shipment label is chosen.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_location));
        builder.setItems(countries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationInput.setText(countries[which]);
                updateAcceptState();
            }
        });
        builder.create().show();
    }

    /**
     * Only the shipment label enables the address and location inputs; self pickup or the email
     * label disables them again without clearing their text.
     */
    private void showShipmentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_Shipment));
        builder.setItems(shipmentOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shipmentMethodView.setText(shipmentOptions[which]);
                if (shipmentOptions[which].equals(getString(R.string.shipment))) {
                    addressInput.setEnabled(true);
                    locationInput.setEnabled(true);
                } else if (shipmentOptions[which].equals(getString(R.string.by_self)) || shipmentOptions[which].equals(getString(R.string.by_email))) {
                    addressInput.setEnabled(false);
                    locationInput.setEnabled(false);
                }
                updateAcceptState();
            }
        });
        builder.create().show();
    }

    /**
     * Downloads the user's translation requests and sorts each into the STApplication list for its
     * status name. Approved requests that carry an offered amount become OfferItems appended to
     * STApplication.offers, and bindOffer runs at the end even when the download or parsing fails.
     */
    private void fetchOffers() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown here and dismissed in onPostExecute, so the screen is blocked while the
                // list loads.
                progressDialog.show();


            }

            protected Void doInBackground(Void... params) {
                try {


                    URL url = new URL(AppConfig.baseUrl + AppConfig.translationRequestsPath);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(new AppPreferences(getApplicationContext()).getUserEmail(), new AppPreferences(getApplicationContext()).getPassword()));
                    connection.setRequestMethod("GET");
                    // A GET carries no body, so getResponseCode sends the request and waits for
                    // the reply directly.
                    responseCode = connection.getResponseCode();
                    responseBuilder = new StringBuilder();
                    BufferedReader br;

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        br = new BufferedReader(
                                new InputStreamReader(connection.getInputStream(), "utf-8"));

                        String line;
                        while ((line = br.readLine()) != null) {
                            responseBuilder.append(line + "\n");
                        }
                        br.close();
                        System.out.println("" + responseBuilder.toString());
                        Log.d("response ", responseBuilder.toString());
                    } else {
                        System.out.println(connection.getResponseMessage());


                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // Dismissed here and again in onPostExecute; the toast is posted to the UI
                    // thread because this runs in the background.
                    progressDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(OfferActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                try {
                    // An empty body from a non-200 reply fails this parse; the catch then leads to
                    // bindOffer, which ends at HomeScreen if no offers were loaded earlier.
                    JSONObject root = new JSONObject(responseBuilder.toString());


                    if (root.getBoolean("state")) {

                        // result is read as text and parsed into an array, which works whether the
                        // server sends an array or a string holding one.
                        JSONArray resultArray = new JSONArray(root.getString("result"));
                        Log.d("array ", resultArray + "");
                        JSONArray approvedOffers = new JSONArray();

                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject obj = (JSONObject) resultArray.get(i);
                            JSONObject statusIDObj = obj.getJSONObject("status_id");
                            Log.d("training status", statusIDObj.getString("name"));

                            JSONObject sourcelangauge = obj.getJSONObject("source_language");
                            String sourceLang = sourcelangauge.getString("name");

                            JSONArray destlangauge = new JSONArray(obj.getString("dest_languages"));
                            Log.d("training id", obj.getInt("translation_request_id") + "");
                            Log.d("creaion date", obj.getString("created_at"));

                            String dstlan = "";
                            // Names are joined with commas and no spaces: French and German give
                            // "French,German", and with an English source the languages text reads
                            // "English -> French,German".
                            for (int j = 0; j < destlangauge.length(); j++) {
                                JSONObject destLanguage = (JSONObject) destlangauge.get(j);
                                if (j == destlangauge.length() - 1)
                                    dstlan = dstlan + destLanguage.getString("name");
                                else
                                    dstlan = dstlan + destLanguage.getString("name") + ",";
                            }

                            // Built for each request, but a status list adds it only when the list
                            // does not already contain an equal one according to
                            // TranslationRequest's equals.
                            TranslationRequest translationRequest = new TranslationRequest();

                            translationRequest.setId(obj.getInt("translation_request_id"));
                            translationRequest.setCreatedAt(obj.getString("created_at"));
                            translationRequest.setRejectReason(obj.getString("rejectReason"));
                            translationRequest.setDeliveryDate(obj.getString("delivery_date"));
                            translationRequest.setSourceFileUrl(obj.getString("file_path"));
                            translationRequest.setLegal(obj.getBoolean("is_legal"));
                            Log.d("languages ", sourceLang + " -> " + dstlan);
                            translationRequest.setLanguages(sourceLang + " -> " + dstlan);


                            // New and Processing both go to inProgressRequests as "In Progress"; a
                            // status name not listed here is ignored.
                            switch (statusIDObj.getString("name")) {

                                //In Progress
                                case "New":
                                    if (!STApplication.inProgressRequests.contains(translationRequest)) {
                                        translationRequest.setStatus("In Progress");
                                        STApplication.inProgressRequests.add(translationRequest);
                                    }
                                    break;

                                case "Processing":

                                    if (!STApplication.inProgressRequests.contains(translationRequest)) {
                                        translationRequest.setStatus("In Progress");
                                        STApplication.inProgressRequests.add(translationRequest);
                                    }
                                    break;

                                //Completed
                                case "Completed":
                                    if (!STApplication.completedRequests.contains(translationRequest)) {
                                        translationRequest.setStatus("Completed");
                                        STApplication.completedRequests.add(translationRequest);
                                    }
                                    break;

                                //Approved
                                case "Approved":
                                    // Only an approved request newly added to acceptedRequests is
                                    // queued as an offer, so one that acceptedRequests already
                                    // contains is not offered again.
                                    if (!STApplication.acceptedRequests.contains(translationRequest)) {
                                        translationRequest.setStatus("Approved");
                                        STApplication.acceptedRequests.add(translationRequest);
                                        approvedOffers.put(obj);
                                    }
                                    break;

                                //Reviewed
                                case "Reviewed":
                                    if (!STApplication.reviewedRequests.contains(translationRequest)) {
                                        translationRequest.setStatus("Reviewed");
                                        STApplication.reviewedRequests.add(translationRequest);
                                    }
                                    break;

                                //Rejected
                                case "Rejected":
                                    if (!STApplication.rejectedRequests.contains(translationRequest)) {
                                        translationRequest.setStatus("Rejected");
                                        STApplication.rejectedRequests.add(translationRequest);
                                    }
                                    break;
                            }

                        }
                        // Second pass over the queued approved objects; it builds the OfferItems
                        // and rebuilds the languages text in the same format as the first pass.
                        for (int i = 0; i < approvedOffers.length(); i++) {
                            JSONObject obj = approvedOffers.getJSONObject(i);


                            // An offer whose amount is absent or null is skipped.
                            if (!obj.isNull("offered_amount")) {
                                OfferItem offerItem = new OfferItem();
                                offerItem.setRequestId(obj.getString("translation_request_id"));
                                offerItem.setCreatedAt(obj.getString("created_at"));
                                offerItem.setDeliveryDate(obj.getString("delivery_date"));
                                // Shipping address and country come from preferences, not from the
                                // server object.
                                offerItem.setShippingAddress(session.getShippingAddress());
                                offerItem.setDocumentType(obj.getString("documentType"));
                                offerItem.setLegal(obj.getString("is_legal"));
                                offerItem.setOfferedAmount(obj.getString("offered_amount"));
                                offerItem.setCountryCode(session.getSelectedCountry());


                                JSONObject sourcelangauge = obj.getJSONObject("source_language");
                                String sourceLang = sourcelangauge.getString("name");

                                JSONArray destlangauge = new JSONArray(obj.getString("dest_languages"));
                                String dstlan = "";

                                for (int j = 0; j < destlangauge.length(); j++) {
                                    JSONObject destLanguage = (JSONObject) destlangauge.get(j);
                                    if (j == destlangauge.length() - 1)
                                        dstlan = dstlan + destLanguage.getString("name");
                                    else
                                        dstlan = dstlan + destLanguage.getString("name") + ",";
                                }

                                offerItem.setLanguages(sourceLang + " -> " + dstlan);
                                STApplication.offers.add(offerItem);
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Runs after a failed fetch as well, so an empty offer list leads straight to
                // HomeScreen.
                bindOffer();
            }
        }.execute();
    }

    /**
     * Enables accept at full opacity or disables it at half opacity. The first block looks at
     * shipment alone: by_self or by_email enables, the shipment label enables only when address
     * and location are both filled, and any other text, empty included, disables. With the
     * credit_card payment text the button is disabled again unless holder, number, code, month and
     * year are all filled, in which case the shipment rule is applied again.
     */
    private void updateAcceptState() {
        if(!shipmentMethodView.getText().toString().equals(getString(R.string.by_self)) && !shipmentMethodView.getText().toString().equals(getString(R.string.by_email))) {
            if (!shipmentMethodView.getText().toString().equals(getString(R.string.shipment))) {
                acceptButton.setEnabled(false);
                acceptButton.setAlpha(0.5f);

            } else {
                if(!addressInput.getText().toString().equals("") && !locationInput.getText().toString().equals("")){
                    acceptButton.setEnabled(true);
                    acceptButton.setAlpha(1.0f);
                } else {
                    acceptButton.setEnabled(false);
                    acceptButton.setAlpha(0.5f);


                }

            }
        } else {
            acceptButton.setEnabled(true);
            acceptButton.setAlpha(1.0f);
        }

        // This block overrides the shipment decision above: with the card text, an empty card
        // field leaves accept disabled even when self pickup had enabled it. For example, self
        // pickup, credit card and an empty security code end disabled.
        if(paymentMethodView.getText().toString().equalsIgnoreCase(getString(R.string.credit_card))){
            acceptButton.setEnabled(false);
            acceptButton.setAlpha(0.5f);

            if (cardHolderInput.getText().toString().equals("") ||
                    cardNumberInput.getText().toString().equals("") ||
                    securityCodeInput.getText().toString().equals("") ||
                    monthInput.getText().toString().equals("") ||
                    yearInput.getText().toString().equals("")){

            } else {
                acceptButton.setEnabled(true);
                acceptButton.setAlpha(1.0f);
                // The shipment rule from the first block is applied again, because the lines above
                // have just enabled the button without looking at shipment.
                if(!shipmentMethodView.getText().toString().equals(getString(R.string.by_self)) && !shipmentMethodView.getText().toString().equals(getString(R.string.by_email))) {
                    if (!shipmentMethodView.getText().toString().equals(getString(R.string.shipment))) {
                        acceptButton.setEnabled(false);
                        acceptButton.setAlpha(0.5f);

                    } else {
                        if(!addressInput.getText().toString().equals("") && !locationInput.getText().toString().equals("")){
                            acceptButton.setEnabled(true);
                            acceptButton.setAlpha(1.0f);
                        } else {
                            acceptButton.setEnabled(false);
                            acceptButton.setAlpha(0.5f);


                        }

                    }
                } else {
                    acceptButton.setEnabled(true);
                    acceptButton.setAlpha(1.0f);
                }
            }
        }

        // Card payment with the shipment label needs all seven fields filled; for that case it
        // reaches the same result as the block above and runs last, so it decides the final state.
        if(paymentMethodView.getText().toString().equalsIgnoreCase(getString(R.string.credit_card)) &&
                shipmentMethodView.getText().toString().equals(getString(R.string.shipment))){
            acceptButton.setEnabled(false);
            acceptButton.setAlpha(0.5f);

            if (cardHolderInput.getText().toString().equals("") ||
                    cardNumberInput.getText().toString().equals("") ||
                    securityCodeInput.getText().toString().equals("") ||
                    monthInput.getText().toString().equals("") ||
                    yearInput.getText().toString().equals("") ||
                    addressInput.getText().toString().equals("") ||
                    locationInput.getText().toString().equals("")){

            } else {
                acceptButton.setEnabled(true);
                acceptButton.setAlpha(1.0f);
            }
        }
    }

    /**
     * Every ASCII digit is shifted and any other character kept. For example, "42" becomes U+0664
     * U+0662.
     */
    public String toArabicDigits(String number) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            // shifts each ASCII digit into the Arabic-Indic digit range starting at U+0660
            char c = number.charAt(i);
            result.append(c >= '0' && c <= '9' ? (char) ((c - '0') + 1632) : c);
        }
        System.out.println("Number in English : " + number);
        System.out.println("Number In Arabic : " + result.toString());
        return result.toString();
    }

    /**
     * The date is parsed in English and formatted again with the same pattern in an Arabic locale.
     * A date that does not match the pattern, such as the empty one bindOffer leaves when its
     * parse fails, is returned as it is.
     */
    public String formatDateArabic(String format, String date) {


        SimpleDateFormat englishFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        Date englishDate = null;

        try {
            englishDate = englishFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Arabic locale supplies its own texts for the same pattern, such as the AM/PM marker.
        SimpleDateFormat arabicDateFormat = new SimpleDateFormat(format, new Locale("ar", "AR"));
        String arabicFormat = englishDate == null ? date : arabicDateFormat.format(englishDate);
        System.out.println(".....arabicFormat..." + arabicFormat);

        return arabicFormat;
    }

    private void showMonthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(months, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dialog index 0 to 11 becomes month 1 to 12, padded to two digits: index 2 gives
                // "03" and index 11 gives "12", the two characters submitOffer puts before the
                // year in expireDate.
                selectedMonth = which + 1;

                if (selectedMonth < 10) {
                    monthInput.setText("0" + selectedMonth);
                } else {
                    monthInput.setText(selectedMonth + "");
                }
                updateAcceptState();
            }
        });

        builder.create().show();
    }

    private void showYearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(years, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The four-digit entry is written as it is; submitOffer later keeps only its last
                // two characters.
                yearInput.setText(years[which]);
                updateAcceptState();
            }
        });

        builder.create().show();
    }

}
