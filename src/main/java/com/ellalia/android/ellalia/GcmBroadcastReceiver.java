/*
 * Points the incoming Intent at GcmIntentService by setting its component, which keeps its extras.
 * It then starts the service through the wakeful helper, so the device stays awake while the
 * service works.
 */
package com.ellalia.android.ellalia;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push messages and hands each one to GcmIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // setClass changes the received intent in place and returns that same intent.
        startWakefulService(context, intent.setClass(context, GcmIntentService.class));
    }
}
