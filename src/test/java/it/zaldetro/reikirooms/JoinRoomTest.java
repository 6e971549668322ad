/*
 * Covers a non-owner joining and then cancelling from the room screen, and leaving that screen
 * while its requests are still running. It also covers contacting the owner by mail and the owner
 * deleting a room. Each room comes from newRoom with a start an hour ahead and a minimum of two.
 * Tests open it by clicking the open icon of the list card whose name matches. Membership is
 * checked both ways, under the room's participants and under the user's rooms, together with the
 * room's registeredParticipants count.
 */
package it.zaldetro.reikirooms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import it.zaldetro.reikirooms.data.Parameter;
import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.firebase.FirestoreManager;
import it.zaldetro.reikirooms.fragments.home.FragmentRooms;
import it.zaldetro.reikirooms.fragments.home.FragmentShowRoom;
import it.zaldetro.reikirooms.fragments.utility.BroadcastManager;

public class JoinRoomTest extends AppTestBase {

    /** Starts MainActivity for the user and opens the room from the list with its open icon. */
    private static MainActivity open(String uid, Room room) {
        MainActivity a = startMain(uid);
        tapOpen(a, room);
        idle();
        return a;
    }

    private static void tapOpen(MainActivity a, Room room) {
        // RecyclerView has children only for the cards it has laid out, so the list is laid out
        // large before it is searched.
        RecyclerView rv = laidOut(a, R.id.rv_rooms);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            // Matches on the shown name. Names end in System.nanoTime, so rooms saved by other
            // tests do not match. Every matching card is clicked.
            if (room.getName().equals(((TextView) c.findViewById(R.id.room_name)).getText().toString()))
                c.findViewById(R.id.room_open).performClick();
        }
    }

    /** Back to the list, done at once as while a request of the room screen is still running. */
    private static void leave(MainActivity a) {
        // executePendingTransactions applies the back navigation now, before the looper runs, so
        // the room screen is gone while its queued work is still waiting.
        a.onBackPressed();
        a.getSupportFragmentManager().executePendingTransactions();
    }

    private static long count(Room r) {
        return snapshot("rooms/" + r.getIdRoom()).getLong("registeredParticipants");
    }

    @Test
    public void joinSetsLinksCountAndReminderThenLeaveUndoesThem() {
        // Start 3600 seconds ahead and a minimum of 2; that minimum is the "(2" checked in the
        // participants text.
        Room r = newRoom(newUser("Ohm", 3, true), "Join" + System.nanoTime(), 1, 3600, 2);
        String me = newUser("Lia", 1, false);
        MainActivity a = open(me, r);
        Button join = a.findViewById(R.id.showroom_join);
        // For a non-owner, the action button starts with the join label.
        assertEquals(a.getString(R.string.showroom_jointhisroom), join.getText().toString());
        join.performClick();
        // Joining goes through the confirm dialog; the idle inside confirmDialog lets its writes
        // finish.
        confirmDialog();

        assertTrue(exists("rooms/" + r.getIdRoom() + "/participants/" + me));
        assertTrue(exists("users/" + me + "/rooms/" + r.getIdRoom()));
        assertEquals(1, count(r));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)
                a.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // RTC rather than RTC_WAKEUP, so the alarm is delivered at the next wake-up rather than
        // waking a sleeping device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals((r.getStartTimestamp() - Parameter.BEFORE) * 1000, alarm.getTriggerAtMs());
        // The alarm's PendingIntent targets BroadcastManager and carries the room id.
        // BroadcastManager copies that id onto the SplashActivity intent in the notification.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BroadcastManager.class.getName(), fired.getComponent().getClassName());
        assertEquals(r.getIdRoom(), fired.getStringExtra("room"));
        assertEquals(a.getString(R.string.showroom_canceljoin), join.getText().toString());
        // The text shows the count followed by the minimum in parentheses, here " 1 (2 ".
        assertTrue(((TextView) a.findViewById(R.id.showroom_participants)).getText().toString().contains(" 1 (2 "));

        // The same button now cancels, and confirming removes both links and lowers the count back
        // to 0.
        join.performClick();
        confirmDialog();
        assertFalse(exists("rooms/" + r.getIdRoom() + "/participants/" + me));
        assertFalse(exists("users/" + me + "/rooms/" + r.getIdRoom()));
        assertEquals(0, count(r));
        assertEquals(a.getString(R.string.showroom_jointhisroom), join.getText().toString());
    }

    @Test
    public void leavingBeforeTheLookupOrTheJoinCompletes() {
        Room r = newRoom(newUser("Ohm", 3, true), "Away" + System.nanoTime(), 1, 3600, 2);
        MainActivity a = startMain(newUser("Lia", 1, false));
        tapOpen(a, r);
        // Steps only until FragmentShowRoom is in the container, so the screen's queued work has
        // not run when leave pops it.
        stepUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentShowRoom);
        leave(a);
        idle();

        tapOpen(a, r);
        idle();
        a.findViewById(R.id.showroom_join).performClick();
        // The confirm is clicked without idle; the looper then steps until the window gets
        // FLAG_NOT_TOUCHABLE, which marks the join as running.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        int locked = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        stepUntil(() -> (a.getWindow().getAttributes().flags & locked) != 0);
        leave(a);
        idle();
        // Leaving mid-join still finishes the join: the count is 1 and a reminder is set.
        assertEquals(1, count(r));
        assertNotNull(shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // The touch lock must be cleared even though the screen that set it is gone.
        assertEquals(0, a.getWindow().getAttributes().flags & locked);
    }

    @Test
    public void contactSendsMailToOwnerOnlyWhenAnAppHandlesIt() {
        Room r = newRoom(newUser("Ohm", 3, true), "Mail" + System.nanoTime(), 1, 3600, 2);
        MainActivity a = open(newUser("Lia", 1, false), r);
        View contact = a.findViewById(R.id.showroom_contact);
        assertEquals(View.VISIBLE, contact.getVisibility());
        contact.performClick();
        // With no app resolving ACTION_SENDTO for "mailto:", the click starts nothing.
        assertNull(nextStarted(a));

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.mail";
        mail.activityInfo.name = "org.mail.Compose";
        // Registers a mail activity for the "mailto:" intent so the package manager finds a
        // handler.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        contact.performClick();
        // The mail is wrapped in a chooser, so the SENDTO intent is read from its EXTRA_INTENT.
        Intent chooser = nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        // The recipient is the owner's stored email, built by newUser from the nickname "Ohm".
        assertArrayEquals(new String[]{"Ohm@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void ownerDeletesRoomWithParticipantsAndEveryLink() {
        String owner = newUser("Ohm", 3, true);
        Room r = newRoom(owner, "Del" + System.nanoTime(), 1, 3600, 2);
        String guest = newUser("Lia", 1, false);
        // The guest joins directly through FirestoreManager, so the owner opens a room that
        // already has one participant.
        FirestoreManager.addMeInRoom(r.getIdRoom(), guest, t -> { });
        idle();
        MainActivity a = open(owner, r);
        Button delete = a.findViewById(R.id.showroom_join);
        // For the owner, the same button reads as delete and the contact button is gone.
        assertEquals(a.getString(R.string.showroom_deleteroom), delete.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.showroom_contact).getVisibility());
        delete.performClick();
        confirmDialog();

        String id = r.getIdRoom();
        // Deletion removes the room, the guest's participant entry and both users' links, then
        // goes back to the room list.
        assertFalse(exists("rooms/" + id));
        assertFalse(exists("rooms/" + id + "/participants/" + guest));
        assertFalse(exists("users/" + guest + "/rooms/" + id));
        assertFalse(exists("users/" + owner + "/rooms/" + id));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentRooms);
    }
}
