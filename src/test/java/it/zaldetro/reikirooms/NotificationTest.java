/*
 * Checks the app's notifications under Robolectric: the alarm-driven room reminder, the push
 * handler in FirebaseMessaging and its token callback. posted reads the notifications held by the
 * shadow NotificationManager, and tap asserts there is exactly one, with the fixed title and the
 * given text, and returns the saved intent of its content PendingIntent, which must target
 * SplashActivity. The reminder test then follows that intent from SplashActivity through
 * MainActivity to TreatmentActivity, so it needs the order splash, wait SPLASH_INTERVAL, then
 * main. The other tests cover a reminder whose room no longer exists and the token written to the
 * user document.
 */
package it.zaldetro.reikirooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import it.zaldetro.reikirooms.data.Parameter;
import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.data.Utente;
import it.zaldetro.reikirooms.firebase.FirebaseMessaging;
import it.zaldetro.reikirooms.framework.SplashInterface;

public class NotificationTest extends AppTestBase {

    /**
     * Reads the application's NotificationManager shadow again on every call, so each call sees
     * notifications posted since the last one.
     */
    private static List<Notification> posted() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Checks the one posted notification and returns the intent its tap sends. */
    private static Intent tap(String text) {
        // Exactly one notification is allowed, so an earlier stray post would fail here.
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals("Reiki Rooms", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        return open;
    }

    /**
     * Builds and creates a new service on every call, so the two onNewToken calls in the token
     * test run on separate instances.
     */
    private static FirebaseMessaging service() {
        return Robolectric.buildService(FirebaseMessaging.class).create().get();
    }

    @Test
    public void roomReminderOpensTheAppIntoTheRoom() throws Exception {
        // The room's owner is a certified level-2 user, and the reminder is set by a second,
        // uncertified user.
        Room room = newRoom(newUser("Sole", 2, true), "Calm", 1, 3600, 1);
        String uid = newUser("Luna", 1, false);
        startMain(uid).setNotification(room);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm must fire Parameter.BEFORE seconds before the room start, scaled to
        // milliseconds: with a start of 10000 s and BEFORE 600, the trigger is (10000-600)*1000 =
        // 9,400,000 ms.
        assertEquals((room.getStartTimestamp() - Parameter.BEFORE) * 1000, alarm.getTriggerAtMs());
        // Sending the alarm's PendingIntent by hand stands in for the alarm firing; idle lets the
        // receiver post its notification.
        alarm.operation.send();
        idle();
        Intent open = tap("Your Reiki room is about to start");
        assertEquals(room.getIdRoom(), open.getStringExtra("room"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        // Advances the clock by the splash interval so the delayed start of MainActivity fires.
        idleFor(SplashInterface.SPLASH_INTERVAL);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup().get();
        idle();
        // MainActivity, given the room id extra, must start TreatmentActivity with that room and
        // the signed-in user and then finish.
        Intent treatment = nextStarted(main);
        assertEquals(TreatmentActivity.class.getName(), treatment.getComponent().getClassName());
        assertEquals(room.getIdRoom(), ((Room) treatment.getSerializableExtra("room")).getIdRoom());
        assertEquals(uid, ((Utente) treatment.getSerializableExtra("user")).getUid());
        assertTrue(main.isFinishing());
    }

    @Test
    public void reminderOfADeletedRoomShowsJoinErrorAndUnblocksTouch() {
        String uid = newUser("Luna", 1, false);
        // No room document was ever written for this id, so joining it has to fail.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                mainIntent(uid).putExtra("room", "1_" + uid)).setup().get();
        idle();
        assertEquals(main.getString(R.string.showroom_joinerror), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));
        assertFalse(main.isFinishing());
        // The FLAG_NOT_TOUCHABLE bit must be clear, so touch is not left blocked after the failed
        // join.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void pushMessageWithBodyPostsNotificationOpeningTheApp() {
        FirebaseMessaging service = service();
        Bundle b = new Bundle();
        // A payload with only gcm.n.e and no body, an empty bundle and a null message must all
        // post nothing.
        b.putString("gcm.n.e", "1");
        service.onMessageReceived(new RemoteMessage(b));
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        service.onMessageReceived(null);
        assertTrue(posted().isEmpty());

        // Adding a body to the same bundle makes the handler post exactly one notification whose
        // text is that body.
        b.putString("gcm.n.body", "Hello");
        service.onMessageReceived(new RemoteMessage(b));
        tap("Hello");
    }

    @Test
    public void newTokenIsStoredOnlyForASignedInUser() {
        String uid = newUser("Luna", 1, false);
        // newUser leaves Luna signed in, so the token is written to her document.
        service().onNewToken("tok");
        assertEquals("tok", snapshot("users/" + uid).getString("message_token"));
        FirebaseAuth.getInstance().signOut();
        // After sign-out a new token must not overwrite the stored one.
        service().onNewToken("other");
        assertEquals("tok", snapshot("users/" + uid).getString("message_token"));
    }
}
