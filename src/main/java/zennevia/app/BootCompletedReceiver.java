/*
 * Each broadcast that is not ACTION_CHECK sets a repeating wake-up alarm from the "noti_timing"
 * preference. Each ACTION_CHECK broadcast, which that alarm sends back to this same receiver, goes
 * to NotificationsService.
 */
package zennevia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Schedules the notification checks every "noti_timing" minutes, and runs them when the alarm goes off.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    static final String ACTION_CHECK = "zennevia.app.CHECK_NOTIFICATIONS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning here keeps a check broadcast from resetting the alarm and restarting its
        // interval.
        if (ACTION_CHECK.equals(intent.getAction())) {
            NotificationsService.enqueueWork(context, intent);
            return;
        }
        // Turns minutes into milliseconds: the default "15" gives 15 * 60 * 1000 = 900000 ms, used
        // both as the first delay and as the period. A value that is not a whole number throws
        // NumberFormatException.
        long interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("noti_timing", "15")) * 60 * 1000L;
        Intent check = new Intent(context, BootCompletedReceiver.class).setAction(ACTION_CHECK);
        // Request code 0 and the same intent give the same PendingIntent each time, so
        // setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, check, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }
}
