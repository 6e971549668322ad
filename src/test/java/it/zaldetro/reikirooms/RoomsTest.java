/*
 * Drives MainActivity under Robolectric to check the room list. The tests cover ordering by start
 * time, leaving out a room that is about to start, card colours, the delayed no-rooms view and its
 * reload, opening a room and coming back, and a room deleted before it is opened. Each test seeds
 * users and rooms through base-class helpers, starts the activity, then reads views or the
 * adapter's list. The Firestore and Auth clients are process-wide singletons, so data from earlier
 * tests stays; names carry a nanoTime suffix so they can be found among it. current() idles before
 * reading the fragment container, so work queued by a click has had its chance to run.
 */
package it.zaldetro.reikirooms;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import it.zaldetro.reikirooms.data.Parameter;
import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.fragments.home.FragmentRooms;
import it.zaldetro.reikirooms.fragments.home.FragmentShowRoom;

public class RoomsTest extends AppTestBase {

    private static Object current(MainActivity a) {
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Lays the list out tall enough for every card and returns the card of the named room. */
    private static View card(MainActivity a, String name) {
        RecyclerView rv = laidOut(a, R.id.rv_rooms);
        // Only attached children are searched, so null means no card carries that name; the first
        // test relies on this to show that a room is left out.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (name.equals(text(rv.getChildAt(i), R.id.room_name))) return rv.getChildAt(i);
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Casts the current fragment, so it throws ClassCastException unless FragmentRooms is showing;
     * the order check then covers every loaded room, not just the cards.
     */
    private static List<Room> listed(MainActivity a) {
        return ((FragmentRooms) current(a)).adapterRooms.listRooms;
    }

    @Test
    public void listShowsUpcomingRoomsSortedOnChakraCards() {
        String owner = newUser("Ohm", 3, true);
        String me = newUser("Lia", 1, false);
        long n = System.nanoTime();
        // Its offset is 30 below Parameter.BEFORE, and the test expects no card for it.
        newRoom(owner, "Soon" + n, 0, Parameter.BEFORE - 30, 1);
        // Late is created before Early but has the larger offset (7200 against 3600), so the order
        // check cannot pass on creation order alone.
        Room late = newRoom(owner, "Late" + n, 2, 7200, 1);
        Room early = newRoom(owner, "Early" + n, 4, 3600, 1);
        MainActivity a = startMain(me);

        List<Room> rooms = listed(a);
        // Checks that each adjacent pair is non-decreasing rather than checking exact contents,
        // since rooms left by other tests may be in the list.
        for (int i = 1; i < rooms.size(); i++)
            assertTrue(rooms.get(i - 1).getStartTimestamp() <= rooms.get(i).getStartTimestamp());
        assertNull(card(a, "Soon" + n));
        View e = card(a, early.getName()), l = card(a, late.getName());
        assertEquals("Ohm", text(e, R.id.room_nickname));
        // Index 4 expects white name text and index 2 expects black, so the text colour chosen
        // against each of the two backgrounds is pinned.
        assertEquals(Parameter.colors[4], ((CardView) e).getCardBackgroundColor().getDefaultColor());
        assertEquals(Color.WHITE, ((TextView) e.findViewById(R.id.room_name)).getCurrentTextColor());
        assertEquals(Parameter.colors[2], ((CardView) l).getCardBackgroundColor().getDefaultColor());
        assertEquals(Color.BLACK, ((TextView) l.findViewById(R.id.room_name)).getCurrentTextColor());
        assertEquals(View.GONE, a.findViewById(R.id.rooms_rl_norooms).getVisibility());
    }

    @Test
    public void noRoomsShowsAfterThreeSecondsAndUpdateReloads() {
        // The store outlives each test: clear the rooms left by earlier ones.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        for (DocumentSnapshot d : db.collection("rooms").get().getResult())
            db.collection("rooms").document(d.getId()).delete();
        String me = newUser("Eva", 1, false);
        MainActivity a = startMain(me);
        View none = a.findViewById(R.id.rooms_norooms);
        // 2900 ms then 200 more bracket a 3000 ms mark: the view is still hidden just before it
        // and visible just after.
        idleFor(2900);
        assertEquals(View.GONE, none.getVisibility());
        idleFor(200);
        assertEquals(View.VISIBLE, none.getVisibility());

        // This room is created after the list loaded, so its card can only come from the reload
        // that the update click starts.
        Room r = newRoom(newUser("Ohm", 2, true), "New" + System.nanoTime(), 1, 3600, 1);
        a.findViewById(R.id.rooms_update).performClick();
        idleFor(3100);
        assertEquals(View.GONE, a.findViewById(R.id.rooms_rl_norooms).getVisibility());
        assertNotNull(card(a, r.getName()));
    }

    @Test
    public void openIconShowsRoomAndBackReturnsToList() {
        String owner = newUser("Ohm", 3, true);
        Room r = newRoom(owner, "Show" + System.nanoTime(), 5, 3600, 2);
        MainActivity a = startMain(newUser("Lia", 1, false));
        card(a, r.getName()).findViewById(R.id.room_open).performClick();

        View v = ((FragmentShowRoom) current(a)).getView();
        assertEquals(r.getName(), text(v, R.id.showroom_name));
        assertEquals("Peace", text(v, R.id.showroom_goal));
        assertEquals("Ohm", text(v, R.id.showroom_nickname));
        assertEquals("Reiki operator level 3", text(v, R.id.showroom_reikilevel));
        assertTrue(text(v, R.id.showroom_participants).contains("0 (2 minimum)"));
        // Start timestamps are in seconds, hence the * 1000; only the trailing HH:mm is compared.
        assertTrue(text(v, R.id.showroom_starttimestamp).endsWith(
                new SimpleDateFormat("HH:mm").format(new Date(r.getStartTimestamp() * 1000))));
        a.onBackPressed();
        assertTrue(current(a) instanceof FragmentRooms);
    }

    @Test
    public void roomOpenedJustBeforeLeavingTheAppShowsOnReturn() {
        Room r = newRoom(newUser("Ohm", 3, true), "Back" + System.nanoTime(), 5, 3600, 2);
        ActivityController<MainActivity> c = mainController(newUser("Lia", 1, false));
        MainActivity a = c.get();
        // The activity is paused and stopped right after the click, with no idle in between, and
        // FragmentShowRoom is still expected once it is restarted.
        card(a, r.getName()).findViewById(R.id.room_open).performClick();
        c.pause().stop();
        idle();
        c.restart().resume();
        assertTrue(current(a) instanceof FragmentShowRoom);
    }

    @Test
    public void roomDeletedMeanwhileShowsDeletedRoomDialog() {
        Room r = newRoom(newUser("Ohm", 3, true), "Gone" + System.nanoTime(), 0, 3600, 1);
        MainActivity a = startMain(newUser("Lia", 1, false));
        View open = card(a, r.getName()).findViewById(R.id.room_open);
        // The document is removed after its card was found but before the click, so opening finds
        // no room; the test expects the deleted-room dialog and the list still showing.
        FirebaseFirestore.getInstance().collection("rooms").document(r.getIdRoom()).delete();
        open.performClick();
        idle();
        assertEquals(a.getString(R.string.showroom_deletedroom), dialogMessage());
        assertTrue(current(a) instanceof FragmentRooms);
    }
}
