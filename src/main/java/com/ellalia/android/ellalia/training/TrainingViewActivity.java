/*
 * Shows the training requests of one status in a list, fetching them from the server on a
 * background thread each time the screen opens. onCreate reads the status from the launching
 * intent's extras and calls loadTrainings. That method's task shows a blocking progress dialog and
 * reads the response into responseBody. Back on the main thread, it parses the body into
 * TrainingRequest rows, merges them into the matching static list in STApplication and binds a
 * TrainingResultAdapter over that list. Any failure in parsing or binding shows a network error
 * toast and closes the screen.
 */
package com.ellalia.android.ellalia.training;

import ae.ellalia.android.R;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.STApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainingViewActivity extends AppCompatActivity {

    private ListView resultsList;
    private TrainingResultAdapter adapter;
    private ProgressDialog progressDialog;
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Written by the background step and read by onPostExecute. It is reset to empty at the start
     * of each request, and is still null if the connection failed before that on a first load.
     */
    private StringBuilder responseBody;
    public boolean loaded;

    private String status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_training_view);

        setupActionBar();

        Bundle bundle = getIntent().getExtras();

        // Expects a "status" extra. "New" and "Open" both fetch open requests, and any other value
        // starts no load, leaving the list unbound.
        status = bundle.getString("status");

        switch (status) {
            case "New":
                loadTrainings(AppConfig.baseUrl, AppConfig.trainingRequestsAltPath, "Open");
                break;
            case "Open":
                loadTrainings(AppConfig.baseUrl, AppConfig.trainingRequestsAltPath, "Open");
                break;
            case "Accepted":
                loadTrainings(AppConfig.baseUrl, AppConfig.trainingRequestsAltPath, "Accepted");
                break;
            case "Returned":
                loadTrainings(AppConfig.baseUrl, AppConfig.trainingRequestsAltPath, "Returned");
                break;
        }

    }

    private void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title comes from the "requestTitle" extra of the launching intent.
        setTitle(getIntent().getExtras().getString("requestTitle"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow in the action bar acts as the back key.
        if (id == android.R.id.home) {

            super.onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void loadTrainings(String baseUrl, String requestsPath, final String requestStatus) {

        // The status is part of the path: for "Accepted" the address is baseUrl + "Accepted/" +
        // requestsPath, so baseUrl must end where a status segment can follow.
        final String statusUrl = baseUrl + requestStatus + "/" + requestsPath;

        Log.d("url ", statusUrl);


        loadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(TrainingViewActivity.this);

                // Not cancelable, so the user cannot dismiss it and act on the screen before the
                // list is bound. It is dismissed in onPostExecute or onDestroy.
                progressDialog.setCancelable(false);

                progressDialog.setMessage(getString(R.string.loading));

                progressDialog.show();
            }


            @Override
            protected Void doInBackground(Void... params) {

                URL url;
                HttpURLConnection connection = null;

                try {
                    url = new URL(statusUrl);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Content-Type", "application/json");

                    // Each request carries an X-WSSE header computed from the email and password
                    // saved in AppPreferences.
                    connection.setRequestProperty("X-WSSE",
                            AppConfig.computeWsseHeader(
                                    new AppPreferences(getApplicationContext()).getUserEmail(),
                                    new AppPreferences(getApplicationContext()).getPassword()));

                    connection.setRequestMethod("GET");

                    responseBody = new StringBuilder();
                    // Only a 200 response fills the body. Any other code leaves it empty, which
                    // the JSON parse later rejects, so the user sees the network error toast.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(connection.getInputStream(), "utf-8"));
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Newlines are put back between lines, and JSON parsing ignores them.
                            responseBody.append(line + "\n");
                        }
                        br.close();

                        System.out.println(responseBody.toString());

                    } else {
                        System.out.println(connection.getResponseMessage());
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Also closes the response stream when reading it threw.
                    if (connection != null) connection.disconnect();
                }

                // Errors are only printed here; onPostExecute meets them as an empty or null body.
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                progressDialog.dismiss();

                try {
                    loaded = true;

                    // The body must be a JSON array. An empty body, a null body or any other text
                    // throws here and lands in the catch below.
                    JSONArray array = new JSONArray(responseBody.toString());

                    Log.d("array ", "" + array);

                    // Each element needs a status object with a name, plus training_request_id,
                    // month and training_type. A missing key throws and stops the loop, but rows
                    // added before it stay in the shared list.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);

                        JSONObject statusObject = object.getJSONObject("status");
                        String statusName = statusObject.getString("name");


                        Log.d("training status", statusName);

                        Log.d("training id", "" + object.getInt("training_request_id"));
                        Log.d("training id", object.getString("month"));


                        TrainingRequest training = new TrainingRequest();
                        training.setRequestId(object.getInt("training_request_id"));
                        training.setMonth(object.getString("month"));
                        training.setTrainingType(object.getString("training_type"));

                        // Open, Accepted and Returned rows each go to their own list. These lists
                        // are static, so they outlive this activity.
                        switch (requestStatus) {
                            case "New":
                                // contains compares ids only, so a request already in the list
                                // keeps its old month and type even if the server now sends new
                                // values.
                                if (!STApplication.openTrainingRequests.contains(training)) {

                                    Log.d("caseNew", "in");

                                    STApplication.openTrainingRequests.add(training);

                                }
                                break;
                            case "Open":
                                if (!STApplication.openTrainingRequests.contains(training)) {

                                    STApplication.openTrainingRequests.add(training);

                                }
                                break;
                            case "Accepted":

                                if (!STApplication.acceptedTrainingRequests.contains(training)) {

                                    STApplication.acceptedTrainingRequests.add(training);

                                }
                                break;
                            case "Returned":

                                if (!STApplication.returnedTrainingRequests.contains(training)) {

                                    STApplication.returnedTrainingRequests.add(training);

                                }
                                break;
                        }
                    }


                    // The adapter is built directly over the shared list, so the screen shows
                    // every row that list holds, including rows it held before this load.
                    switch (requestStatus) {
                        case "New":
                            adapter = new TrainingResultAdapter(TrainingViewActivity.this, STApplication.openTrainingRequests);
                            break;
                        case "Open":
                            adapter = new TrainingResultAdapter(TrainingViewActivity.this, STApplication.openTrainingRequests);
                            break;
                        case "Accepted":
                            adapter = new TrainingResultAdapter(TrainingViewActivity.this, STApplication.acceptedTrainingRequests);
                            break;
                        case "Returned":
                            adapter = new TrainingResultAdapter(TrainingViewActivity.this, STApplication.returnedTrainingRequests);
                            break;
                    }

                    resultsList = (ListView) findViewById(R.id.trainingResultsListView);


                    // With zero rows the empty view is shown in place of the list.
                    resultsList.setEmptyView(findViewById(R.id.emptyTrainingResultsView));

                    resultsList.setAdapter(adapter);


                } catch (Exception e) {
                    e.printStackTrace();

                    // Any exception from parsing or binding ends here: the user sees a toast and
                    // the screen closes, since there is nothing to show.
                    Toast.makeText(TrainingViewActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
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
