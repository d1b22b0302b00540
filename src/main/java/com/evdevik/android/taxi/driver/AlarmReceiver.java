package com.evdevik.android.taxi.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The appointment reminder: the alarm for an appointment order (extras "alarm" and
 * "appointment_order_id"), whose action is this class's name; ThreadManager cancels it.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
