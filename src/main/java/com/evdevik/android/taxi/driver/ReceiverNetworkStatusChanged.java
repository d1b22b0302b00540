package com.evdevik.android.taxi.driver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Counts network-loss broadcasts in a row; the count goes back to 0 as soon as the network is
 * available.
 */
public class ReceiverNetworkStatusChanged extends BroadcastReceiver {
	DriverApp myApp;

	@Override
	public void onReceive(Context context, Intent intent) {
		myApp = (DriverApp) context.getApplicationContext();
		if (myApp.isNetworkAvailable()) {
			myApp.setReceivedNetworkNotAvailableCount(0);
			return;
		}
		myApp.setReceivedNetworkNotAvailableCount(myApp
				.getReceivedNetworkNotAvailableCount() + 1);
		ActivityManager am = (ActivityManager) myApp
				.getSystemService(Context.ACTIVITY_SERVICE);
		// This reads only the top task; it returns early when there is none (the app runs no task
		// of its own) or that task belongs to another package.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.isEmpty())
			return;
		ComponentName topActivity = tasks.get(0).topActivity;
		if (!topActivity.getPackageName().equals(myApp.getPackageName()))
			return;
		if (myApp.getReceivedNetworkNotAvailableCount() != 1)
			return;
	}
}
