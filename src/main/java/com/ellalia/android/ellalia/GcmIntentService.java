/*
 * Handles incoming GCM push intents on the IntentService worker thread and turns each one into a
 * status-bar notification. onHandleIntent sorts a message by its GCM message type. When no title
 * extra is present, it splits a comma-separated message extra into a request type and a status,
 * then builds display text, using string resources when the default display language is not
 * English. sendNotification then chooses the screen the notification opens from login state plus
 * that type and status pair. The fields notificationType and notificationStatus are cleared for
 * each message and carry the parsed pair between these steps.
 */
package com.ellalia.android.ellalia;

import ae.ellalia.android.R;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ellalia.android.ellalia.equipment.EquipmentDetailsActivity;
import com.ellalia.android.ellalia.equipment.EquipmentViewActivity;
import com.ellalia.android.ellalia.home.HomeScreen;
import com.ellalia.android.ellalia.interpreter.InterpreterViewActivity;
import com.ellalia.android.ellalia.offer.OfferActivity;
import com.ellalia.android.ellalia.registeration.LoginActivity;
import com.ellalia.android.ellalia.training.TrainingViewActivity;
import com.ellalia.android.ellalia.translation.RejectedTranslationsRequestsActivity;
import com.ellalia.android.ellalia.translation.UnRejectedTranslationRequestsActivity;

import java.util.Locale;

