/*
 * Runs TreatmentActivity under Robolectric. The main path shows the video fragment until a
 * 5-second poll sees that the room has started, then the treatment fragment, then feedback stored
 * under the owner and a return to the splash. Other tests check that destroying the activity stops
 * the poll and that a start passed while stopped shows on return. They also cover a missing room
 * leading through an error dialog to the splash, the back confirmation with the keep-screen-on
 * flag, and the banner retry limit. Banner loads are counted in the static loads field by a shadow
 * of BaseAdView, and the tests reset that field themselves.
 */
package it.zaldetro.reikirooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.Serializable;
import java.time.Duration;
import java.util.List;

import it.zaldetro.reikirooms.data.Parameter;
import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.firebase.FirestoreManager;
import it.zaldetro.reikirooms.fragments.treatment.FragmentFeedback;
import it.zaldetro.reikirooms.fragments.treatment.FragmentTreatment;
import it.zaldetro.reikirooms.fragments.treatment.FragmentVideo;

public class TreatmentActivityTest extends AppTestBase {
    /**
     * Static because Robolectric, not the test, creates the shadow instances; the banner test sets
     * it to 0 before use, and assertRetries resets it after each banner.
     */
    private static int loads;

    /** Counts banner requests (the real SDK gives no way to see them). */
    @Implements(className = "com.google.android.gms.ads.BaseAdView")
    public static class CountingAdView extends ShadowViewGroup {
        @Implementation
        public void loadAd(AdRequest request) {
            loads++;
        }
    }

    /**
     * setup() takes the activity through create, start and resume; idle() follows so that callers
     * inspect the screen after work posted during setup.
     */
    private static ActivityController<TreatmentActivity> start(Intent intent) {
        ActivityController<TreatmentActivity> c = Robolectric.buildActivity(TreatmentActivity.class, intent).setup();
        idle();
        return c;
    }

    private static TreatmentActivity startFor(String uid, Room room) {
        return start(new Intent().putExtra("room", room).putExtra("user", utente(uid))).get();
    }

    private static Fragment current(TreatmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_treatment);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void assertSplash(TreatmentActivity a) {
        assertEquals(SplashActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoUntilStartThenTreatmentThenFeedbackToOwner() {
        String owner = newUser("Sole", 2, true);
        Room later = newRoom(owner, "Later", 0, 600, 1);
        Room room = newRoom(owner, "Calm", 3, -1, 1);
        String uid = newUser("Luna", 1, false);
        // Adding Luna as a participant of the started room is what makes her name end the
        // participants text checked below.
        FirestoreManager.addMeInRoom(room.getIdRoom(), uid, task -> { });
        idle();
        TreatmentActivity a = startFor(uid, later);
        assertTrue(current(a) instanceof FragmentVideo);
        a.room = room; // its start time has passed: the next 5 s poll switches
        // 4900 ms then 100 more bracket the first 5000 ms poll: the video still shows just before
        // it and the treatment screen right at it.
        idleFor(4900);
        assertTrue(current(a) instanceof FragmentVideo);
        idleFor(100);
        View v = current(a).getView();
        assertEquals(Parameter.chakra.get(3), text(v, R.id.treatment_chakra));
        assertEquals("Calm", text(v, R.id.treatment_name));
        assertEquals("Peace", text(v, R.id.treatment_goal));
        assertTrue(text(v, R.id.treatment_participants).endsWith("\nLuna"));
        assertEquals(Parameter.colors[3], ((ColorDrawable) v.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) v.findViewById(R.id.treatment_name)).getCurrentTextColor());

        v.findViewById(R.id.treatment_end).performClick();
        idle();
        assertTrue(current(a) instanceof FragmentFeedback);
        v = current(a).getView();
        ((RatingBar) v.findViewById(R.id.feedback_rating)).setRating(4);
        v.findViewById(R.id.feedback_send).performClick();
        idle();
        // The feedback goes under the owner's users document, not the participant's; the stub
        // stores the rating as a Long, hence 4L.
        List<DocumentSnapshot> feedbacks = FirebaseFirestore.getInstance().collection("users")
                .document(owner).collection("feedbacks").get().getResult().getDocuments();
        assertEquals(1, feedbacks.size());
        assertEquals(4L, (long) feedbacks.get(0).getLong("feedback"));
        assertSplash(a);
    }

    @Test
    public void aClosedTreatmentStopsPollingAndAStartPassedInTheBackgroundShowsOnReturn() {
        String uid = newUser("Luna", 1, false);
        Room later = newRoom(uid, "Later", 0, 600, 1), started = newRoom(uid, "Calm", 0, -1, 1);
        ActivityController<TreatmentActivity> c = start(new Intent().putExtra("room", later).putExtra("user", utente(uid)));
        // The uptime at which the first poll would fire if the activity were still alive.
        long pollAt = SystemClock.uptimeMillis() + 5000;
        c.pause().stop().destroy();
        idleFor(4900);
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // Zero means nothing is queued; otherwise the next task must come after pollAt, so no poll
        // is still scheduled at the 5000 ms mark after destroy.
        assertTrue(next.isZero() || next.toMillis() > pollAt);

        c = start(new Intent().putExtra("room", later).putExtra("user", utente(uid)));
        // The room is swapped for one that has already started, then the activity is stopped for a
        // full poll period; on restart the treatment fragment must show.
        c.get().room = started;
        c.pause().stop();
        idleFor(5000);
        c.restart().resume();
        assertTrue(current(c.get()) instanceof FragmentTreatment);
    }

    @Test
    public void withoutARoomTheErrorLeadsToTheSplash() {
        // None of the three intents carries a non-null room: one has no extras, one has only a
        // null user, and one has a null room.
        for (Intent intent : new Intent[]{new Intent(), new Intent().putExtra("user", (Serializable) null),
                new Intent().putExtra("room", (Serializable) null)}) {
            TreatmentActivity a = start(intent).get();
            assertEquals(a.getString(R.string.treatment_errorloading), dialogMessage());
            confirmDialog();
            assertSplash(a);
        }
    }

    @Test
    public void backAsksToLeaveAndScreenStaysOnOnlyWhileResumed() {
        String uid = newUser("Luna", 1, false);
        ActivityController<TreatmentActivity> c = start(new Intent()
                .putExtra("room", newRoom(uid, "Calm", 0, 600, 1)).putExtra("user", utente(uid)));
        TreatmentActivity a = c.get();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(keepOn, a.getWindow().getAttributes().flags & keepOn);
        a.onBackPressed();
        assertEquals(a.getString(R.string.exit_treatment_message), dialogMessage());
        // Declining the dialog must leave the activity running; only confirming it ends at the
        // splash.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        confirmDialog();
        assertSplash(a);
        c.pause();
        // After pause, the keep-screen-on flag must be cleared from the window.
        assertEquals(0, a.getWindow().getAttributes().flags & keepOn);
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.gms.ads.BaseAdView", shadows = CountingAdView.class)
    public void bannersRetryAFailedLoadUpToFiveTimes() {
        String uid = newUser("Luna", 1, false);
        loads = 0;
        assertRetries(startMain(uid).findViewById(R.id.banner_main));
        assertRetries(startFor(uid, newRoom(uid, "Calm", 0, 600, 1)).adView);
    }

    private static void assertRetries(View banner) {
        assertEquals(1, loads);
        AdListener listener = ((AdView) banner).getAdListener();
        // Seven failures follow one first load, and loads ends at 6, so five retries happen and
        // the last two failures start none.
        for (int i = 0; i < 7; i++)
            listener.onAdFailedToLoad(3);
        assertEquals(6, loads);
        loads = 0;
    }
}
