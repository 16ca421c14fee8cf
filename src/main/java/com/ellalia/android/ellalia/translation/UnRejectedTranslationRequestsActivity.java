/*
 * Shows one list of translation requests for a status chosen by the launching screen, fetching the
 * data from the server in the background. onCreate reads the title and status extras, shows a
 * progress dialog the user cannot cancel, and maps the status to one or two server path segments,
 * each fetched by its own AsyncTask. Each task sends a GET with an X-WSSE header, parses the JSON
 * result into TranslationRequest items and appends them to the matching shared STApplication list.
 * For any path other than New, the task then dismisses the dialog and binds a
 * TranslationResultAdapter over that shared list, and clicking a row opens the details screen.
 */
package com.ellalia.android.ellalia.translation;

import ae.ellalia.android.R;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.Credentials;
import com.ellalia.android.ellalia.STApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnRejectedTranslationRequestsActivity extends AppCompatActivity {
    private ListView resultsListView;
    private TranslationResultAdapter requestAdapter;
    private String title;
    private String status;
    private ProgressDialog progressDialog;
    /**
     * These are activity fields, so every load task started by loadRequests writes the same
     * response code and connection; each task disconnects the connection in its own finally block.
     */
    private int responseCode;
    private HttpURLConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_progress_translation_requests);
        //Get Screen title from the previous activity
        title = getIntent().getExtras().getString("title");
        //Get the requests status from the previous activity
        status = getIntent().getExtras().getString("status");
        // Must run after the title extra is read, because configureActionBar passes title to
        // setTitle.
        configureActionBar();
        //Progress Dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        // Stays visible until a load for a path other than New finishes.
        progressDialog.show();

        //Get the Server Url path depending on the requests status
        //To load a specific type of requests according to its status
        switch (status) {
            case "Accepted Requests":
                loadRequests("Approved");
                break;
            // In-progress combines two server lists. The New task only adds its items to
            // STApplication.inProgressRequests. The Processing task adds its own items, then
            // dismisses the dialog and binds the list over that combined shared list.
            case "InProgress Requests":
                loadRequests("New");
                loadRequests("Processing");
                break;
            case "Reviewed Requests":
                loadRequests("Reviewed");
                break;
            case "Completed Requests":
                loadRequests("Completed");
                break;
            // A status string with no case starts no load, so the dialog that cannot be cancelled
            // stays up.
            default:
                break;
        }
    }

    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(title);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    boolean dataLoaded=false;

    /**
     * statusPath is both the URL segment and the key that picks which shared STApplication list
     * receives and displays the items.
     */
    private void loadRequests(final String statusPath) {
        // Each call builds a new AsyncTask with its own responseBody, so the New and Processing
        // loads keep separate response bodies.
        new AsyncTask<Void, Void, Void>() {
            private StringBuilder responseBody;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    byte[] passwordSha1Hash = digest.digest("PASSWORD_PLACEHOLDER".getBytes());
                    String passwordSha1Base64 = Base64.encodeToString(passwordSha1Hash, Base64.NO_WRAP);
                    Credentials credentials = new Credentials("user@mail.example", passwordSha1Base64);

                    //Get the Server Url path depending on the requests status
                    //To load a specific type of requests according to its status
                    String userUrlPath = AppConfig.baseUrl + statusPath + "/" + AppConfig.translationRequestsPath;
                    // The URL is the base URL, then the status path, then a slash, then the
                    // requests path. For statusPath Reviewed this gives baseUrl + "Reviewed/" +
                    // translationRequestsPath.
                    URL translationRequestsUrl = new URL(userUrlPath);
                    connection = (HttpURLConnection) translationRequestsUrl.openConnection();
                    connection.setRequestProperty("Content-Type", "application/json");
                    // The header is built by AppConfig.computeWsseHeader from the email and
                    // password stored in AppPreferences.
                    connection.setRequestProperty("X-WSSE", AppConfig.computeWsseHeader(new AppPreferences(getApplicationContext()).getUserEmail(), new AppPreferences(getApplicationContext()).getPassword()));
                    connection.setRequestMethod("GET");
                    // getResponseCode sends the request and blocks until the server answers, which
                    // is why it runs in doInBackground and not on the main thread.
                    responseCode = connection.getResponseCode();

                    // This is created only after the request gets a response code. If an earlier
                    // step throws, responseBody stays null, and the parse in onPostExecute fails
                    // into its catch, which shows the network error and finishes the activity.
                    responseBody = new StringBuilder();

                    // Only a 200 response body is read. Any other code leaves responseBody empty,
                    // which the JSON parse in onPostExecute rejects, ending in the same
                    // network-error toast and finish.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                        String responseLine = null;
                        while ((responseLine = br.readLine()) != null) {
                            responseBody.append(responseLine + "\n");
                        }
                        br.close();
                        System.out.println("" + responseBody.toString());
                        Log.d("response ",responseBody.toString());
                    } else {
                        System.out.println(connection.getResponseMessage());
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                    progressDialog.dismiss();
                } finally {
                    // Also closes the response stream when reading it threw.
                    if (connection != null) connection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void params) {
                super.onPostExecute(params);
                //Dismiss Progress Dialog
                if(!statusPath.equalsIgnoreCase("New"))
                    progressDialog.dismiss();

                // Any JSON error or missing key below stops the whole batch. Items already added
                // to the shared list stay there, a network-error toast is shown and the activity
                // finishes.
                try {
                    JSONObject response = new JSONObject(responseBody.toString());
                    // A false state skips parsing but still binds the adapter below, so the screen
                    // shows whatever the shared list already holds, or its empty view.
                    if (response.getBoolean("state")) {
                        // The templates default to empty strings, so when the server leaves them
                        // out, the item URLs built below stay empty.
                        String domainName="",sourceFileUrl="",translatedFileUrl="";
                        if(response.has("domain_name")) {
                            domainName = response.getString("domain_name");
                            Log.d("domainName",domainName);
                        }

                        if(response.has("download_source_tmpl")) {
                            sourceFileUrl = response.getString("download_source_tmpl");
                            Log.d("sourceFileUrl",sourceFileUrl);
                        }
                        if(response.has("download_url_tmpl")) {
                            translatedFileUrl = response.getString("download_url_tmpl");
                            Log.d("translatedFileUrl",translatedFileUrl);
                        }

                        Log.d("domainName ", domainName);
                        dataLoaded = true;
                        JSONArray result = new JSONArray(response.getString("result"));
                        Log.d("array ", "" + result);
                        JSONObject object;
                        // Each result object becomes one TranslationRequest. The keys status_id,
                        // source_language, dest_languages, rejectReason, delivery_date and
                        // is_legal are read with getters that throw, so a single item missing one
                        // of them stops the batch.
                        for (int i = 0; i < result.length(); i++) {
                            String toLanguages = "";
                            //A request without a translated file of its own keeps file id 0
                            int translated_file_id = 0;
                            object = (JSONObject) result.get(i);
                            JSONObject statusObject = object.getJSONObject("status_id");
                            Log.d("training status", statusObject.getString("name"));
                            String fromLanguage = object.getJSONObject("source_language").getString("name");
                            JSONArray destLanguagesJsonArray = new JSONArray(object.getString("dest_languages"));
                            Log.d("training id", "" + object.getInt("translation_request_id"));
                            // Joins the destination names with commas and no trailing comma. For
                            // example, Arabic and French give "Arabic,French", and the languages
                            // field becomes "English -> Arabic,French" when the source is English.
                            for (int x = 0; x < destLanguagesJsonArray.length(); x++) {
                                JSONObject lang = (JSONObject) destLanguagesJsonArray.get(x);
                                if (x == destLanguagesJsonArray.length() - 1) {
                                    toLanguages += lang.getString("name");
                                } else
                                    toLanguages += lang.getString("name") + ",";
                            }
                            TranslationRequest item = new TranslationRequest();
                            item.setId(object.getInt("translation_request_id"));
                            item.setCreatedAt(object.getString("created_at"));

                            if(object.has("offered_amount"))
                                item.setOfferedAmount(object.getInt("offered_amount"));

                            item.setRejectReason(object.getString("rejectReason"));

                            item.setDeliveryDate(object.getString("delivery_date"));

                            // Every item gets the same localized category string rather than a
                            // value from the server.
                            item.setCategory(getString(R.string.others));

                            // A translated file id is taken only when the server status name is
                            // Completed, and only from the first entry of
                            // translation_request_file. An empty array there throws and stops the
                            // batch.
                            if(object.has("translation_request_file") && statusObject.getString("name").equalsIgnoreCase("Completed")){
                                JSONArray translatedFilePathJson = object.getJSONArray("translation_request_file");
                                Log.d("translatedFilePathJson",""+translatedFilePathJson);
                                translated_file_id = translatedFilePathJson.getJSONObject(0).getInt("file_id");
                            }
                            // Fills the URL templates for each item. With id 42,
                            // TRANSLATION_REQUEST_ID in the source template becomes 42, and
                            // FILE_Id in the download template becomes the file id, or 0 when the
                            // request has none.
                            item.setSourceFileUrl(sourceFileUrl.replace("TRANSLATION_REQUEST_ID",""+object.getInt("translation_request_id")));
                            item.setTranslatedFileUrl(translatedFileUrl.replace("FILE_Id",""+translated_file_id));

                            // New and Processing items keep this server status name. The other
                            // paths overwrite it below with a fixed label such as Accepted.
                            item.setStatus(statusObject.getString("name"));
                            item.setLegal(object.getBoolean("is_legal"));

                            Log.d("languages ", fromLanguage + " -> " + toLanguages);
                            item.setLanguages(fromLanguage + " -> " + toLanguages);

                            // Sends the item to the shared list named by statusPath; the contains
                            // check stops the same object from being added twice.
                            switch (statusPath) {
                                case "New":
                                    if (!STApplication.inProgressRequests.contains(item))
                                        STApplication.inProgressRequests.add(item);
                                    break;
                                case "Processing":
                                    if (!STApplication.inProgressRequests.contains(item))
                                        STApplication.inProgressRequests.add(item);
                                    break;
                                case "Rejected":
                                    if (!STApplication.rejectedRequests.contains(item)) {
                                        item.setStatus("Rejected");
                                        STApplication.rejectedRequests.add(item);
                                    }
                                    break;
                                case "Approved":
                                    if (!STApplication.acceptedRequests.contains(item)) {
                                        item.setStatus("Accepted");
                                        STApplication.acceptedRequests.add(item);
                                    }
                                    break;
                                case "Reviewed":
                                    if (!STApplication.reviewedRequests.contains(item)) {
                                        item.setStatus("Reviewed");
                                        STApplication.reviewedRequests.add(item);
                                    }
                                    break;
                                case "Completed":
                                    if (!STApplication.completedRequests.contains(item)) {
                                        item.setStatus("Completed");
                                        STApplication.completedRequests.add(item);
                                    }
                                    break;
                                default:
                                    break;
                            }


                        }
                    }

                    // New has no case here, so its task leaves requestAdapter unset and skips the
                    // list setup below. The Processing task binds the same inProgressRequests list
                    // instead.
                    switch (statusPath) {
                        case "Processing":
                            requestAdapter = new TranslationResultAdapter(UnRejectedTranslationRequestsActivity.this, STApplication.inProgressRequests);
                            break;
                        case "Approved":
                            requestAdapter = new TranslationResultAdapter(UnRejectedTranslationRequestsActivity.this, STApplication.acceptedRequests);
                            break;
                        case "Reviewed":
                            requestAdapter = new TranslationResultAdapter(UnRejectedTranslationRequestsActivity.this, STApplication.reviewedRequests);
                            break;
                        case "Completed":
                            requestAdapter = new TranslationResultAdapter(UnRejectedTranslationRequestsActivity.this, STApplication.completedRequests);
                            break;
                        default:
                            break;
                    }
                    if(!statusPath.equalsIgnoreCase("New")) {
                        resultsListView = (ListView) findViewById(R.id.translationResultsListView);
                        resultsListView.setEmptyView(findViewById(R.id.emptyTranslationResultsView));
                        // The adapter wraps the shared STApplication list itself, and setEmptyView
                        // shows the empty-results view whenever that list has no rows.
                        resultsListView.setAdapter(requestAdapter);

                        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                Intent moveToTranslationRequestDetails = new Intent(UnRejectedTranslationRequestsActivity.this
                                        , TranslationRequestDetailsActivity.class);
                                // The position indexes the shared list this adapter wraps, and
                                // status names which of those lists it is, so both go to the
                                // details screen.
                                moveToTranslationRequestDetails.putExtra("position", position);
                                moveToTranslationRequestDetails.putExtra("title", title);
                                moveToTranslationRequestDetails.putExtra("status", status);
                                startActivity(moveToTranslationRequestDetails);
                            }
                        });

                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // Covers both a failed download and a malformed body; finish then closes this
                    // screen.
                    Toast.makeText(UnRejectedTranslationRequestsActivity.this ,getString(R.string.network_error) , Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        }.execute();
    }


}
