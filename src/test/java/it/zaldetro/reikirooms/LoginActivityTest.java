/*
 * Drives LoginActivity under Robolectric through the terms screen, sign-in, the sign-in error
 * dialogs and back navigation, checking which fragment fills fragment_container and which intent
 * the activity starts. Every test calls start first: it can preset terms acceptance in the
 * SETTINGS preferences before building the activity, and it sets the field that current, click and
 * signIn read. click and signIn press views and then idle, so dialogs, fragment swaps and started
 * intents exist before the asserts. account seeds a signed-out Firebase user, with a users
 * document, that sign-in later loads.
 */
package it.zaldetro.reikirooms;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import it.zaldetro.reikirooms.data.Utente;
import it.zaldetro.reikirooms.fragments.login.FragmentLogin;
import it.zaldetro.reikirooms.fragments.login.FragmentRegister;
import it.zaldetro.reikirooms.fragments.login.FragmentTeC;

public class LoginActivityTest extends AppTestBase {
    /**
     * Activity built by the latest start call; it stays null until start runs, so every helper
     * depends on start being called first.
     */
    private LoginActivity a;

    private Object start(boolean accepted) {
        // With TEC stored as true the activity opens straight on FragmentLogin; without it
        // FragmentTeC comes first, as the first test checks.
        if (accepted) RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", 0).edit().putBoolean("TEC", true).commit();
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs queued main-looper work so the first fragment is attached before current reads the
        // container.
        idle();
        return current();
    }

    private Object current() {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Idling after the click lets work posted by the listener finish before the caller asserts.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private void signIn(String email, String password) {
        ((EditText) a.findViewById(R.id.text_email)).setText(email);
        ((EditText) a.findViewById(R.id.text_password)).setText(password);
        click(R.id.btn_sign_in);
    }

    /**
     * Creating the user signs it in, which is why getUid works on the next line; the profile
     * (nickname "Sole") is written and then the user signed out, so each test begins signed out
     * with password "secret".
     */
    private String account() {
        String email = uniqueEmail();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret");
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseFirestore.getInstance().collection("users").document(uid).set(Map.of("nickname", "Sole",
                "photoUrl", "", "email", email, "nome", "Anna", "cognome", "Rossi", "certified", true, "reikiLevel", 2));
        FirebaseAuth.getInstance().signOut();
        return email;
    }

    @Test
    public void termsNeedBothBoxesOpenTheLinksAndAreShownOnlyOnFirstLaunch() {
        assertTrue(start(false) instanceof FragmentTeC);
        View confirm = a.findViewById(R.id.btn_confirm);
        // Confirm stays enabled only while both boxes are checked: terms alone leaves it off,
        // adding privacy turns it on, and unchecking terms turns it off again.
        click(R.id.check_accept_tec);
        assertFalse(confirm.isEnabled());
        click(R.id.check_accept_privacy);
        assertTrue(confirm.isEnabled());
        click(R.id.check_accept_tec);
        assertFalse(confirm.isEnabled());
        // Re-checks terms so both boxes are ticked again before confirm is pressed.
        click(R.id.check_accept_tec);
        click(R.id.btn_tec);
        // Each intent is taken right after its click, so the terms and privacy intents cannot be
        // mixed up.
        Intent tec = nextStarted(a);
        click(R.id.btn_privacy);
        Intent privacy = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, tec.getAction());
        assertTrue(tec.getDataString().endsWith("TermsAndConditions.html"));
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().endsWith("PrivacyPolicy.html"));
        click(R.id.btn_confirm);
        assertTrue(current() instanceof FragmentLogin);
        // A fresh launch with no preset still skips the terms, because confirming stored the
        // acceptance.
        assertTrue(start(false) instanceof FragmentLogin);
    }

    @Test
    public void signInOpensMainWithTheUsersDocument() {
        String email = account();
        start(true);
        signIn(email, "secret");
        Intent main = nextStarted(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Utente user = (Utente) main.getSerializableExtra("user");
        assertEquals(FirebaseAuth.getInstance().getUid(), user.getUid());
        assertEquals("Sole", user.getNickname());
        // The login activity must finish, so back from MainActivity does not return to it.
        assertTrue(a.isFinishing());
    }

    @Test
    public void shortFieldsAndWrongCredentialsShowTheErrorDialog() {
        String email = account();
        start(true);
        // The expected text comes from a direct wrong-password attempt, so the test matches
        // whatever message the auth layer returns.
        String expected = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "wrong").getException().getMessage();
        // The email "ab" and the password "se" both fail the local length check with
        // noemailpassword; the third case passes it and fails at Firebase.
        String[][] cases = {{"ab", "secret", a.getString(R.string.noemailpassword)},
                {email, "se", a.getString(R.string.noemailpassword)}, {email, "wrong", expected}};
        for (String[] c : cases) {
            // Keeping the old dialog lets assertNotSame prove that each case opened a new dialog
            // instead of reading the previous one again.
            Object before = dialog();
            signIn(c[0], c[1]);
            assertNotSame(before, dialog());
            assertEquals(c[2], dialogMessage());
            // After every failure the button is enabled again and bottonClicked is cleared, so the
            // next case can submit.
            assertTrue(a.findViewById(R.id.btn_sign_in).isEnabled());
            assertFalse(a.bottonClicked);
        }
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextStarted(a));
    }

    @Test
    public void backClosesLoginButReturnsFromRegister() {
        start(true);
        click(R.id.btn_sign_up);
        assertTrue(current() instanceof FragmentRegister);
        // Back from the register fragment returns to login without finishing; the second back, on
        // login, finishes the activity.
        a.onBackPressed();
        idle();
        assertTrue(current() instanceof FragmentLogin);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
