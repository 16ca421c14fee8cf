/*
 * Equipment home screen with four tiles. One opens EquipmentRequestActivity, and three open
 * EquipmentViewActivity with the status New, Rejected or Approved plus a title, but only when a
 * network is found. Every tap sets cacheCleared to false, and onResume then empties the three
 * shared STApplication request lists once and sets it back to true. So when the user comes back
 * from any opened screen, the next list screen starts from empty lists and fills them with fresh
 * server data.
 */
package com.ellalia.android.ellalia.equipment;

import ae.ellalia.android.R;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.STApplication;

public class EquipmentsMainScreenActivity extends AppCompatActivity {


    /**
     * These tiles are found in onCreate, and each one only gets a click listener.
     */
    private RelativeLayout requestButton;
    private RelativeLayout inProgressButton;
    private RelativeLayout rejectedButton;
    private RelativeLayout approvedButton;
    /**
     * False means the shared request lists should be emptied on the next resume.
     */
    public boolean cacheCleared;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipments_main_screen);
        setupActionBar();

        requestButton = (RelativeLayout) findViewById(R.id.equipmentRequest);
        inProgressButton = (RelativeLayout) findViewById(R.id.equipmentInProgress);
        rejectedButton = (RelativeLayout) findViewById(R.id.equipmentRejectedRequests);
        approvedButton = (RelativeLayout) findViewById(R.id.equipmentApprovedRequests);

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before leaving so that the resume on return clears the shared lists.
                cacheCleared = false;
                startActivity(new Intent(EquipmentsMainScreenActivity.this, EquipmentRequestActivity.class));
            }
        });

        inProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cacheCleared = false;
                // A null network info means no active network, so the tap shows a message and
                // opens nothing. cacheCleared is already false, so the next resume still clears.
                if (AppConfig.getActiveNetworkInfo(getApplicationContext()) == null)
                    Toast.makeText(EquipmentsMainScreenActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                else {
                    Intent inProgressScreen = new Intent(EquipmentsMainScreenActivity.this, EquipmentViewActivity.class);
                    // The in-progress tile asks for requests with status New, and the title extra
                    // becomes the list screen's title.
                    inProgressScreen.putExtra("status", "New");
                    inProgressScreen.putExtra("requestTitle", EquipmentsMainScreenActivity.this.getString(R.string.inProgress_requests));
                    startActivity(inProgressScreen);
                }
            }
        });

        rejectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cacheCleared = false;
                if (AppConfig.getActiveNetworkInfo(getApplicationContext()) == null)
                    Toast.makeText(EquipmentsMainScreenActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                else {
                    Intent rejectedScreen = new Intent(EquipmentsMainScreenActivity.this, EquipmentViewActivity.class);
                    // Rejected is passed as the literal the list screen switches on, so its
                    // spelling must match the case there.
                    rejectedScreen.putExtra("status", "Rejected");
                    rejectedScreen.putExtra("requestTitle", EquipmentsMainScreenActivity.this.getString(R.string.rejected_requests));
                    startActivity(rejectedScreen);
                }
            }
        });

        approvedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cacheCleared = false;
                if (AppConfig.getActiveNetworkInfo(getApplicationContext()) == null)
                    Toast.makeText(EquipmentsMainScreenActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                else {
                    Intent approvedScreen = new Intent(EquipmentsMainScreenActivity.this, EquipmentViewActivity.class);
                    approvedScreen.putExtra("status", "Approved");
                    approvedScreen.putExtra("requestTitle", EquipmentsMainScreenActivity.this.getString(R.string.approved_requests));
                    startActivity(approvedScreen);
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Without a network a message is shown; the lists are cleared either way.
        if (AppConfig.getActiveNetworkInfo(getApplicationContext()) == null)
            Toast.makeText(EquipmentsMainScreenActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
        // cacheCleared starts false, so the first resume after onCreate clears too. After that,
        // clearing happens only once per tap because it is set back to true below.
        if (!cacheCleared) {
            STApplication.newEquipmentRequests.clear();
            STApplication.rejectedEquipmentRequests.clear();
            STApplication.approvedEquipmentRequests.clear();
            cacheCleared = true;
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title comes from a string resource here, unlike the list screen, which takes it from
        // an extra.
        setTitle(getString(R.string.equipment));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow behaves like the back key.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
