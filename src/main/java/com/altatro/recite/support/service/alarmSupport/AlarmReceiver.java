/*
 * Handles the alarm broadcast. It posts a notification that opens MainActivity and cannot be swept
 * away, then passes the alarm id from the intent to AlarmStore.onFired.
 */
package com.altatro.recite.support.service.alarmSupport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.altatro.recite.R;
import com.altatro.recite.activity.MainActivity;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager nm =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0))
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.alarm_fire_notif));

        Notification notif = builder.getNotification();
        // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all.
        notif.flags |= Notification.FLAG_NO_CLEAR;

        // The fixed id -10000 makes each firing replace the earlier notification instead of adding
        // another.
        nm.notify(-10000, notif);
        // -1 is passed when the intent carries no alarm id.
        AlarmStore.onFired(context, intent.getIntExtra(AlarmStore.EXTRA_ALARM_ID, -1));
    }

}
