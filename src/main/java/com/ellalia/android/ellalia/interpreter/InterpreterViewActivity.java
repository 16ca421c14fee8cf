/*
 * Shows one list of interpreter requests, chosen by the "status" and "requestTitle" extras the
 * caller passes. loadRequests sends a GET with an X-WSSE header from a background task and keeps
 * the reply text in responseBuilder. onPostExecute then, on the UI thread, turns each element of
 * the JSON array into an InterpreterRequest, adds it to the STApplication list for that status
 * unless one with the same id is already there, and binds the list view to that shared list. Any
 * failure while parsing, including an empty reply, shows a network error and closes the screen.
 */
package com.ellalia.android.ellalia.interpreter;

import ae.ellalia.android.R;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class InterpreterViewActivity extends AppCompatActivity {

    private ListView resultsListView;
    private InterpreterResultAdapter adapter;
    private ProgressDialog progressDialog;
    private AsyncTask<Void, Void, Void> loadRequestTask;
    /**
     * Shared by the two halves of the task. It stays null if the request fails before
     * doInBackground creates it, and it is empty after a non-200 reply.
     */
    private StringBuilder responseBuilder;
    private String status;
    private String title;
    /**
     * Set on the UI thread once a result arrives and before parsing, so it is true even when
     * parsing then fails.
     */
    public boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_progress_interpreter_request);

        // Needs both extras; getExtras() is used without a check, and a missing status makes the
        // string switch throw.
        title = getIntent().getExtras().getString("requestTitle");
        status = getIntent().getExtras().getString("status");
        setupActionBar();

        // Only the three known statuses load; any other value leaves the screen with just the
        // title, and no list or dialog.
        switch (status) {
            case "New":
                loadRequests(AppConfig.baseUrl, AppConfig.interpreterRequestsAltPath, "New");
                break;
            case "Rejected":
                loadRequests(AppConfig.baseUrl, AppConfig.interpreterRequestsAltPath, "Rejected");
                break;
            case "Approved":
                loadRequests(AppConfig.baseUrl, AppConfig.interpreterRequestsAltPath, "Approved");
                break;
        }
    }

    private void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        Drawable actionbarBackground = getResources().getDrawable(R.drawable.current_shots_bar);
        actionBar.setBackgroundDrawable(actionbarBackground);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // up button in action bar clicked; go back
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loadRequests(String baseUrl, String requestsPath, final String status) {
        // The status is a path segment placed before requestsPath: for "Rejected" the URL is
        // baseUrl + "Rejected/" + requestsPath.
        final String url = baseUrl + status + "/" + requestsPath;
        Log.d("url ", url);
        loadRequestTask =
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            URL requestsUrl = new URL(url);
                            HttpURLConnection urlConnection = (HttpURLConnection) requestsUrl.openConnection();
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                            urlConnection.setRequestProperty("X-WSSE",
                                    AppConfig.computeWsseHeader(
                                            new AppPreferences(getApplicationContext()).getUserEmail(),
                                            new AppPreferences(getApplicationContext()).getPassword()));
                            urlConnection.setRequestMethod("GET");
                            responseBuilder = new StringBuilder();

                            // Only a 200 reply has its body read; any other code leaves
                            // responseBuilder empty, so the parse below fails and the screen
                            // closes with the network message.
                            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                                String line;
                                while ((line = in.readLine()) != null) {
                                    responseBuilder.append(line + "\n");
                                }
                                in.close();
                                System.out.println(responseBuilder.toString());
                            } else {
                                System.out.println(urlConnection.getResponseMessage());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        // Not cancelable; it closes in onPostExecute, or in onDestroy if the
                        // screen goes first.
                        progressDialog = new ProgressDialog(InterpreterViewActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.loading));
                        progressDialog.show();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        progressDialog.dismiss();
                        try {
                            loaded = true;
                            // An empty builder, or a null one, throws here and goes straight to
                            // the catch.
                            JSONArray jsonArray = new JSONArray(responseBuilder.toString());
                            Log.d("array ", "" + jsonArray);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                JSONObject jsonStatusObject = jsonObject.getJSONObject("status");

                                Log.d("training status", jsonStatusObject.getString("name"));
                                Log.d("training id", "" + jsonObject.getInt("interpreter_request_id"));
                                Log.d("training id", jsonObject.getString("created_at"));

                                InterpreterRequest interpreterRequest = new InterpreterRequest();
                                // interpreter_request_id, the status name and created_at are
                                // required. If one is missing, this throws, and any rows added
                                // before it stay in the shared list while the screen closes.
                                interpreterRequest.setRequestId(jsonObject.getInt("interpreter_request_id"));
                                interpreterRequest.setStatus(jsonStatusObject.getString("name"));
                                // Without offered_amount the amount stays 0; without country the
                                // country stays the empty string set by the constructor.
                                if (jsonObject.has("offered_amount"))
                                    interpreterRequest.setOfferedAmount(jsonObject.getInt("offered_amount"));
                                if (jsonObject.has("country"))
                                {
                                    JSONObject countryObject = jsonObject.getJSONObject("country");
                                    interpreterRequest.setCountry(countryObject.getString("country_name"));
                                }
                                interpreterRequest.setCreatedAt(jsonObject.getString("created_at"));

                                // Rejected requests go into rejectedInterpreterRequests and approved
                                // ones into approvedInterpreterRequests. contains() matches a request
                                // with the same id, so a request already listed is not added again.
                                switch (status) {
                                    case "New":
                                        if (!STApplication.newInterpreterRequests.contains(interpreterRequest))
                                            STApplication.newInterpreterRequests.add(interpreterRequest);
                                        break;
                                    case "Rejected":
                                        if (!STApplication.rejectedInterpreterRequests.contains(interpreterRequest))
                                            STApplication.rejectedInterpreterRequests.add(interpreterRequest);
                                        break;
                                    case "Approved":
                                        if (!STApplication.approvedInterpreterRequests.contains(interpreterRequest))
                                            STApplication.approvedInterpreterRequests.add(interpreterRequest);
                                        break;
                                }
                            }

                            // The adapter wraps the shared list itself, so it shows every request
                            // gathered since the main screen last cleared it, not just this reply.
                            switch (status) {
                                case "New":
                                    adapter = new InterpreterResultAdapter(InterpreterViewActivity.this, STApplication.newInterpreterRequests);
                                    break;
                                case "Rejected":
                                    adapter = new InterpreterResultAdapter(InterpreterViewActivity.this, STApplication.rejectedInterpreterRequests);
                                    break;
                                case "Approved":
                                    adapter = new InterpreterResultAdapter(InterpreterViewActivity.this, STApplication.approvedInterpreterRequests);
                                    break;
                            }

                            resultsListView = (ListView) findViewById(R.id.inProgressInterpreterResultsListView);
                            // A reply of an empty array leaves the list empty, and the empty view
                            // shows instead.
                            resultsListView.setEmptyView(findViewById(R.id.emptyInProgressInterpreterResultsView));
                            resultsListView.setAdapter(adapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(InterpreterViewActivity.this, getString(R.string.network_error),Toast.LENGTH_LONG).show();
                            // On return, the main screen's onResume clears all three lists, since
                            // the tap that opened this screen set refreshed to false.
                            finish();
                        }
                    }
                };
        loadRequestTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running belongs to this instance only: it is cancelled, so it neither
        // touches the destroyed screen nor adds to the shared list, and its dialog is closed.
        if (loadRequestTask != null)
            loadRequestTask.cancel(true);
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
