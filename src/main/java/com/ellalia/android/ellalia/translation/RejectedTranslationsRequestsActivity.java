/*
 * Fetches the user's rejected translation requests from the server in the background and shows
 * them in a list; tapping a row opens a details screen. onCreate shows a blocking progress dialog
 * and calls loadRequests. doInBackground sends an authenticated GET and keeps the status code and
 * raw body in fields. onPostExecute then parses that body on the main thread, adds new
 * TranslationRequest objects to the shared STApplication.rejectedRequests list and binds that list
 * to the view. Rows pass only their position, so the details screen must read the same shared list
 * by the same index.
 */
package com.ellalia.android.ellalia.translation;

import ae.ellalia.android.R;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.STApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RejectedTranslationsRequestsActivity extends AppCompatActivity {

    private RejectedRequestAdapter adapter;
    /**
     * Set in doInBackground from the server reply and compared there only against HTTP_OK.
     */
    private int responseCode;
    /**
     * Kept as a field so the finally block in doInBackground can reach it after any failure.
     */
    private HttpURLConnection connection;
    /**
     * Written on the background thread and read in onPostExecute. It stays null if the request
     * fails before responseBody is created in doInBackground, and the resulting exception is
     * handled by the catch in onPostExecute.
     */
    private StringBuilder responseBody;
    private ProgressDialog progressDialog;
    private ListView requestListView;
    /**
     * Becomes true once the server's reply reports a true "state".
     */
    boolean hasResults = false;


    /**
     * @param savedInstanceState: Bundle instance to contain activity data if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rejected_translations_requests);
        setupActionBar();
        // The dialog can't be cancelled, so the screen stays blocked until onPostExecute dismisses
        // it after the request ends.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // The status string is used both in the URL path and in the switches in onPostExecute,
        // where only "Rejected" has a case.
        loadRequests("Rejected");
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.setTitle(getString(R.string.rejected_requests));
    }

    /**
     * @param item: A MenuItem instance
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow behaves like the back key and returns to whatever screen opened this
            // one.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * @param status: the status of the translation requests
     */
    private void loadRequests(String status) {

        new AsyncTask<Void, Void, Void>() {

            /**
             * @param params: array of params of type Void
             * @return null
             */
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // For status "Rejected" this gives baseUrl + "Rejected/" +
                    // translationRequestsPath.
                    String requestsUrlString = (AppConfig.baseUrl + status + "/" + AppConfig.translationRequestsPath);
                    URL requestsUrl = new URL(requestsUrlString);

                    connection = (HttpURLConnection) requestsUrl.openConnection();
                    connection.setRequestProperty("Content-Type", "application/json");
                    // The X-WSSE header value is computed by AppConfig from the email and password
                    // stored in AppPreferences.
                    connection.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(
                            new AppPreferences(getApplicationContext()).getUserEmail(),
                            new AppPreferences(getApplicationContext()).getPassword()
                    ));
                    connection.setRequestMethod("GET");
                    // getResponseCode sends the request and waits for the reply, so network errors
                    // surface here and skip to the catch.
                    responseCode = connection.getResponseCode();
                    // The body is created only after a status code arrives, so a connection
                    // failure leaves it null for onPostExecute to trip over.
                    responseBody = new StringBuilder();
                    // Any non-200 reply leaves the body empty, and parsing an empty string as a
                    // JSONObject then fails in onPostExecute, which shows the network error.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(connection.getInputStream(), "utf-8")
                        );
                        String responseLine = null;
                        while ((responseLine = br.readLine()) != null) {
                            // A newline is appended after each line; JSON parsing ignores this
                            // whitespace.
                            responseBody.append(responseLine + "\n");

                        }
                        br.close();
                        System.out.println("" + responseBody.toString());
                        Log.d("response ", "" + responseBody.toString());

                    } else {
                        System.out.println(connection.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                } finally {
                    // Also closes the response stream when reading it threw.
                    if (connection != null) connection.disconnect();
                }
                return null;
            }

            /**
             * @param result: unused result of the background task
             * parses the server response and fills the list
             */
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The dialog is dismissed before parsing, so it closes whether or not the reply
                // can be used.
                progressDialog.dismiss();
                try {
                    JSONObject responseObject = new JSONObject(responseBody.toString());
                    // A missing "state" key throws and ends in the error toast. A false state
                    // skips filling the list, but the adapter is still bound to the shared list,
                    // which may already hold rows from an earlier load.
                    boolean state = responseObject.getBoolean("state");
                    if (state == true) {

                        hasResults = true;
                        // getString returns the JSON text of the "result" value, which is then
                        // parsed again as an array.
                        JSONArray array = new JSONArray(responseObject.getString("result"));

                        Log.d("array ", "" + array);

                        String sourceFileUrl="";
                        String domainName="";


                        if (responseObject.has("domain_name")){
                            domainName = responseObject.getString("domain_name");
                            Log.d("domainName",""+domainName);
                        }

                        // The template is used per request below, with the token
                        // TRANSLATION_REQUEST_ID replaced by that request's id, e.g. 42. Without
                        // the key the URL stays empty, and the details screen's download button
                        // then does nothing.
                        if (responseObject.has("download_source_tmpl")){
                            sourceFileUrl = responseObject.getString("download_source_tmpl");
                            Log.d("sourceFileUrl",""+sourceFileUrl);
                        }

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject requestObject = (JSONObject) array.get(i);

                            Log.d("training status", "" + requestObject.getJSONObject("status_id").getString("name"));

                            String sourceLanguage = requestObject.getJSONObject("source_language").getString("name");

                            JSONArray destLanguagesArray = new JSONArray(requestObject.getString("dest_languages"));
                            Log.d("training id", "" + requestObject.getInt("translation_request_id"));

                            String destLanguage = "";
                            // Joins destination names with commas and no trailing comma, e.g.
                            // French and German give "French,German". An empty array gives "".
                            for (int x = 0; x < destLanguagesArray.length(); x++) {
                                JSONObject languageObject = (JSONObject) destLanguagesArray.get(x);
                                if (x == destLanguagesArray.length() - 1) {
                                    destLanguage += languageObject.getString("name");
                                } else {
                                    destLanguage += languageObject.getString("name") + ",";
                                }
                            }
                            TranslationRequest request = new TranslationRequest();
                            request.setId(requestObject.getInt("translation_request_id"));
                            request.setCreatedAt(requestObject.getString("created_at"));
                            request.setDeliveryDate(requestObject.getString("delivery_date"));
                            request.setSourceFileUrl(requestObject.getString("file_path"));
                            request.setLegal(requestObject.getBoolean("is_legal"));
                            request.setSourceFileUrl(sourceFileUrl.replace("TRANSLATION_REQUEST_ID",""+requestObject.getInt("translation_request_id")));
                            Log.d("languages ", sourceLanguage + " -> " + destLanguage);
                            // E.g. "English -> French,German".
                            request.setLanguages(sourceLanguage + " -> " + destLanguage);

                            if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")){
                                request.setRejectReason(requestObject.getString("rejectReason"));
                            }
                            else{
                                request.setRejectReason(requestObject.getString("rejectReason"));
                            }
                            switch (status) {
                                case "Rejected":
                                    // A request already in the shared list, by
                                    // TranslationRequest's equals, is not added again, so opening
                                    // this screen again does not duplicate rows.
                                    if (!STApplication.rejectedRequests.contains(request)) {
                                        request.setStatus("Rejected");
                                        STApplication.rejectedRequests.add(request);
                                    }
                                    break;
                            }
                        }
                    }

                    switch (status) {
                        case "Rejected":
                            // The adapter wraps the shared list, so list positions equal indices
                            // in STApplication.rejectedRequests.
                            adapter = new RejectedRequestAdapter(RejectedTranslationsRequestsActivity.this, STApplication.rejectedRequests);
                            break;
                    }



                    requestListView = (ListView) findViewById(R.id.rejectedTranslationResultsListView);
                    // The empty view is shown in place of the list whenever the adapter has no
                    // rows.
                    requestListView.setEmptyView(findViewById(R.id.emptyRejectedTranslationResultsView));
                    requestListView.setAdapter(adapter);
                    requestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent details = new Intent(RejectedTranslationsRequestsActivity.this, TranslationRequestDetailsActivity.class);
                            // The details screen looks the request up by this index, and by the
                            // status extra, which must equal its "Rejected Requests" case.
                            details.putExtra("position", position);
                            details.putExtra("title", "");
                            details.putExtra("status", "Rejected Requests");
                            startActivity(details);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in parsing or binding, including the null body left by a failed
                    // request, shows the network error and closes this screen.
                    Toast.makeText(RejectedTranslationsRequestsActivity.this, RejectedTranslationsRequestsActivity.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    RejectedTranslationsRequestsActivity.this.finish();
                }
            }
        }.execute();
    }
}
