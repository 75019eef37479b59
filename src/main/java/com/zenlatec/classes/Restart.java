/*
 * Shows a restart notice, arms a one-shot alarm that reopens Main about a second later, then kills
 * its own process so that Main comes back in a new one.
 */
package com.zenlatec.classes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenlatec.Main;

public class Restart {

	//Schedules Main to start again, then kills this process
	public static void restartRouteMobile(Context context)
	{
		Toast.makeText(context, "RouteMobile Is Restarting...", Toast.LENGTH_LONG).show();
		Intent intent = new Intent(context, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context,123456, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (mgr != null) {
			// RTC is wall-clock time that does not wake the device; 1 * 1000 ms puts the start one
			// second after now.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1 * 1000, pendingIntent);
		}
		// This must follow the alarm, or nothing reopens Main; without an AlarmManager the process
		// still dies.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
