/*
 * Checks that an e-mail was typed and that a network is available, then posts the e-mail from a
 * background task. The boolean result passes from doInBackground to onPostExecute through
 * requestSent. On success a toast is shown and the screen finishes. On failure a toast is shown
 * and the screen stays open for another try.
 */
package com.ellalia.android.ellalia.registeration;

import ae.ellalia.android.R;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ellalia.android.ellalia.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the e-mail the user types to the server, which mails a way to reset the password. On
 * success the screen closes back to LoginActivity.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText emailInput;
    private Button sendButton;
    private ProgressDialog progressDialog;
    /**
     * Starts false, so a JSON error while building the body is reported as a failed request.
     */
    private boolean requestSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        getSupportActionBar().hide();

        emailInput = (EditText) findViewById(R.id.forgotPasswordEmail);
        sendButton = (Button) findViewById(R.id.sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected here; the address format is not checked before
                // sending.
                if (emailInput.getText().toString().equals(""))
                    Toast.makeText(getApplicationContext(), getString(R.string.email_missing), Toast.LENGTH_SHORT).show();
                else if (AppConfig.getActiveNetworkInfo(getApplicationContext()) == null)
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                else
                    sendRequest(AppConfig.baseUrl + AppConfig.forgotPasswordPath, emailInput.getText().toString());
            }
        });
    }

    private void sendRequest(final String url, final String email) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(ForgotPasswordActivity.this);
                // The dialog can't be cancelled, so the request can't be abandoned from this
                // screen.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            protected Void doInBackground(Void... params) {
                try {
                    // No user is signed in at this point, so the request is signed with
                    // AppConfig's fixed API user name and password rather than a user's own.
                    requestSent = AppConfig.postForState(url, AppConfig.computeWsseHeader(AppConfig.apiUsername,
                            AppConfig.apiPassword),
                            new JSONObject().put("email", email));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                progressDialog.dismiss();
                if (requestSent) {
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.reset_password_sent), Toast.LENGTH_LONG).show();
                    // Finishing returns to whichever screen opened this one.
                    finish();
                } else {
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.reset_password_failed), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
