package com.evdevik.android.taxi.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The appointment reminder: the alarm for an appointment order (extras "alarm" and
 * "appointment_order_id"), whose action is this class's name; ThreadManager cancels it. It tells
 * the driver with a notification that opens ActivityMain.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("alarm", false)) {
            int orderId = intent.getIntExtra("appointment_order_id", 0);
            ((DriverApp) context.getApplicationContext()).sendNotification("预约订单提醒", "您的预约订单快到用车时间了",
                    ActivityMain.class.getName(), AlarmReceiver.class.getName(), orderId);
        }
    }
}
