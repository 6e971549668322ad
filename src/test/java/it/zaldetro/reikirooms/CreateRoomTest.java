/*
 * Drives MainActivity's new-room form. Each test opens the form from the toolbar, fills fields,
 * presses confirm, then checks the stored room, the user's link to it, the reminder alarm and the
 * fragment shown. Every test makes its own user through newUser, so that user's rooms
 * subcollection starts empty and linked counts only this test's rooms.
 */
package it.zaldetro.reikirooms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

import it.zaldetro.reikirooms.data.Parameter;
import it.zaldetro.reikirooms.fragments.home.FragmentRooms;

public class CreateRoomTest extends AppTestBase {

    private static MainActivity openForm(String uid) {
        MainActivity a = startMain(uid);
        // idle lets the fragment transaction that shows the form run before its fields are looked
        // up.
        a.findViewById(R.id.toolbar_newroom).performClick();
        idle();
        return a;
    }

    /** Types the text into the field; typing clears an error shown before. */
    private static EditText field(MainActivity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.setText(text);
        // Clears any earlier error the way typing would, so an error from a previous confirm is
        // not mistaken for a new one.
        e.setError(null);
        return e;
    }

    /**
     * Room links stored under users/<uid>/rooms for the given user.
     */
    private static List<DocumentSnapshot> linked(String uid) {
        return FirebaseFirestore.getInstance().collection("users").document(uid)
                .collection("rooms").get().getResult().getDocuments();
    }

    @Test
    public void validFormSavesLinksRemindsAndReturnsToList() {
        String me = newUser("Mira", 2, true);
        MainActivity a = openForm(me);
        field(a, R.id.newroom_roomname, "Om");
        field(a, R.id.newroom_roomgoal, "Ok");
        // Typed as 25, yet the stored minParticipants is expected to be 10 below, so the form does
        // not store this text unchanged.
        field(a, R.id.newroom_roomparticipants, "25");
        // Two clicks move the colour from index 0 to 2, the value asserted for "color".
        a.findViewById(R.id.newroom_color).performClick();
        a.findViewById(R.id.newroom_color).performClick();
        NumberPicker h = a.findViewById(R.id.newroom_hour), m = a.findViewById(R.id.newroom_minutes);
        Calendar c = Calendar.getInstance();
        // Expected start: today at the pickers' initial hour and minute, seconds zeroed, converted
        // to seconds.
        c.set(Calendar.HOUR_OF_DAY, h.getValue());
        c.set(Calendar.MINUTE, m.getValue());
        c.set(Calendar.SECOND, 0);
        long start = c.getTimeInMillis() / 1000;
        a.findViewById(R.id.newroom_confirm).performClick();
        idle();

        List<DocumentSnapshot> links = linked(me);
        assertEquals(1, links.size());
        String id = links.get(0).getId();
        assertTrue(id.endsWith("_" + me));
        // The part of the id before the underscore must be within five seconds of now, and the id
        // must end with "_" and the owner's uid.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(id.split("_")[0])) < 5);
        DocumentSnapshot room = snapshot("rooms/" + id);
        assertEquals("Om", room.getString("name"));
        assertEquals("Ok", room.getString("goal"));
        assertEquals(10L, (long) room.getLong("minParticipants"));
        assertEquals(0L, (long) room.getLong("registeredParticipants"));
        assertEquals(2L, (long) room.getLong("color"));
        assertEquals(start, (long) room.getLong("startTimestamp"));
        // The reminder fires BEFORE seconds ahead of the start, in milliseconds. With a start of
        // 36000 and a BEFORE of 600, it is 35400000.
        assertEquals((start - Parameter.BEFORE) * 1000, shadowOf((AlarmManager) a.getSystemService(
                Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentRooms);
    }

    @Test
    public void shortFieldsAndBadParticipantCountsShowErrorsAndSaveNothing() {
        String me = newUser("Mira", 3, true);
        MainActivity a = openForm(me);
        EditText name = field(a, R.id.newroom_roomname, "O");
        EditText goal = field(a, R.id.newroom_roomgoal, "");
        EditText count = field(a, R.id.newroom_roomparticipants, "");
        View confirm = a.findViewById(R.id.newroom_confirm);
        confirm.performClick();
        // One confirm marks all three fields, so validation checks every field rather than
        // stopping at the first error.
        assertNotNull(name.getError());
        assertNotNull(goal.getError());
        // An empty count gets the specific participant error text.
        assertEquals(a.getString(R.string.newroom_errorparticipant), String.valueOf(count.getError()));

        field(a, R.id.newroom_roomname, "Om");
        field(a, R.id.newroom_roomgoal, "Ok");
        count = field(a, R.id.newroom_roomparticipants, "0");
        confirm.performClick();
        // A count of zero is rejected as well.
        assertNotNull(count.getError());
        idle();
        // idle runs anything the rejected confirms might have queued before checking that nothing
        // was linked.
        assertTrue(linked(me).isEmpty());
    }

    @Test
    public void onlyCertifiedLevelTwoOrMoreSeeTheNewRoomButton() {
        // The button needs both conditions. Level 2 certified shows it; level 1 certified and
        // level 3 uncertified do not.
        assertEquals(View.VISIBLE, startMain(newUser("A", 2, true)).findViewById(R.id.toolbar_newroom).getVisibility());
        assertNotEquals(View.VISIBLE, startMain(newUser("B", 1, true)).findViewById(R.id.toolbar_newroom).getVisibility());
        assertNotEquals(View.VISIBLE, startMain(newUser("C", 3, false)).findViewById(R.id.toolbar_newroom).getVisibility());
    }

    @Test
    public void colourCyclesSevenChakrasAndHoursStartAtNowPlusBefore() {
        MainActivity a = openForm(newUser("Mira", 2, true));
        Button color = a.findViewById(R.id.newroom_color);
        for (int i = 1; i <= 7; i++) {
            color.performClick();
            // After click i the label is chakra i mod 7, so the seventh click wraps back to index
            // 0.
            assertEquals(Parameter.chakra.get(i % 7), color.getText().toString());
        }
        Calendar c = Calendar.getInstance();
        // The earliest selectable hour is the hour BEFORE seconds from now. At 10:55 with a BEFORE
        // of 600, it is 11.
        c.add(Calendar.SECOND, (int) Parameter.BEFORE);
        assertEquals(c.get(Calendar.HOUR_OF_DAY), ((NumberPicker) a.findViewById(R.id.newroom_hour)).getMinValue());
    }
}
