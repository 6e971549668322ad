/*
 * Checks where SplashActivity hands off once SPLASH_INTERVAL has passed. It goes to MainActivity
 * with the user and the incoming room extra, or to LoginActivity when nobody is signed in or the
 * signed-in account has no users document. runSplash asserts that nothing starts before the
 * interval and that the splash is finishing after it.
 */
package it.zaldetro.reikirooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.zaldetro.reikirooms.data.Utente;
import it.zaldetro.reikirooms.framework.SplashInterface;

public class SplashActivityTest extends AppTestBase {

    private Intent runSplash(Intent start) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        idle();
        assertNull(nextStarted(splash));
        idleFor(SplashInterface.SPLASH_INTERVAL);
        Intent next = nextStarted(splash);
        assertEquals(true, splash.isFinishing());
        return next;
    }

    @Test
    public void signedInUserWithRoomGoesToMainWithUserAndRoom() {
        String uid = newUser("Luna", 1, false);
        Intent next = runSplash(new Intent().putExtra("room", "123_" + uid));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, ((Utente) next.getSerializableExtra("user")).getUid());
        assertEquals("123_" + uid, next.getStringExtra("room"));
    }

    @Test
    public void nobodySignedInOrNoUsersDocumentGoesToLogin() {
        assertEquals(LoginActivity.class.getName(), runSplash(new Intent()).getComponent().getClassName());

        // The stub signs the new account in at once, yet no users document exists for it, so the
        // splash must still go to login without a user extra.
        com.google.firebase.auth.FirebaseAuth.getInstance().createUserWithEmailAndPassword(uniqueEmail(), "secret");
        Intent next = runSplash(new Intent());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("user"));
    }
}
