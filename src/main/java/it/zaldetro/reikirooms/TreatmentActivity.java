/*
 * Runs one treatment session for a room and user passed as serializable extras. It first shows
 * FragmentVideo, then polls every five seconds on a main-thread handler until the room's start
 * timestamp, in seconds, has passed, and swaps in FragmentTreatment; onDestroy clears that
 * handler. Missing extras or a null room show an error dialog that restarts the app at
 * SplashActivity, and leaving from any treatment fragment asks for confirmation first. The screen
 * is kept on only between onResume and onPause.
 */
package it.zaldetro.reikirooms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.data.Utente;
import it.zaldetro.reikirooms.fragments.treatment.FragmentFeedback;
import it.zaldetro.reikirooms.fragments.treatment.FragmentTreatment;
import it.zaldetro.reikirooms.fragments.treatment.FragmentVideo;

import java.util.Locale;

public class TreatmentActivity extends AppCompatActivity {
    public Room room;
    public Utente utente;
    /**
     * Chosen in onCreate by device language: Italian devices get the Italian intro video, all
     * others the default one.
     */
    public String videoUri;

    public AdView adView;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatment);

        adView = findViewById(R.id.banner_treatment);

        if(Locale.getDefault().getLanguage().equals("it"))
            videoUri = "https://firebasestorage.googleapis.com/v0/b/reiki-rooms.appspot.com/o/reikirooms_intro_it.m4v?alt=media&token=YOUR_DOWNLOAD_TOKEN";
        else
            videoUri = "https://firebasestorage.googleapis.com/v0/b/reiki-rooms.appspot.com/o/reikirooms_intro.m4v?alt=media&token=YOUR_DOWNLOAD_TOKEN";

        // Three conditions must hold to start: extras present, a "room" key, and a non-null Room;
        // each failure shows the same error dialog. The user is read alongside the room but is not
        // checked for null.
        if(getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if(extras.containsKey("room")) {
                room = (Room) extras.getSerializable("room");
                utente = (Utente) extras.getSerializable("user");
                if(room != null) {
                    putFragment(new FragmentVideo());
                    timeTreatment();
                }
                else
                    errorLoading();
            }
            else
                errorLoading();
        }
        else
            errorLoading();
    }

    /**
     * Compares the start timestamp in seconds with the current time truncated to seconds, and
     * switches only once the start is strictly in the past. For a start of 100 s, at 98,500 ms the
     * check is 100 < 98, false, so it retries five seconds later; at 103,500 ms it is 100 < 103,
     * true, and FragmentTreatment replaces the video.
     */
    private void timeTreatment() {
        if(room.getStartTimestamp() < (System.currentTimeMillis() / 1000)) {
            putFragment(new FragmentTreatment());
        }
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timeTreatment();
                }
            }, 5000);
        }
    }

    public void putFragment(Fragment fragment) {
        // The start time may pass while the activity is in the background.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_treatment, fragment).commitAllowingStateLoss();
    }

    /**
     * NEW_TASK together with CLEAR_TASK discards every activity in the task, so the splash screen
     * starts a fresh stack; errorLoading and the back confirmation build the same intent inline.
     */
    public void goSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Same retry rule as in MainActivity: the first request plus up to five retries after
     * failures, six attempts in total.
     */
    public void loadAdvertisement() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            int count = 0;
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if(count < 5) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
                count++;
            }
        });
    }

    /**
     * The dialog offers only OK, which restarts at SplashActivity, since without a room there is
     * no session to continue.
     */
    private void errorLoading() {
        new AlertDialog.Builder(TreatmentActivity.this)
                .setTitle(R.string.error)
                .setMessage(R.string.treatment_errorloading)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(TreatmentActivity.this, SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    protected void onPause() {
        // Screen-on is tied to the activity being in front: added in onResume, cleared here so the
        // display can sleep once the session is not visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A closed treatment stops polling for its start time.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Any of the three treatment fragments asks for confirmation: OK restarts at SplashActivity
     * with a cleared task, and cancel only closes the dialog and keeps the session. Other
     * fragments or an empty container use the default handling.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_treatment);

        if (currentFragment != null) {
            if (currentFragment instanceof FragmentVideo || currentFragment instanceof FragmentTreatment || currentFragment instanceof FragmentFeedback) {
                new AlertDialog.Builder(TreatmentActivity.this)
                        .setTitle(R.string.exit_treatment)
                        .setMessage(R.string.exit_treatment_message)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(TreatmentActivity.this, SplashActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .show();
            }
            else
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
