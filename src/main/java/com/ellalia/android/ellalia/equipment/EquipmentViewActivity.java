/*
 * Lists the equipment requests of one status, taken from the "status" extra. onCreate hands that
 * status to loadRequests, whose AsyncTask shows a blocking dialog and fetches the list with a GET
 * on a background thread into responseBuilder. Back on the main thread it turns each JSON row into
 * an EquipmentRequest. Rows go into the STApplication list for that status unless an equal one
 * (same id) is already there, and the adapter is bound to that shared list itself. Any parse
 * failure ends in a network error toast and closes the screen.
 */
package com.ellalia.android.ellalia.equipment;

import ae.ellalia.android.R;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.STApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquipmentViewActivity extends AppCompatActivity {

    private String status;
    private EquipmentResultAdapter resultsAdapter;
    private ListView resultsListView;
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * doInBackground writes this and onPostExecute reads it. It is replaced with a new, empty
     * builder on each run before the request is sent.
     */
    private StringBuilder responseBuilder;
    public boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipment_view);
        setupActionBar();

        // The caller must supply extras with a "status", and EquipmentsMainScreenActivity sends
        // New, Approved or Rejected. Any other value matches no case below, so nothing is loaded
        // and no adapter is set.
        status = getIntent().getExtras().getString("status");

        switch (status) {
            case "New":
                loadRequests(AppConfig.baseUrl, AppConfig.equipmentRequestsPath, "New");
                break;
            case "Approved":
                loadRequests(AppConfig.baseUrl, AppConfig.equipmentRequestsPath, "Approved");
                break;
            case "Rejected":
                loadRequests(AppConfig.baseUrl, AppConfig.equipmentRequestsPath, "Rejected");
                break;
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getExtras().getString("requestTitle"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void loadRequests(final String baseUrl, final String requestsPath, final String status) {
        // The status becomes a path segment. For Approved the URL is baseUrl followed directly by
        // "Approved/" and then requestsPath, so any separator before the status has to be part of
        // baseUrl.
        final String url = baseUrl + status + "/" + requestsPath;
        Log.d("url ", url);
        loadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(EquipmentViewActivity.this);
                // The dialog is not cancelable, so the screen stays blocked until onPostExecute
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    URL u = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    conn.setRequestProperty("Content-Type",
                            "application/json");
                    // The X-WSSE header is built afresh for each load from the stored user email
                    // and password.
                    conn.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(new AppPreferences(getApplicationContext()).getUserEmail(), new AppPreferences(getApplicationContext()).getPassword()));
                    conn.setRequestMethod("GET");
                    responseBuilder = new StringBuilder();
                    // Reading the response code sends the request. The body is read only for HTTP
                    // 200, so any other code leaves responseBuilder empty.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(conn.getInputStream(), "utf-8"));
                        String responseLine = null;
                        while ((responseLine = br.readLine()) != null) {
                            // Each line gets its newline back, and JSON parsing treats it as
                            // whitespace.
                            responseBuilder.append(responseLine + "\n");
                        }
                        br.close();
                        System.out.println(responseBuilder.toString());


                    } else
                        System.out.println(conn.getResponseMessage());
                } catch (Exception e) {
                    // A failure here leaves responseBuilder empty, or still null if it happens
                    // before the builder is created. Either way onPostExecute fails to parse and
                    // takes its error path.
                    e.printStackTrace();
                }


                // The result reaches onPostExecute through responseBuilder, not through this
                // return value.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The dialog is dismissed before parsing so it closes on both the success and the
                // error path.
                progressDialog.dismiss();

                try {
                    loaded = true;
                    // The body must be a top-level JSON array. An empty body, as after a non-200
                    // reply, throws here and leads to the toast and finish below.
                    JSONArray array = new JSONArray(responseBuilder.toString());
                    Log.d("array ", "" + array);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject eachRequest = array.getJSONObject(i);
                        // Each row must carry status and country objects and the id and created_at
                        // keys. One bad row throws and aborts the rest, while rows added before it
                        // stay in the shared list.
                        JSONObject requestStatus = eachRequest.getJSONObject("status");
                        JSONObject country = eachRequest.getJSONObject("country");

                        Log.d("training status", requestStatus.getString("name"));
                        Log.d("training id", eachRequest.getInt("equipment_request_id") + "");
                        Log.d("training id", eachRequest.getString("created_at"));

                        EquipmentRequest request = new EquipmentRequest();
                        request.setRequestId(eachRequest.getInt("equipment_request_id"));
                        request.setStatus(requestStatus.getString("name"));
                        if (eachRequest.has("offered_amount")) {
                            request.setOfferAmount(eachRequest.getInt("offered_amount"));
                        }
                        request.setCreatedAt(eachRequest.getString("created_at"));
                        request.setCountry(country.getString("country_name"));

                        // This switch uses the status parameter of loadRequests, which shadows the
                        // field of the same name.
                        switch (status) {
                            case "New":
                                // contains compares by requestId, so a row loaded again after its
                                // list was filled is skipped. The earlier object, with its earlier
                                // status and amount, stays.
                                if (!STApplication.newEquipmentRequests.contains(request)) {
                                    STApplication.newEquipmentRequests.add(request);
                                }


                                break;
                            case "Approved":
                                if (!STApplication.approvedEquipmentRequests.contains(request)) {
                                    STApplication.approvedEquipmentRequests.add(request);
                                }

                                break;
                            case "Rejected":
                                if (!STApplication.rejectedEquipmentRequests.contains(request)) {
                                    STApplication.rejectedEquipmentRequests.add(request);

                                }
                                break;
                        }
                    }
                    // The adapter wraps the shared list object, not a copy, so clearing that list
                    // elsewhere empties what this adapter holds.
                    switch (status) {
                        case "New":
                            resultsAdapter = new EquipmentResultAdapter(EquipmentViewActivity.this, STApplication.newEquipmentRequests);

                            break;
                        case "Approved":
                            resultsAdapter = new EquipmentResultAdapter(EquipmentViewActivity.this, STApplication.approvedEquipmentRequests);

                            break;
                        case "Rejected":
                            resultsAdapter = new EquipmentResultAdapter(EquipmentViewActivity.this, STApplication.rejectedEquipmentRequests);

                            break;
                    }

                    resultsListView = (ListView) findViewById(R.id.equipmentResultsListView);
                    // The empty view is shown in place of the list when the adapter has no rows.
                    resultsListView.setEmptyView(findViewById(R.id.emptyEquipmentResultsView));
                    resultsListView.setAdapter(resultsAdapter);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(EquipmentViewActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    // The screen closes right after the error message.
                    finish();

                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running belongs to this instance only: it is cancelled, so it neither
        // touches the destroyed screen nor adds to the shared list, and its dialog is closed.
        if (loadTask != null)
            loadTask.cancel(true);
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
