/*
 * Training hub screen with four tappable rows: one opens RequestTrainingActivity, and three open
 * TrainingViewActivity with a status string ("New", "Accepted" or "Returned") and a title. Each
 * tap sets listsCleared to false before leaving, so when the user comes back, onResume empties the
 * three shared training-request lists in STApplication once. Resuming without a tap leaves the
 * lists untouched. onResume also shows a toast when there is no active network.
 */
package com.ellalia.android.ellalia.training;

import ae.ellalia.android.R;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.STApplication;

public class TrainingMainScreenActivity extends AppCompatActivity {

    private RelativeLayout newRequestLayout, openedRequestsLayout, acceptedRequestsLayout, returnedRequestsLayout;
    /**
     * Starts false, so the first onResume after onCreate also clears the shared lists.
     */
    public boolean listsCleared;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_main_screen);
        setupActionBar();
        newRequestLayout = (RelativeLayout) findViewById(R.id.trainingNewRequest);
        openedRequestsLayout = (RelativeLayout) findViewById(R.id.trainingOpenedRequests);
        acceptedRequestsLayout = (RelativeLayout) findViewById(R.id.trainingAcceptedRequests);
        returnedRequestsLayout = (RelativeLayout) findViewById(R.id.trainingReturnedRequests);
        newRequestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset before each launch so the shared lists are emptied when this screen
                // resumes after the child closes.
                listsCleared = false;
                startActivity(new Intent(TrainingMainScreenActivity.this, RequestTrainingActivity.class));
            }
        });
        openedRequestsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listsCleared = false;
                // Each list row passes its own status string and localized title to
                // TrainingViewActivity.
                Intent newIntent = new Intent(TrainingMainScreenActivity.this, TrainingViewActivity.class);
                newIntent.putExtra("status", "New");
                newIntent.putExtra("requestTitle",  getString(R.string.opened_Requests));
                startActivity(newIntent);
            }
        });
        acceptedRequestsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listsCleared = false;
                Intent newIntent = new Intent(TrainingMainScreenActivity.this, TrainingViewActivity.class);
                newIntent.putExtra("status", "Accepted");
                newIntent.putExtra("requestTitle",  getString(R.string.accepted_Requests));
                startActivity(newIntent);
            }
        });
        returnedRequestsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listsCleared = false;
                Intent newIntent = new Intent(TrainingMainScreenActivity.this, TrainingViewActivity.class);
                newIntent.putExtra("status", "Returned");
                newIntent.putExtra("requestTitle",  getString(R.string.returned_Requests));
                startActivity(newIntent);
            }
        });
    }
    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.setTitle(getString(R.string.training));
    }
    @Override
    protected void onResume() {
        super.onResume();
        // With no active network a message is shown; the lists are cleared either way, so a list
        // opened once the network is back starts empty.
        NetworkInfo activeNetwork = AppConfig.getActiveNetworkInfo(getApplicationContext());
        if (activeNetwork == null)
            Toast.makeText(this, "Network Error", Toast.LENGTH_LONG).show();
        // The flag makes the clear happen once per return; later resumes without a new tap keep
        // whatever the lists hold.
        if (!listsCleared) {
            STApplication.openTrainingRequests.clear();
            STApplication.returnedTrainingRequests.clear();
            STApplication.acceptedTrainingRequests.clear();
            listsCleared = true;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The action bar's up arrow behaves the same as the back button.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
