/*
 * Decides which screen opens at launch and loads the country and language lists that the rest of
 * the app reads from STApplication. On a first run it fetches countries on a worker thread, stores
 * them in countriesTable and the lists, then fetches languages the same way, clears the first-run
 * flag and opens ChooseLanguageActivity. A failed request, or one that returns no rows, closes the
 * splash with the network error. On later runs it waits two seconds, reloads both lists from the
 * local tables and routes by stored state. When the user is logged in, it fetches their
 * translation requests to fill the request and offer lists before opening the offers or home
 * screen. The database opened in onCreate and the response fields are shared by onCreate, the
 * delayed runnable and the background tasks.
 */
package com.ellalia.android.ellalia;

import ae.ellalia.android.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ellalia.android.ellalia.database.DatabaseHelper;
import com.ellalia.android.ellalia.home.HomeScreen;
import com.ellalia.android.ellalia.offer.OfferActivity;
import com.ellalia.android.ellalia.offer.OfferItem;
import com.ellalia.android.ellalia.registeration.CodeVerification;
import com.ellalia.android.ellalia.registeration.LoginActivity;
import com.ellalia.android.ellalia.translation.TranslationRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class STSplashActivity extends Activity {

    /**
     * Delay before the stored lists are read on a later run; the first-run path starts its request
     * without waiting.
     */
    private final int splashDelayMillis = 2000;

    /**
     * Opened once in onCreate. It is read on the main thread by the delayed runnable and written
     * from the worker threads of both fetch tasks.
     */
    private SQLiteDatabase database;
    private AppPreferences preferences;
    /**
     * Filled in the background step of fetchTranslationRequests and parsed in its onPostExecute.
     * It stays null if an exception is thrown before it is assigned, for example when no password
     * is stored, and the parse then throws into the error path.
     */
    private StringBuilder responseBuilder;
    /**
     * connection and responseCode are assigned only by fetchTranslationRequests; the country and
     * language tasks use locals with the same names.
     */
    private HttpURLConnection connection;
    private int responseCode;

    /**
     * Every path ends by starting another screen or finishing. A first run whose country or
     * language request fails closes with the network error, as a start without network does.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_st_splash);
        preferences = new AppPreferences(this);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        // Reads the device's ANDROID_ID for the debug log only; nothing else here uses it.
        String android_id = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("android_token", android_id);

        DatabaseHelper helper = new DatabaseHelper(this);
        // Must be open before any branch below runs, since both the runnable and the fetch tasks
        // use this field.
        database = helper.getWritableDatabase();

        /**
         * On the first run the countries and languages are fetched from the server and saved into the database,
         * otherwise they are loaded from the database into the application lists.
         */
        if (AppConfig.getActiveNetworkInfo(getApplicationContext()) == null) {
            Toast.makeText(STSplashActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Stays true until fetchLanguages stores at least one language, so a launch that
            // failed in either request repeats both requests next time.
            if (preferences.isFirstTime()) {
                if (AppConfig.getActiveNetworkInfo(getApplicationContext()) == null) {
                    Toast.makeText(STSplashActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    fetchCountries(AppConfig.baseUrl + AppConfig.allActiveCountriesPath);
                    Log.d("firstTime", "");
                }
            } else {
                // The Handler is built on the main thread, so the runnable, with its database
                // queries and routing, runs there after splashDelayMillis.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The lists are appended to without being cleared, and the maps keep the
                        // last _id seen for a repeated name. Empty tables leave the lists empty,
                        // and routing still goes on.
                        Cursor cursor = database.rawQuery("SELECT * FROM countriesTable", null);
                        while (cursor.moveToNext()) {
                            // Each row adds to activeCountryNames, activeCountryIds and
                            // countryIdsByName together. The same index in activeCountryNames and
                            // activeCountryIds therefore pairs a country name with its _id, as
                            // long as both lists always grow together.
                            STApplication.activeCountryNames.add(cursor.getString(cursor.getColumnIndex("countryName")));
                            STApplication.activeCountryIds.add(cursor.getString(cursor.getColumnIndex("_id")));
                            STApplication.countryIdsByName.put(cursor.getString(cursor.getColumnIndex("countryName")),
                                    cursor.getString(cursor.getColumnIndex("_id")));
                            Log.d("countryNameIs", cursor.getString(cursor.getColumnIndex("countryName")));
                        }
                        cursor.close();


                        Cursor languageCursor = database.rawQuery("SELECT * FROM languagesTable", null);
                        while (languageCursor.moveToNext()) {
                            // Same pattern for languages: activeLanguageNames holds names,
                            // activeLanguageIds holds _id values, and languageIdsByName maps each
                            // name to its _id.
                            STApplication.activeLanguageNames.add(languageCursor.getString(languageCursor.getColumnIndex("name")));
                            STApplication.activeLanguageIds.add(languageCursor.getString(languageCursor.getColumnIndex("_id")));
                            STApplication.languageIdsByName.put(languageCursor.getString(languageCursor.getColumnIndex("name")),
                                    languageCursor.getString(languageCursor.getColumnIndex("_id")));
                            Log.d("languageNameIs", languageCursor.getString(languageCursor.getColumnIndex("name")));
                        }
                        languageCursor.close();

                        Log.w("all arraies size", STApplication.activeCountryIds.size() + "," + STApplication.activeCountryNames.size() + "," + STApplication.activeLanguageNames.size() + "," + STApplication.activeLanguageIds.size());
                        // route the user by the stored verification code, e-mail and login state.
                        if (preferences.getVerificationCode() != null) {
                            Intent intent = new Intent(STSplashActivity.this, CodeVerification.class);
                            startActivity(intent);
                            finish();
                        } else {
                            if (preferences.getUserEmail() == null) {
                                Intent intent = new Intent(STSplashActivity.this, ChooseLanguageActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // The logged-in branch starts a network fetch that opens the next
                                // screen with task-clearing flags and has no finish call here. The
                                // logged-out branch opens LoginActivity.
                                if (preferences.isUserLoggedIn()) {
                                    // fetch the offers and start the home screen or the offers screen.
                                    fetchTranslationRequests();
                                } else {
                                    Intent intent = new Intent(STSplashActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }
                }, splashDelayMillis);
            }
        }
    }

    /**
     * this method is used to fetch the countries from the server.
     *
     * @param urlPath the countries endpoint
     */
    public void fetchCountries(String urlPath) {
        // Set when the countries are stored and the languages request has started.
        final boolean[] statusCountries = {false};
        // doInBackground runs on a worker thread, and onPostExecute runs on the main thread after
        // it returns. statusCountries is a one-element array because the anonymous task cannot
        // assign a captured local, and the array carries the outcome from one step to the other.
        new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // This GET is signed with the shared API account, not the user's credentials.
                    HttpURLConnection connection = (HttpURLConnection) new URL(urlPath).openConnection();

                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty(
                            "X-WSSE", AppConfig.computeWsseHeader(AppConfig.apiUsername, AppConfig.apiPassword));
                    connection.setRequestMethod("GET");

                    StringBuilder builder = new StringBuilder();
                    // getResponseCode sends the request. Any status other than 200 prints the
                    // message and leaves the first-run flag set, so the next launch tries again.
                    int responseCode = connection.getResponseCode();
                    Log.d("result ", responseCode + "");
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line + "\n");
                        }

                        reader.close();
                        System.out.println("" + builder.toString());

                        // The body must be a JSON array whose objects each have "country",
                        // "country_id" and "country_name". A missing key or any other shape throws
                        // a JSONException, the catch prints it, and the flag stays false.
                        JSONArray jsonArray = new JSONArray(builder.toString());
                        JSONObject jsonObject = new JSONObject();
                        ArrayList<String> ids = new ArrayList<>();
                        ArrayList<String> countries = new ArrayList<>();
                        ArrayList<String> countryNames = new ArrayList<>();

                        // The three lists grow in step, so one index stands for one country. Two
                        // objects give three lists of size two, and index 0 holds the values from
                        // the first object.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            countries.add(jsonObject.getString("country"));
                            ids.add(jsonObject.getString("country_id"));
                            countryNames.add(jsonObject.getString("country_name"));

                        }

                        // An empty array inserts nothing and leaves statusCountries false, so
                        // onPostExecute shows the error just as it does for a failed request.
                        if (countries.size() > 0) {
                            for (int i = 0; i < countries.size(); i++) {
                                ContentValues values = new ContentValues();
                                values.put("country", countries.get(i));
                                values.put("_id", ids.get(i));
                                values.put("countryName", countryNames.get(i));

                                // insert returns -1 instead of throwing when a row cannot be
                                // stored, for instance on a table constraint, and the loop goes on
                                // with the next country.
                                database.insert("countriesTable", null, values);
                            }

                            // Reads back the whole table rather than the parsed lists, so the
                            // in-memory lists hold every stored row, including rows kept from an
                            // earlier launch.
                            Cursor cursor = database.rawQuery("SELECT * FROM countriesTable", null);
                            while (cursor.moveToNext()) {
                                STApplication.activeCountryNames.add(cursor.getString(cursor.getColumnIndex("countryName")));
                                STApplication.activeCountryIds.add(cursor.getString(cursor.getColumnIndex("_id")));
                                STApplication.countryIdsByName.put(cursor.getString(cursor.getColumnIndex("countryName")),
                                        cursor.getString(cursor.getColumnIndex("_id")));
                                Log.d("countryNameIs", cursor.getString(cursor.getColumnIndex("countryName")));
                            }
                            cursor.close();

                            // Started from this worker thread. On success this task's
                            // onPostExecute does nothing, and the languages task's onPostExecute
                            // picks the next screen.
                            fetchLanguages(AppConfig.baseUrl + AppConfig.allActiveLanguagesPath);
                            statusCountries[0] = true;
                        }

                        Log.w("all arraies size", "" + countries.size() + "," + ids.size() + "," + countryNames.size());
                    } else {
                        System.out.println(connection.getResponseMessage());
                    }
                } catch (Exception e) {
                    // Any failure, whether network or parsing, is printed and leaves
                    // statusCountries false for the post step to read.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Only failure is handled here; on success, fetchLanguages closes the splash
                // itself.
                if (!statusCountries[0]) {
                    Toast.makeText(STSplashActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }.execute();
    }

    /**
     * this method is used to fetch the languages from the server.
     *
     * @param urlPath the languages endpoint
     */
    public void fetchLanguages(String urlPath) {
        // Uses the same one-element-array pattern as statusCountries and is set only once the
        // languages are stored.
        final boolean[] statusLang = {false};
        new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(urlPath).openConnection();

                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty(
                            "X-WSSE", AppConfig
                                    .computeWsseHeader(AppConfig.apiUsername, AppConfig.apiPassword));
                    connection.setRequestMethod("GET");

                    StringBuilder builder = new StringBuilder();
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line + "\n");
                        }

                        reader.close();
                        System.out.println("" + builder.toString());

                        // Each object must have "id", "name" and "code"; any parse failure leaves
                        // statusLang false.
                        JSONArray jsonArray = new JSONArray(builder.toString());
                        JSONObject jsonObject = new JSONObject();
                        ArrayList<String> ids = new ArrayList<>();
                        ArrayList<String> names = new ArrayList<>();
                        ArrayList<String> codes = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            ids.add(jsonObject.getString("id"));
                            names.add(jsonObject.getString("name"));
                            codes.add(jsonObject.getString("code"));

                        }

                        // With no languages, the first-run flag is not changed, while the
                        // countries inserted by fetchCountries stay in their table.
                        if (names.size() > 0) {
                            for (int i = 0; i < names.size(); i++) {
                                ContentValues values = new ContentValues();
                                values.put("_id", ids.get(i));
                                values.put("name", names.get(i));
                                values.put("code", codes.get(i));

                                database.insert("languagesTable", null, values);
                            }

                            Cursor languageCursor = database.rawQuery("SELECT * FROM languagesTable", null);
                            while (languageCursor.moveToNext()) {
                                STApplication.activeLanguageNames.add(languageCursor.getString(languageCursor.getColumnIndex("name")));
                                STApplication.activeLanguageIds.add(languageCursor.getString(languageCursor.getColumnIndex("_id")));
                                STApplication.languageIdsByName.put(languageCursor.getString(languageCursor.getColumnIndex("name")),
                                        languageCursor.getString(languageCursor.getColumnIndex("_id")));
                                Log.d("languageNameIs", languageCursor.getString(languageCursor.getColumnIndex("name")));
                            }
                            languageCursor.close();
                            // The first-run flag is cleared only here, after both tables have
                            // rows, so each later launch takes the stored-data path.
                            preferences.setFirstTime(false);
                            statusLang[0] = true;
                        }

                        Log.w("all arraies size", "" + STApplication.activeCountryIds.size() + "," + STApplication.activeCountryNames.size() + "," + STApplication.activeLanguageNames.size() + "," + STApplication.activeLanguageIds.size());

                    } else {
                        System.out.println(connection.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // once the languages are stored, let the user choose a language.
                if (statusLang[0]) {
                    Intent intent = new Intent(STSplashActivity.this, ChooseLanguageActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(STSplashActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }.execute();
    }

    /**
     * this method is used to fetch the translation requests for this user from the server.
     */
    private void fetchTranslationRequests() {
        new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String urlPath = AppConfig.baseUrl + AppConfig.translationRequestsPath;
                    URL requestUrl = new URL(urlPath);
                    Log.d("url ", urlPath);
                    connection = (HttpURLConnection) requestUrl.openConnection();

                    connection.setRequestProperty("Content-Type", "application/json");
                    // Signed with the stored user e-mail and password rather than the API account.
                    // If no password is stored, computeWsseHeader throws on null, the catch prints
                    // it, and responseBuilder stays unassigned.
                    connection.setRequestProperty(
                            "X-WSSE", AppConfig
                                    .computeWsseHeader(new AppPreferences(getApplicationContext()).getUserEmail(), new AppPreferences(getApplicationContext()).getPassword()));
                    connection.setRequestMethod("GET");

                    // Sends the request; the status and body are kept in fields for onPostExecute.
                    responseCode = connection.getResponseCode();

                    Log.d("resonse code ", responseCode + "");
                    // A fresh builder is made on each call. A non-200 status leaves it empty, and
                    // parsing the empty text below throws into the error path.
                    responseBuilder = new StringBuilder();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            responseBuilder.append(line + "\n");
                        }

                        reader.close();

                        System.out.println("" + responseBuilder.toString());
                        Log.d("response ", responseBuilder.toString());

                    } else {
                        System.out.println(connection.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after doInBackground returns, so it reads the fields
                // that were written there.
                super.onPostExecute(aVoid);

                try {
                    // The reply must be an object with a boolean "state". If state is false, the
                    // parse succeeds but nothing is added, and the routing below goes on with
                    // whatever offers are already held.
                    JSONObject jsonObject = new JSONObject(responseBuilder.toString());
                    if (jsonObject.getBoolean("state") == true) {
                        // getString coerces the value to text, so "result" parses here whether the
                        // server sends an array or a string holding array text.
                        JSONArray resultArray = new JSONArray(jsonObject.getString("result"));

                        Log.d("array ", "" + resultArray);
                        JSONArray approvedArray = new JSONArray();
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject resultObject = (JSONObject) resultArray.get(i);
                            // Each request must carry status_id, source_language and
                            // dest_languages. A missing one throws and stops the whole loop, and
                            // items already added to the lists stay there.
                            JSONObject statusObject = resultObject.getJSONObject("status_id");
                            Log.d("training status", statusObject.getString("name"));
                            String sourceLanguageName = resultObject.getJSONObject("source_language").getString("name");

                            JSONArray destArray = new JSONArray(resultObject.getString("dest_languages"));
                            Log.d("training id", resultObject.getInt("translation_request_id") + "");
                            Log.d("training id", resultObject.getString("created_at"));
                            String destLanguageNames = "";
                            // Joins destination names with commas and no trailing comma. A source
                            // of English with destinations French and German gives the label
                            // "English -> French,German".
                            for (int j = 0; j < destArray.length(); j++) {
                                JSONObject destObject = (JSONObject) destArray.get(j);
                                if (j == destArray.length() - 1)
                                    destLanguageNames += destObject.getString("name");
                                else
                                    destLanguageNames += destObject.getString("name") + ",";
                            }

                            TranslationRequest item = new TranslationRequest();
                            item.setId(resultObject.getInt("translation_request_id"));
                            item.setCreatedAt(resultObject.getString("created_at"));
                            item.setRejectReason(resultObject.getString("rejectReason"));
                            item.setDeliveryDate(resultObject.getString("delivery_date"));
                            item.setSourceFileUrl(resultObject.getString("file_path"));
                            // getBoolean accepts a JSON boolean or the strings "true" and "false";
                            // anything else throws.
                            item.setLegal(resultObject.getBoolean("is_legal"));

                            Log.d("languages ", sourceLanguageName + " -> " + destLanguageNames);
                            item.setLanguages(sourceLanguageName + " -> " + destLanguageNames);

                            // New and Processing both land in inProgressRequests as "In Progress",
                            // and any other status name is ignored. Each contains check keeps an
                            // item equal to one already held from being added again.
                            switch (statusObject.getString("name")) {
                                case "New":
                                    if (!STApplication.inProgressRequests.contains(item)) {
                                        item.setStatus("In Progress");
                                        STApplication.inProgressRequests.add(item);
                                    }
                                    break;
                                case "Processing":
                                    if (!STApplication.inProgressRequests.contains(item)) {
                                        item.setStatus("In Progress");
                                        STApplication.inProgressRequests.add(item);
                                    }
                                    break;
                                case "Rejected":
                                    if (!STApplication.rejectedRequests.contains(item)) {
                                        item.setStatus("Rejected");
                                        STApplication.rejectedRequests.add(item);
                                    }
                                    break;
                                case "Approved":
                                    if (!STApplication.acceptedRequests.contains(item)) {
                                        item.setStatus("Approved");
                                        STApplication.acceptedRequests.add(item);
                                        // Only approved requests newly added to acceptedRequests
                                        // are collected for the offers below.
                                        approvedArray.put(resultObject);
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
                            }
                        }

                        // Offers come only from the approved requests gathered above that carry an
                        // offered_amount.
                        JSONObject internalObject = new JSONObject();

                        for (int i = 0; i < approvedArray.length(); i++) {
                            internalObject = approvedArray.getJSONObject(i);
                            // isNull is true both for a missing key and for JSON null, so either
                            // case skips the request.
                            if (!internalObject.isNull("offered_amount")) {
                                OfferItem item = new OfferItem();
                                // The id and is_legal are taken as text here, so an id of 12
                                // becomes "12" and a boolean true becomes "true".
                                item.setRequestId(internalObject.getString("translation_request_id"));
                                // The shipping address and country come from preferences, not from
                                // the reply. The country is the value saved by setSelectedCountry,
                                // and either value may be null.
                                item.setShippingAddress(preferences.getShippingAddress());
                                item.setLegal(internalObject.getString("is_legal"));
                                item.setOfferedAmount(internalObject.getString("offered_amount"));
                                item.setCountryCode(preferences.getSelectedCountry());
                                item.setCreatedAt(internalObject.getString("created_at"));
                                item.setDeliveryDate(internalObject.getString("delivery_date"));

                                String sourceLanguageName = internalObject.getJSONObject("source_language").getString("name");

                                JSONArray destArray = new JSONArray(internalObject.getString("dest_languages"));
                                String destLanguageNames = "";
                                for (int j = 0; j < destArray.length(); j++) {
                                    JSONObject destObject = (JSONObject) destArray.get(j);
                                    if (j == destArray.length() - 1)
                                        destLanguageNames += destObject.getString("name");
                                    else
                                        destLanguageNames += destObject.getString("name") + ",";
                                }
                                item.setLanguages(sourceLanguageName + " -> " + destLanguageNames);

                                // offers is only appended to in this class, so the size test below
                                // also counts offers from earlier passes.
                                STApplication.offers.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The splash closes with the error; the routing below is not reached.
                    e.printStackTrace();
                    Toast.makeText(STSplashActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // Any offer opens OfferActivity, and no offers opens HomeScreen.
                // FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK clears the target task
                // before starting, which removes the splash when it shares that task, and this
                // path calls no finish().
                if (STApplication.offers.size() > 0) {
                    Intent intent = new Intent(STSplashActivity.this, OfferActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(STSplashActivity.this, HomeScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }.execute();
    }
}
