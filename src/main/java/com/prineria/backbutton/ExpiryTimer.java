/*
 * Schedules one-shot alarms that broadcast the action SettingsActivity.packageName plus ".a" a
 * given number of milliseconds from now.
 */
package com.prineria.backbutton;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ExpiryTimer
{
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;

    public ExpiryTimer(Context context)
    {
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(SettingsActivity.packageName + ".a");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    }


    public void scheduleAlarm(long millisec)
    {
        // Uses the elapsed-realtime clock, so time asleep counts. The same PendingIntent is reused
        // each time, so a new call replaces the pending alarm.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + millisec, alarmIntent);
    }

}
