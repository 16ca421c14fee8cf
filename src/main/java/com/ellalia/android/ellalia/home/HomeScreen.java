/*
 * Shows the home menu as a six-cell grid and sends each tap, by position, to the matching section
 * screen; labels, iconIds, gridBackgrounds and the click switch all use the same position order,
 * so they must change together. On create it also asks for runtime permissions, one request per
 * start. The action-bar logout item runs a background POST that unregisters this device's token.
 * Only an HTTP 200 reply sets logoutSucceeded, and then the UI thread clears the stored token and
 * logged-in flag and replaces this screen with the login screen.
 */
package com.ellalia.android.ellalia.home;

import ae.ellalia.android.R;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.ContactUsActivity;
import com.ellalia.android.ellalia.equipment.EquipmentsMainScreenActivity;
import com.ellalia.android.ellalia.interpreter.InterpreterMainScreenActivity;
import com.ellalia.android.ellalia.registeration.LoginActivity;
import com.ellalia.android.ellalia.settings.SettingsActivity;
import com.ellalia.android.ellalia.training.TrainingMainScreenActivity;
import com.ellalia.android.ellalia.translation.TranslationsMainScreenActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class HomeScreen extends AppCompatActivity {

    /**
     * Icon for each cell, in the same order as labels: interpreters, translations, equipment,
     * training, settings, contact us.
     */
    int[] iconIds = new int[]{R.drawable.interpreter_icon_selector,
            R.drawable.translation_icon_selector, R.drawable.equipment_icon_selector,
            R.drawable.traning_icon_selector, R.drawable.settings_icon_selector,
            R.drawable.contact_us_icon_selector};
    String[] labels;
    /**
     * Six entries, one per cell; all use the same selector, and onCreate loads each into its own
     * entry of drawables.
     */
    int[] gridBackgrounds = new int[]{R.drawable.grid_item_selector,
            R.drawable.grid_item_selector,
            R.drawable.grid_item_selector, R.drawable.grid_item_selector,
            R.drawable.grid_item_selector, R.drawable.grid_item_selector};
    ArrayList<Drawable> drawables;

    GridView gridView;
    private ProgressDialog progressDialog;
    /**
     * Written by the background thread only when the unregister call answers 200, and read by
     * onPostExecute on the UI thread; nothing sets it back to false.
     */
    private boolean logoutSucceeded;
    private AppPreferences session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        // Built on the application context; the logout task reads the device token from it and
        // clears that token on success.
        session = new AppPreferences(getApplicationContext());

        // Filled here rather than at the field, because string resources need the activity's
        // context, which exists only once the activity is created.
        labels = new String[]{
                getString(R.string.interpreters), getString(R.string.translations),
                getString(R.string.equipment), getString(R.string.training),
                getString(R.string.settings), getString(R.string.contact_us)
        };
        setupActionBar();

        drawables = new ArrayList<>();

        // Context.getDrawable(int) exists from API 21 (Lollipop); older devices take the Resources
        // method instead. Either way drawables ends with six entries in gridBackgrounds order.
        for (int i = 0; i < gridBackgrounds.length; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawables.add(getDrawable(gridBackgrounds[i]));
            } else {
                drawables.add(getResources().getDrawable(gridBackgrounds[i]));
            }
        }
        HomeGridAdapter adapter = new HomeGridAdapter(HomeScreen.this, labels, iconIds, drawables);
        gridView = (GridView) findViewById(R.id.homeGridView);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the labels order; with no default branch, a position outside 0
                // to 5 does nothing. The intent variable is declared in case 0 and reassigned in
                // the later cases, which share the switch's scope.
                switch (position) {
                    case 0:
                        Intent intent = new Intent(HomeScreen.this, InterpreterMainScreenActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(HomeScreen.this, TranslationsMainScreenActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(HomeScreen.this, EquipmentsMainScreenActivity.class);
                        startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent(HomeScreen.this, TrainingMainScreenActivity.class);
                        startActivity(intent);
                        break;
                    case 4:
                        intent = new Intent(HomeScreen.this, SettingsActivity.class);
                        startActivity(intent);
                        break;
                    case 5:
                        intent = new Intent(HomeScreen.this, ContactUsActivity.class);
                        startActivity(intent);

                        break;
                }
            }
        });
        // Only one request may be pending at a time, so a pass makes one: the first check asks for
        // them all, and a later start asks for one still denied under its own code, 1 to 4.
        if (ContextCompat.checkSelfPermission(HomeScreen.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // Request code 0 covers all six permissions; WRITE_EXTERNAL_STORAGE is asked for only
            // in this batch.
            ActivityCompat.requestPermissions(HomeScreen.this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS
            }, 0);
        } else if (ContextCompat.checkSelfPermission(HomeScreen.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(HomeScreen.this, new String[]{
                    Manifest.permission.CAMERA
            }, 1);
        } else if (ContextCompat.checkSelfPermission(HomeScreen.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(HomeScreen.this, new String[]{
                    Manifest.permission.CALL_PHONE
            }, 2);
        } else if (ContextCompat.checkSelfPermission(HomeScreen.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(HomeScreen.this, new String[]{
                    Manifest.permission.READ_CONTACTS
            }, 3);
        } else if (ContextCompat.checkSelfPermission(HomeScreen.this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(HomeScreen.this, new String[]{
                    Manifest.permission.WRITE_CONTACTS
            }, 4);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_screen, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_logout) {
            // The logout item is consumed here; any other item goes to the superclass.
            logout();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        // Paints the action bar with the shared bar drawable and sets the home title.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        Drawable actionbarBackground = getResources().getDrawable(R.drawable.current_shots_bar);
        actionBar.setBackgroundDrawable(actionbarBackground);
        setTitle(getString(R.string.home));
    }

    private void logout() {
        // The network work runs in doInBackground off the UI thread. onPreExecute and
        // onPostExecute run on the UI thread around it, showing and then dismissing a dialog that
        // the user cannot cancel.
        AsyncTask<Void, Void, Void> logoutTask =
                new AsyncTask<Void, Void, Void>() {
                    // Filled only when the reply is 200, and used only to log that reply.
                    public StringBuilder responseBuilder;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // The endpoint is baseUrl followed by the unregister path, and the
                            // request posts a JSON body to it.
                            URL url = new URL(AppConfig.baseUrl + AppConfig.unregisterDevicePath);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setDoOutput(true);
                            urlConnection.setDoInput(true);
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                            urlConnection.setRequestProperty("Accept", "application/json");
                            // The X-WSSE header is computed from the stored email and password,
                            // read through fresh AppPreferences instances.
                            urlConnection.setRequestProperty("X-WSSE",
                                    AppConfig.computeWsseHeader(
                                            new AppPreferences(getApplicationContext()).getUserEmail(),
                                            new AppPreferences(getApplicationContext()).getPassword()));
                            urlConnection.setRequestMethod("POST");
                            JSONObject json = new JSONObject();

                            // The body pairs the stored device token under "id" with the fixed
                            // type "android".
                            json.put("id", session.getDeviceToken());
                            json.put("type", "android");
                            OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                            Log.d("json ",json.toString());
                            writer.write(json.toString());
                            // Flushing pushes the body out; getResponseCode then waits for the
                            // reply.
                            writer.flush();
                            responseBuilder = new StringBuilder();
                            // Only 200 counts as success. The flag is set before the body is read,
                            // so a body that later fails to parse still leaves the logout marked
                            // as succeeded.
                            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                logoutSucceeded = true;
                                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                                String line;
                                while ((line = in.readLine()) != null) {
                                    responseBuilder.append(line + "\n");
                                }
                                in.close();
                                System.out.println("" + responseBuilder.toString());
                                JSONObject object = new JSONObject(responseBuilder.toString());
                                // The "state" value is only logged; a reply without it throws into
                                // the catch below, after the flag is already set.
                                Log.w("jsonstate",""+object.getBoolean("state"));
                            } else {
                                // Any other status only prints the message, so logoutSucceeded
                                // keeps its prior value and the user stays on this screen.
                                System.out.println(urlConnection.getResponseMessage());
                            }

                        } catch (Exception e) {
                            // Failures such as no network end here; the task still returns, and
                            // onPostExecute still runs.
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        progressDialog = new ProgressDialog(HomeScreen.this);
                        // Not cancelable, so the screen is blocked until onPostExecute dismisses
                        // the dialog.
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.signing_out));
                        progressDialog.show();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        progressDialog.dismiss();
                        // On failure the dialog just closes, with no message, and the session
                        // stays as it was.
                        if (logoutSucceeded) {
                            // The token is cleared and the logged-in flag turned off before the
                            // login screen opens.
                            session.setDeviceToken(null);
                            new AppPreferences(getApplicationContext()).setUserLoggedIn(false);
                            Intent intent = new Intent(HomeScreen.this, LoginActivity.class);
                            startActivity(intent);
                            // finish removes this screen, so pressing back from login does not
                            // return to it.
                            finish();
                        }
                    }
                };
        // Each tap on the menu item starts a new task.
        logoutTask.execute();

    }
}
