package it.zaldetro.reikirooms.fragments.utility;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.zaldetro.reikirooms.R;
import it.zaldetro.reikirooms.SplashActivity;
import it.zaldetro.reikirooms.firebase.FirebaseMessaging;

/**
 * Receives the reminder alarm that MainActivity.setNotification sets for a room, and posts a
 * notification whose tap opens the app into that room.
 */
public class BroadcastManager extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent open = new Intent(context, SplashActivity.class);
        open.putExtra("room", intent.getStringExtra("room"));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        FirebaseMessaging.sendMyNotification(context, context.getString(R.string.app_name),
                context.getString(R.string.notification_roomstarting), pendingIntent);
    }
}