public class GcmIntentService
  extends IntentService
{
  private NotificationManager notificationManager;
  /**
   * The screen the next notification opens; it is rebuilt on every sendNotification call, starting
   * from the home screen.
   */
  private Intent targetIntent;
  /**
   * The request type parsed from the payload, or null when the message had a title or fewer than
   * three fields.
   */
  private String notificationType;
  private String notificationStatus;
  
  public GcmIntentService()
  {
    // The name is given to the worker thread that IntentService creates; queued intents are
    // handled on it one at a time.
    super("GcmIntentService");
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // getMessageType separates error reports, server-side deletions and ordinary data messages,
    // and each is handled by its own branch below.
    String messageType = gcm.getMessageType(intent);
    // An empty extras bundle skips all handling but still reaches the completeWakefulIntent call
    // at the end.
    if (!extras.isEmpty()) {
      if ("send_error".equals(messageType))
      {
        // Error and deletion messages show the raw extras text with no type or status, so their
        // notification opens the home screen, or the login screen when the user is logged out.
        sendNotification("Send error: " + extras.toString(), null, null);
      }
      else if ("deleted_messages".equals(messageType))
      {
        sendNotification("Deleted messages on server: " + extras.toString(), null, null);
      }
      else if ("gcm".equals(messageType))
      {
        // Five 5000 ms sleeps hold each data message for about 25 seconds before its notification
        // is posted; an interrupt only cuts short the current sleep, and the loop carries on.
        for (int i = 0; i < 5; i++)
        {
          Log.i("GCM", "Working... " + (i + 1) + "/5 @ " + SystemClock.elapsedRealtime());
          try
          {
            Thread.sleep(5000L);
          }
          catch (InterruptedException e) {}
        }
        Log.i("GCM", "Completed work @ " + SystemClock.elapsedRealtime());
        String message = "";
        // Both fields are cleared so that a pair parsed from an earlier message cannot carry over
        // into this one.
        this.notificationType = null;
        this.notificationStatus = null;
        String notificationTitle = extras.getString("title");
        // The title text itself is never displayed; only the message extra is used, and in this
        // case it is not split into fields.
        if (notificationTitle != null)
        {
          message = extras.getString("message");
        }
        else if (extras.getString("message") != null)
        {
          String receiveMsg = extras.getString("message");
          Log.e("receiveMsg", receiveMsg);
          if (receiveMsg != null)
          {
            // Comma-separated payload: second field is the request type, third its status
            String[] parsedData = receiveMsg.split(",");
            // A payload of fewer than three fields is shown as it came. For example,
            // "x,translation,approved" gives type "translation" and status "approved".
            message = receiveMsg;
            if (parsedData.length > 2)
            {
              this.notificationType = parsedData[1];
              this.notificationStatus = parsedData[2];
            }
          }
        }
        // Without a type (a titled push or a short payload) the message is shown as it came.
        if (this.notificationType != null && !Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English"))
        {
          String status = "";
          String type = "";
          switch (this.notificationType)
          {
          case "translation": 
            type = getString(R.string.notification_translation);
            switch (this.notificationStatus)
            {
            case "approved": 
              status = getString(R.string.notification_approved);
              break;
            case "rejected": 
              status = getString(R.string.notification_rejected);
              break;
            case "completed": 
              status = getString(R.string.notification_completed);
              break;
            case "cancelled": 
              status = getString(R.string.notification_canceled);
              break;
            }
            break;
          case "interpreter": 
            type = getString(R.string.notification_interpreter);
            switch (this.notificationStatus)
            {
            case "approved": 
              status = getString(R.string.notification_approved);
              break;
            case "rejected": 
              status = getString(R.string.notification_rejected);
              break;
            }
            break;
          case "equipment": 
            type = getString(R.string.notification_equipment);
            switch (this.notificationStatus)
            {
            case "approved": 
              status = getString(R.string.notification_approved);
              break;
            case "rejected": 
              status = getString(R.string.notification_rejected);
              break;
            }
            break;
          case "training": 
            type = getString(R.string.notification_training);
            switch (this.notificationStatus)
            {
            // Training statuses arrive as "accepted" and "returned" and reuse the approved and
            // rejected wording.
            case "accepted": 
              status = getString(R.string.notification_approved);
              break;
            case "returned": 
              status = getString(R.string.notification_rejected);
              break;
            }
            break;
          }
          message = status + " " + type + ".";
        }
        else if (this.notificationType != null)
        {
          // English text quotes the raw fields, so "x,equipment,approved" becomes "Your equipment
          // request is approved.".
          message = "Your " + this.notificationType + " request is " + this.notificationStatus + ".";
        }
        Log.e("receive", extras.toString());
        // The parsed pair is passed along so that sendNotification can route the tap to the
        // matching screen.
        sendNotification(message, this.notificationType, this.notificationStatus);
        Log.i("GCM", "Received: " + extras.toString());
      }
    }
    // This runs after every branch, including an empty extras bundle, so the wakeful intent is
    // completed for each delivery.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }
  
  /**
   * Posts a notification that shows msg and opens a screen chosen from login state, type and
   * status; type and status may be null.
   */
  private void sendNotification(String msg, String type, String notificationstatus)
  {
    Log.d("notification message", msg);
    this.notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    AppPreferences userPreferences = new AppPreferences(getApplicationContext());
    // A logged-in user whose type/status pair is not listed below (or who has none) is sent home.
    this.targetIntent = new Intent(this, HomeScreen.class);
    if (!userPreferences.isUserLoggedIn())
    {
      // A logged-out user is sent to login, and the message, type and status travel along as
      // extras on that intent.
      this.targetIntent = new Intent(this, LoginActivity.class);
      this.targetIntent.putExtra("Message", msg);
      this.targetIntent.putExtra("type", type);
      this.targetIntent.putExtra("status", notificationstatus);
    }
    else if (type != null)
    {
      switch (type)
      {
      case "translation": 
        switch (notificationstatus)
        {
        // "offered" and "approved" share one target. A status with no case here, such as
        // "completed" for interpreter or equipment, keeps the home-screen intent.
        case "offered": 
        case "approved": 
          this.targetIntent = new Intent(this, OfferActivity.class);
          this.targetIntent.putExtra("title", "translationApproved");
          break;
        case "rejected": 
        case "cancelled": 
          this.targetIntent = new Intent(this, RejectedTranslationsRequestsActivity.class);
          this.targetIntent.putExtra("title", getString(R.string.rejected_requests));
          break;
        case "completed": 
          this.targetIntent = new Intent(this, UnRejectedTranslationRequestsActivity.class);
          
          this.targetIntent.putExtra("title", getString(R.string.completed_Requests));
          this.targetIntent.putExtra("status", "Completed Requests");
          break;
        }
        break;
      case "interpreter": 
        switch (notificationstatus)
        {
        case "offered": 
        case "approved": 
          this.targetIntent = new Intent(this, InterpreterViewActivity.class);
          this.targetIntent.putExtra("status", "Approved");
          this.targetIntent.putExtra("requestTitle", getString(R.string.approved_requests));
          break;
        case "rejected": 
          this.targetIntent = new Intent(this, InterpreterViewActivity.class);
          this.targetIntent.putExtra("status", "Rejected");
          this.targetIntent.putExtra("requestTitle", getString(R.string.rejected_requests));
          break;
        }
        break;
      case "equipment": 
        switch (notificationstatus)
        {
        // For equipment, "offered" opens the details screen marked with source "notification",
        // while "approved" opens the list view; both pass status "Approved".
        case "offered": 
          this.targetIntent = new Intent(this, EquipmentDetailsActivity.class);
          this.targetIntent.putExtra("status", "Approved");
          this.targetIntent.putExtra("source", "notification");
          this.targetIntent.putExtra("requestTitle", getString(R.string.approved_requests));
          break;
        case "approved": 
          this.targetIntent = new Intent(this, EquipmentViewActivity.class);
          this.targetIntent.putExtra("status", "Approved");
          this.targetIntent.putExtra("requestTitle", getString(R.string.approved_requests));
          break;
        case "rejected": 
        case "returned": 
          this.targetIntent = new Intent(this, EquipmentViewActivity.class);
          this.targetIntent.putExtra("status", "Rejected");
          this.targetIntent.putExtra("requestTitle", getString(R.string.rejected_requests));
        }
        break;
      case "training": 
        switch (notificationstatus)
        {
        case "accepted": 
          this.targetIntent = new Intent(this, TrainingViewActivity.class);
          this.targetIntent.putExtra("status", "Accepted");
          this.targetIntent.putExtra("requestTitle", getString(R.string.accepted_Requests));
          break;
        case "returned": 
          this.targetIntent = new Intent(this, TrainingViewActivity.class);
          this.targetIntent.putExtra("status", "Returned");
          this.targetIntent.putExtra("requestTitle", getString(R.string.returned_Requests));
          break;
        }
        break;
      }
    }
    // The current time in milliseconds, cast to int, gives a code that varies between
    // notifications. Each notification therefore gets its own PendingIntent and notification id
    // instead of replacing the previous one.
    int requestCode = (int)System.currentTimeMillis();
    // The same code is also put on the target intent as an extra, so the opened screen receives
    // it.
    this.targetIntent.putExtra("requestCode", requestCode);
    // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
    PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, this.targetIntent, PendingIntent.FLAG_ONE_SHOT);
    
    // Auto-cancel removes the notification when it is tapped. The big-text style shows the whole
    // message when the notification is expanded, and the content text shows it when collapsed.
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.notification_st).setContentTitle(getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setSound(notificationSound).setAutoCancel(true).setContentIntent(contentIntent).setContentText(msg);
    mBuilder.setSubText(getString(R.string.touch_to_see_more_information));
    // The request code doubles as the notification id.
    this.notificationManager.notify(requestCode, mBuilder.build());
  }
}
