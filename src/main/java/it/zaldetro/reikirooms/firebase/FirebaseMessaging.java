/*
 * Handles Firebase Cloud Messaging events. An incoming message that has a notification body is
 * shown as a local notification that opens SplashActivity. A new registration token is saved to
 * the signed-in user's document through FirestoreManager. sendMyNotification is static, so other
 * code can post a notification with its own title, body and intent.
 */
package it.zaldetro.reikirooms.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.zaldetro.reikirooms.SplashActivity;
import it.zaldetro.reikirooms.R;

public class FirebaseMessaging extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        //check if message or notification is not empty
        if (message != null && message.getNotification() != null && message.getNotification().getBody() != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            // If SplashActivity is already in the task, the activities above it are closed instead
            // of a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse one PendingIntent,
            // updating it rather than creating another.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The title is always the app name; only the body comes from the message.
            sendMyNotification(this, getString(R.string.app_name), message.getNotification().getBody(), pendingIntent);
        }
    }

    @Override
    public void onNewToken(String msgToken) {
        //when a message token is received we will save on server side
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            FirestoreManager.updateMessageToken(msgToken);
        // A token that arrives while no one is signed in is not stored.
        // FirestoreManager.getAndSaveFCMToken can fetch it again and store it once a user is
        // signed in.
        super.onNewToken(msgToken);
    }

    public static void sendMyNotification(Context context, String title, String body, PendingIntent pendingIntent) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(largeIconBitmap)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the one shown before instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
