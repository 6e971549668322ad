/*
 * Picks the screen that follows the splash. onCreate calls checkLogin. With a signed-in user,
 * checkLogin reads that user's users document through FirestoreManager.getUser; without one, it
 * goes straight to the login. Both routes end in launchIntent, which waits SPLASH_INTERVAL on a
 * Handler, then starts the next activity and finishes this one. loadData fills utente and room
 * before goMain reads them, so goMain must only run from loadData's callback.
 */
package it.zaldetro.reikirooms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import it.zaldetro.reikirooms.data.Utente;
import it.zaldetro.reikirooms.firebase.FirestoreManager;
import it.zaldetro.reikirooms.framework.SplashInterface;

/**
 * The app's start. It shows the splash, then opens MainActivity for a signed-in user with a users
 * document (handing on a "room" extra), or LoginActivity otherwise.
 */
public class SplashActivity extends AppCompatActivity implements SplashInterface {
    /**
     * Set only once the users document exists, and goMain sends it as the "user" extra.
     */
    private Utente utente;
    /**
     * Room id from the incoming intent, or null; goMain adds it as an extra only when non-null.
     */
    private String room;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        checkLogin();
    }

    @Override
    public void checkLogin() {
        // getStringExtra gives null when there is no "room" extra. The argument's static type is
        // String, so varargs still wraps it as a one-element array, and loadData sets room to
        // null.
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            loadData(getIntent().getStringExtra("room"));
        else
            goLogin();
    }

    /**
     * The first message, when there is one, is the id of the room to open after the login.
     */
    @Override
    public void loadData(String... messages) {
        room = messages.length > 0 ? messages[0] : null;
        FirestoreManager.getUser(FirebaseAuth.getInstance().getUid(), new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // A failed read, a null result and a signed-in account with no users document all
                // fall back to the login screen.
                if (task.isSuccessful() && task.getResult() != null && task.getResult().exists()) {
                    utente = new Utente(task.getResult());
                    goMain();
                } else
                    goLogin();
            }
        });
    }

    @Override
    public void goLogin() {
        launchIntent(new Intent(this, LoginActivity.class));
    }

    @Override
    public void goMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("user", utente);
        if (room != null)
            intent.putExtra("room", room);
        launchIntent(intent);
    }

    @Override
    public void launchIntent(final Intent intent) {
        // The no-argument Handler posts to the looper of the calling thread. finish after
        // startActivity takes the splash off the back stack, so Back does not return to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                finish();
            }
        }, SPLASH_INTERVAL);
    }
}
