package com.ellalia.android.ellalia.translation;

import ae.ellalia.android.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ellalia.android.ellalia.STApplication;

/**
 * TranslationsMainScreenActivity is
 * The first screen in the translation section
 * to display containers to move to next screens
 * depending on the selected state
 * like translation request or translation results
 *
 */

public class TranslationsMainScreenActivity  extends ActionBarActivity{
/**
 * Each card opens a different list screen; the three UnRejected cards differ only in the "title"
 * and "status" extras they pass.
 */
private RelativeLayout cardNewRequests , cardRejectedRequests , cardInProgressRequests , cardReviewedRequests , cardCompletedRequests;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translations_main_screen);
        //Configure Action Bar
        configureActionBar();
        //Progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));

        cardNewRequests = (RelativeLayout) findViewById(R.id.newTranslationRequestsCardView);
        cardRejectedRequests = (RelativeLayout) findViewById(R.id.rejectedTranslationCardView);
        cardInProgressRequests = (RelativeLayout) findViewById(R.id.inProgressTranslationsRequestedCardView);
        cardReviewedRequests = (RelativeLayout) findViewById(R.id.reviewedTranslationRequestsCardView);
        cardCompletedRequests = (RelativeLayout) findViewById(R.id.completedTranslationRequestsCardView);

        //New Translations Requests Layout Click Listener
        //If it is clicked the app will move to the TranslationRequestScreen
        cardNewRequests.setOnClickListener(new View.OnClickListener() {
            // Resetting the flag before leaving means the next onResume, on returning here, clears
            // the shared request lists once, so the next list screen reloads from the server.
            @Override
            public void onClick(View view) {
                cachesCleared = false;
                Intent moveToTranslationRequests = new Intent(TranslationsMainScreenActivity.this
                        ,TranslationRequestActivity.class);
                startActivity(moveToTranslationRequests);
            }
        });
        //Rejected Translations Requests Layout Click Listener
        //If it is clicked the app will move to the RejectedTranslationsRequestsActivity
        cardRejectedRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cachesCleared = false;
                Intent moveToRejectedTranslationsRequests = new Intent(TranslationsMainScreenActivity.this
                        , RejectedTranslationsRequestsActivity.class);
                moveToRejectedTranslationsRequests.putExtra("title", getString(R.string.rejected_requests));
                startActivity(moveToRejectedTranslationsRequests);
            }
        });
        //InProgress Translations Requests Layout Click Listener
        //If it is clicked the app will move to the UnRejectedTranslationRequestsActivity
        cardInProgressRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cachesCleared = false;
                Intent moveToInProgressTranslationsRequests = new Intent(TranslationsMainScreenActivity.this
                        , UnRejectedTranslationRequestsActivity.class);
                moveToInProgressTranslationsRequests.putExtra("title", getString(R.string.inProgress_requests));
                moveToInProgressTranslationsRequests.putExtra("status", "InProgress Requests");
                startActivity(moveToInProgressTranslationsRequests);
            }
        });
        //Reviewed Translations Requests Layout Click Listener
        //If it is clicked the app will move to the UnRejectedTranslationRequestsActivity
        cardReviewedRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cachesCleared = false;
                Intent moveToReviewedTranslationsRequests = new Intent(TranslationsMainScreenActivity.this
                        , UnRejectedTranslationRequestsActivity.class);
                moveToReviewedTranslationsRequests.putExtra("title", getString(R.string.reviewed_Requests));
                moveToReviewedTranslationsRequests.putExtra("status", "Reviewed Requests");
                startActivity(moveToReviewedTranslationsRequests);
            }
        });
        //Completed Translations Requests Layout Click Listener
        //If it is clicked the app will move to the UnRejectedTranslationRequestsActivity
        cardCompletedRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cachesCleared = false;
                Intent moveToCompletedTranslationsRequests = new Intent(TranslationsMainScreenActivity.this
                        , UnRejectedTranslationRequestsActivity.class);
                moveToCompletedTranslationsRequests.putExtra("title", getString(R.string.completed_Requests));
                moveToCompletedTranslationsRequests.putExtra("status", "Completed Requests");
                startActivity(moveToCompletedTranslationsRequests);
            }
        });
    }

    /**
     * onResume also runs right after onCreate, so the first display clears the lists too, as long
     * as a network is available.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //Check Internet connectivity on device
        //If it is not connected to the internet
        //Display Enable the Internet message
        //If it is connected to the device , it will
        // clear the cached items once
        if(getActiveNetwork(getApplicationContext()) == null)
            Toast.makeText(TranslationsMainScreenActivity.this ,getString(R.string.network_error) , Toast.LENGTH_LONG).show();
        else{
            // The flag limits clearing to once per return from a card. Other resumes keep the
            // lists, such as after a rotation that reuses this instance.
            if (!cachesCleared) {
                STApplication.inProgressRequests.clear();
                STApplication.rejectedRequests.clear();
                STApplication.acceptedRequests.clear();
                STApplication.reviewedRequests.clear();
                STApplication.completedRequests.clear();
                cachesCleared = true;
            }
        }
    }

    /**
     * Starts false, so the first onResume with a network clears the lists.
     */
    boolean cachesCleared=false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home arrow acts like the back button and returns to the previous screen
        // instead of starting a new parent activity.
        if(item.getItemId() == android.R.id.home ) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * configureActionBar is
     * used to customize the action bar
     */

    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        // Shows the home arrow that onOptionsItemSelected handles.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.translations));
    }

    //Check Internet connectivity on device
    public static NetworkInfo getActiveNetwork(Context context) {
        // Returns null when the device has no active network. Callers treat null as offline and do
        // not check isConnected.
        return ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }


}
