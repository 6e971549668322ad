/*
 * Exercises the profile tab of MainActivity: the header texts, the lists of created and joined
 * rooms, opening a room from a card, and how back moves between the bottom-bar tabs. profile
 * starts MainActivity as a given user and selects the profile item. current idles before it reads
 * the container, so fragment transactions are committed first. names lays a RecyclerView out and
 * joins the room_name text of its attached children, so it reports only cards that have views;
 * that is why one test also checks the adapter's item count.
 */
package it.zaldetro.reikirooms;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.firebase.FirestoreManager;
import it.zaldetro.reikirooms.fragments.home.FragmentCreateRoom;
import it.zaldetro.reikirooms.fragments.home.FragmentProfile;
import it.zaldetro.reikirooms.fragments.home.FragmentRooms;
import it.zaldetro.reikirooms.fragments.home.FragmentShowRoom;

public class ProfileTest extends AppTestBase {

    /**
     * Idle first so any pending fragment commit is visible to findFragmentById.
     */
    private static Object current(MainActivity a) {
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static MainActivity profile(String uid) {
        MainActivity a = startMain(uid);
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.menu_profile);
        idle();
        return a;
    }

    /** Lays the list out and returns the names on its cards in display order. */
    private static String names(MainActivity a, int id) {
        // Only attached children are read, so the list has to be laid out before getChildAt can
        // return cards.
        RecyclerView rv = laidOut(a, id);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++)
            s.append(((TextView) rv.getChildAt(i).findViewById(R.id.room_name)).getText()).append(' ');
        // Each name gets a trailing space that trim then removes: "B " + "A " becomes "B A".
        return s.toString().trim();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsNicknameLevelAndRoomsNewestFirst() {
        String me = newUser("Mira", 3, true);
        // B is created after A, and the assertion below expects it first: the created list is
        // newest first.
        newRoom(me, "A", 1, 3600, 1);
        newRoom(me, "B", 2, 7200, 1);
        String other = newUser("Ohm", 2, true);
        // Mira joins both of Ohm's rooms, with a callback that does nothing.
        for (Room r : new Room[]{newRoom(other, "C", 3, 3000, 1), newRoom(other, "D", 4, 9000, 1)})
            FirestoreManager.addMeInRoom(r.getIdRoom(), me, t -> { });
        MainActivity a = profile(me);

        assertTrue(current(a) instanceof FragmentProfile);
        assertEquals("Mira", text(a, R.id.participant_nickname));
        assertEquals("Reiki operator level 3", text(a, R.id.profile_text_operator));
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_text_createdrooms).getVisibility());
        assertEquals("B A", names(a, R.id.profile_rv_createdrooms));
        // Only D is drawn as a card, yet the adapter holds both joined rooms, as the next line
        // checks.
        assertEquals("D", names(a, R.id.profile_rv_joinedrooms));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.profile_rv_joinedrooms)).getAdapter().getItemCount());
    }

    @Test
    public void createdRoomArrivingAfterTheGridIsDrawnShowsToo() {
        String me = newUser("Mira", 3, true);
        newRoom(me, "A", 1, 3600, 1);
        newRoom(me, "B", 2, 7200, 1);
        MainActivity a = startMain(me);
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.menu_profile);
        // Steps only until the grid exists holding one created room, so the second room arrives
        // after the grid is drawn.
        stepUntil(() -> a.findViewById(R.id.profile_rv_createdrooms) != null && ((RecyclerView)
                a.findViewById(R.id.profile_rv_createdrooms)).getAdapter().getItemCount() == 1);
        // Draws the grid while it holds one room; the idle that follows lets the second room
        // arrive, and the assert checks that the drawn grid picks it up.
        names(a, R.id.profile_rv_createdrooms);
        idle();
        assertEquals("B A", names(a, R.id.profile_rv_createdrooms));
    }

    @Test
    public void uncertifiedProfileShowsNoLevelNorCreatedRooms() {
        MainActivity a = profile(newUser("Lia", 3, false));
        // For an uncertified user the operator text is empty and the created-rooms heading is
        // GONE.
        assertEquals("", text(a, R.id.profile_text_operator));
        assertEquals(View.GONE, a.findViewById(R.id.profile_text_createdrooms).getVisibility());
    }

    @Test
    public void joinedRoomAboutToStartOpensWithoutJoinOrContact() {
        String me = newUser("Lia", 1, false);
        // Mira joins a room owned by another certified user; opening it from her profile must hide
        // both join and contact.
        Room r = newRoom(newUser("Ohm", 2, true), "Now", 0, 60, 1);
        FirestoreManager.addMeInRoom(r.getIdRoom(), me, t -> { });
        MainActivity a = profile(me);
        // Called for its layout side effect, so getChildAt(0) below returns a card.
        names(a, R.id.profile_rv_joinedrooms);
        ((RecyclerView) a.findViewById(R.id.profile_rv_joinedrooms)).getChildAt(0)
                .findViewById(R.id.room_open).performClick();
        assertTrue(current(a) instanceof FragmentShowRoom);
        assertEquals(View.GONE, a.findViewById(R.id.showroom_join).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.showroom_contact).getVisibility());
    }

    @Test
    public void bottomBarAndBackMapping() {
        String me = newUser("Mira", 2, true);
        newRoom(me, "Mine" + System.nanoTime(), 0, 3600, 1);
        MainActivity a = profile(me);
        assertEquals(a.getString(R.string.profile), text(a, R.id.title));
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.menu_feed);
        assertTrue(current(a) instanceof FragmentRooms);

        // The toolbar button opens FragmentCreateRoom, and back from it returns to the feed.
        a.findViewById(R.id.toolbar_newroom).performClick();
        assertTrue(current(a) instanceof FragmentCreateRoom);
        a.onBackPressed();
        assertTrue(current(a) instanceof FragmentRooms);

        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.menu_profile);
        assertTrue(current(a) instanceof FragmentProfile);
        names(a, R.id.profile_rv_createdrooms);
        ((RecyclerView) a.findViewById(R.id.profile_rv_createdrooms)).getChildAt(0)
                .findViewById(R.id.room_open).performClick();
        assertTrue(current(a) instanceof FragmentShowRoom);
        // Back walks ShowRoom to profile, profile to the rooms feed with its title restored, and a
        // final back on the feed finishes the activity.
        a.onBackPressed();
        assertTrue(current(a) instanceof FragmentProfile);
        a.onBackPressed();
        assertTrue(current(a) instanceof FragmentRooms);
        assertEquals(a.getString(R.string.rooms), text(a, R.id.title));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
