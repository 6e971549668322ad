/*
 * Gives every test class a signed-out start and static helpers that drive Robolectric's paused
 * main looper by hand. Accounts and rooms are written with the same FirebaseAuth, Firestore and
 * FirestoreManager calls the app uses. They are then read back through snapshot, which takes a
 * slash path of collection and document ids. mainController opens MainActivity with the "user"
 * extra that the splash passes. The dialog helpers act on the latest dialog shown.
 */
package it.zaldetro.reikirooms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.data.Utente;
import it.zaldetro.reikirooms.firebase.FirestoreManager;

/** Shared steps: accounts and rooms in the stand-ins, the main looper, started activities, dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Shared by uniqueEmail and newRoom and never reset, so it keeps rising across every test in
     * the run.
     */
    private static int counter;

    @Before
    public void signOut() {
        // Each test starts with nobody signed in. newUser then signs in each account it creates,
        // so the last one created is the current user.
        FirebaseAuth.getInstance().signOut();
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock. idleFor also
        // advances the clock, so delayed posts such as the splash delay run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String uniqueEmail() {
        // Example: the third call gives "user3_", then the nanosecond clock, then "@example.org".
        // Counter and clock together keep each address distinct.
        return "user" + (++counter) + "_" + System.nanoTime() + "@example.org";
    }

    /** Creates and signs in an account, and writes its users document. */
    static String newUser(String nickname, int level, boolean certified) {
        // The task is not awaited: getUid is read on the next line, so this relies on the account
        // being signed in once the call returns.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(uniqueEmail(), "secret");
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("nickname", nickname);
        user.put("photoUrl", "");
        user.put("email", nickname + "@example.org");
        user.put("nome", "Anna");
        user.put("cognome", "Rossi");
        user.put("certified", certified);
        user.put("reikiLevel", level);
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        return uid;
    }

    /** Saves a room of the owner starting in the given seconds, as FragmentCreateRoom does. */
    static Room newRoom(String ownerUid, String name, int color, long startIn, int min) {
        long now = System.currentTimeMillis() / 1000;
        // Id is the current seconds plus the bumped counter, an underscore, then the owner uid.
        // Example: now 1000 and counter 4 gives "1005_" followed by the uid. The bump keeps two
        // rooms made in the same second apart.
        Room room = new Room((now + ++counter) + "_" + ownerUid, null, name, "Peace", null,
                now + startIn, now, min, 0, color);
        FirestoreManager.addNewRoom(room, task -> { });
        // Lets the save's queued work finish before the room is read back.
        idle();
        // Rebuilds the Room from the stored room and owner documents, so tests get what Firestore
        // holds rather than the object passed in.
        return new Room(snapshot("rooms/" + room.getIdRoom()), snapshot("users/" + ownerUid));
    }

    static DocumentSnapshot snapshot(String path) {
        // Segments alternate collection and document, so the count must be even.
        // "rooms/R/participants/U" walks rooms, R, participants, then U.
        String[] parts = path.split("/");
        DocumentReference doc = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2)
            doc = doc.collection(parts[i]).document(parts[i + 1]);
        // getResult is called with no wait, so the read must already be complete when get returns.
        return doc.get().getResult();
    }

    static boolean exists(String path) {
        return snapshot(path).exists();
    }

    static Utente utente(String uid) {
        return new Utente(snapshot("users/" + uid));
    }

    static Intent mainIntent(String uid) {
        return new Intent(Intent.ACTION_MAIN).putExtra("user", utente(uid));
    }

    static ActivityController<MainActivity> mainController(String uid) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                mainIntent(uid).setClassName("it.zaldetro.reikirooms", MainActivity.class.getName())).setup();
        idle();
        return controller;
    }

    static MainActivity startMain(String uid) {
        return mainController(uid).get();
    }

    /** Runs the main looper's tasks one at a time until the condition holds. */
    static void stepUntil(BooleanSupplier condition) {
        // Unlike idle, this stops right after the task that makes the condition true, so a test
        // can act while later tasks are still queued. It never returns if the condition never
        // holds.
        while (!condition.getAsBoolean())
            shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Lays a room list out large enough for every card, as the screen would. */
    static RecyclerView laidOut(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // The exact 4000 by 200000 specs give the list room for every card, so each bound card
        // becomes a child the tests can search.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 200000);
        return list;
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static AlertDialog dialog() {
        // The cast expects the latest dialog to be an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void confirmDialog() {
        // The click runs the dialog's positive handler; idle then runs the work it queued.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
