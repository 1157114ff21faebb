/*
 * Restarts or ends the app: Cross_ForceRestart2 sets an alarm that relaunches the Activity's
 * class, then Cross_ForceExit finishes the Activity and kills the process.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class Cross_JavaHelper
{
	/** Starts the app again: its activity is scheduled to start anew, then the process ends. */
	public static void Cross_ForceRestart2(Activity pActivity)
	{
		Intent pIntent = new Intent(pActivity, pActivity.getClass());
		pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
		// activity, and FLAG_IMMUTABLE gives the mutability flag that newer Android requires.
		PendingIntent pPending = PendingIntent.getActivity(pActivity, 0, pIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager pAlarms = (AlarmManager) pActivity.getSystemService(Context.ALARM_SERVICE);
		// RTC fires 100 ms from now without waking the device, and the alarm has to be set before
		// the process is killed below.
		pAlarms.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pPending);
		Cross_ForceExit(pActivity);
	}

	/** Ends the app. */
	public static void Cross_ForceExit(Activity pActivity)
	{
		pActivity.finish();
		// killProcess on its own pid ends the process at once, so code after a call to
		// Cross_ForceExit does not run.
		Process.killProcess(Process.myPid());
	}
}
