/*
 * Offers four entries for interpreter requests: one opens the request form, and three open
 * InterpreterViewActivity with a "status" extra of "New", "Rejected" or "Approved" plus a title.
 * Every tap sets refreshed to false, so the onResume that follows the return clears the three
 * request lists shared through STApplication. Because refreshed starts false, the first onResume
 * clears them as well. A resume with no tap in between leaves them alone.
 */
package com.ellalia.android.ellalia.interpreter;

import ae.ellalia.android.R;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.STApplication;

public class InterpreterMainScreenActivity extends AppCompatActivity {

    private RelativeLayout requestButton;
    private RelativeLayout inProgressLayout;
    private RelativeLayout rejectedLayout;
    private RelativeLayout approvedLayout;
    /**
     * Starts false; every tap sets it false, and the onResume that clears the lists sets it true.
     */
    public boolean refreshed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interpreter_main_screen);
        setupActionBar();

        requestButton = (RelativeLayout) findViewById(R.id.interpreterRequest);
        inProgressLayout = (RelativeLayout) findViewById(R.id.interpreterInProgress);
        rejectedLayout = (RelativeLayout) findViewById(R.id.interpreterRejectedRequests);
        approvedLayout = (RelativeLayout) findViewById(R.id.interpreterApprovedRequests);

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshed = false;
                Intent intent = new Intent(InterpreterMainScreenActivity.this, RequestInterpreterActivity.class);
                startActivity(intent);
            }
        });

        inProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshed = false;
                Intent intent = new Intent(InterpreterMainScreenActivity.this, InterpreterViewActivity.class);
                // The status text must match a case in InterpreterViewActivity's switch; "New" is
                // the status shown as in progress.
                intent.putExtra("status", "New");
                intent.putExtra("requestTitle", getString(R.string.inProgress_requests));
                startActivity(intent);

            }
        });

        rejectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshed = false;
                Intent intent = new Intent(InterpreterMainScreenActivity.this, InterpreterViewActivity.class);
                intent.putExtra("status","Rejected");
                intent.putExtra("requestTitle",getString(R.string.rejected_requests));
                startActivity(intent);
            }
        });

        approvedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshed = false;
                Intent intent = new Intent(InterpreterMainScreenActivity.this, InterpreterViewActivity.class);
                intent.putExtra("status","Approved");
                intent.putExtra("requestTitle",getString(R.string.approved_requests));
                startActivity(intent);
            }
        });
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

    @Override
    protected void onResume() {
        super.onResume();

        // With no active network a message is shown; the lists are cleared either way, so a list
        // opened once the network is back starts empty.
        if (AppConfig.getActiveNetworkInfo(getApplicationContext()) == null) {
            Toast.makeText(this, getString(R.string.network_error),Toast.LENGTH_LONG).show();
        }
        // Example: open the approved list and go back; onResume sees false, empties all three
        // lists, then sets true, so reopening any list fills it from the server alone.
        if(refreshed==false) {
            STApplication.newInterpreterRequests.clear();
            STApplication.rejectedInterpreterRequests.clear();
            STApplication.approvedInterpreterRequests.clear();
            refreshed = true;
        }
    }

    private void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        Drawable actionbarBackground = getResources().getDrawable(R.drawable.current_shots_bar);
        actionBar.setBackgroundDrawable(actionbarBackground);
        // Shows the up arrow that onOptionsItemSelected handles.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.interpreters));
    }
}
