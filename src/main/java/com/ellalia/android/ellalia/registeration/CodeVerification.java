/*
 * Compares the typed code first with the code stored in AppPreferences, then sends it to the
 * server from a background task signed with the stored e-mail and password. The result passes from
 * doInBackground to onPostExecute through the verified field, which the UI thread reads only after
 * the background work has ended. On a failure a toast is shown and the user can try again.
 */
package com.ellalia.android.ellalia.registeration;

import ae.ellalia.android.R;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the verification code that sign-up stored and confirms it to the server. Once the
 * server accepts it the stored code is cleared, so the splash screen stops opening this screen,
 * and the user goes on to LoginActivity.
 */
public class CodeVerification extends AppCompatActivity {

    private EditText codeInput;
    private Button verifyButton;
    private ProgressDialog progressDialog;
    private AppPreferences userSession;
    /**
     * Written on the background thread and read in onPostExecute. It starts false, so a JSON error
     * while building the body counts as a failed verification.
     */
    private boolean verified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_verification);
        getSupportActionBar().hide();
        userSession = new AppPreferences(getApplicationContext());

        codeInput = (EditText) findViewById(R.id.verificationCodeInput);
        verifyButton = (Button) findViewById(R.id.verifyButton);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeInput.getText().toString();
                // The checks run in this order so that an empty field, a wrong code and a missing
                // network each get their own message before any request is made.
                if (code.equals(""))
                    Toast.makeText(getApplicationContext(), getString(R.string.verification_code_missing), Toast.LENGTH_SHORT).show();
                else if (!code.equals(userSession.getVerificationCode()))
                    Toast.makeText(getApplicationContext(), getString(R.string.verification_code_incorrect), Toast.LENGTH_SHORT).show();
                else if (AppConfig.getActiveNetworkInfo(getApplicationContext()) == null)
                    Toast.makeText(CodeVerification.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                else
                    verifyCode(AppConfig.baseUrl + AppConfig.verifyPath, code);
            }
        });
    }

    private void verifyCode(final String url, final String code) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(CodeVerification.this);
                // The dialog can't be cancelled, so Back does nothing while the request runs.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            protected Void doInBackground(Void... params) {
                try {
                    // postForState reduces the server's answer to a boolean.
                    verified = AppConfig.postForState(url, AppConfig.computeWsseHeader(userSession.getUserEmail(),
                            userSession.getPassword()),
                            new JSONObject().put("verificationCode", code));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                progressDialog.dismiss();
                if (verified) {
                    userSession.setVerificationCode(null);
                    Intent intent = new Intent(CodeVerification.this, LoginActivity.class);
                    startActivity(intent);
                    // finish removes this screen from the back stack, so pressing Back in
                    // LoginActivity does not return here.
                    finish();
                } else {
                    Toast.makeText(CodeVerification.this, getString(R.string.verification_failed), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
