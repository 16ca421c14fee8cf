/*
 * Shows a contact screen with an up arrow and a button that opens the phone dialer prefilled with
 * a fixed number. Before dialing it checks that some activity can handle a dial intent, and shows
 * a toast when none can.
 */
package com.ellalia.android.ellalia;

import ae.ellalia.android.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class ContactUsActivity
  extends AppCompatActivity
{
  private Button callButton;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_us);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.current_shots_bar));
    setTitle(getString(R.string.contact_us));
    this.callButton = ((Button)findViewById(R.id.directCallButton));
    this.callButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        // The empty tel: URI is only a probe that asks the package manager whether a dialer
        // exists; the intent that carries the number is built afterwards.
        if (dialIntent.resolveActivity(ContactUsActivity.this.getPackageManager()) != null)
        {
          dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+15555550100", null));
          
          ContactUsActivity.this.startActivity(dialIntent);
        }
        else
        {
          Toast.makeText(ContactUsActivity.this, ContactUsActivity.this.getString(R.string.Phone_call_not_supported), Toast.LENGTH_LONG).show();
        }
      }
    });
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if (id == android.R.id.home)
    {
      // The action bar's up arrow behaves like the Back key instead of navigating to a declared
      // parent activity.
      super.onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
