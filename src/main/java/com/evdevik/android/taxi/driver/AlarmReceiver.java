package com.evdevik.android.taxi.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The appointment reminder's receiver, whose class name is the action of the alarm ThreadManager
 * cancels for a cancelled appointment order. Nothing in the app sets that alarm, so it does nothing.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
