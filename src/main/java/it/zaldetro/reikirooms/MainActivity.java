/*
 * Hosts the home screen: it either resolves a room id passed in the launching intent and hands off
 * to TreatmentActivity, or, after login, wires the toolbar create button and bottom navigation,
 * loads the banner ad and swaps home, profile, create-room and room-detail fragments into one
 * container. The logged-in Utente arrives as a serializable extra and is read by the toolbar,
 * avatar and room logic. Room and creator documents are fetched through FirestoreManager
 * callbacks, and the window ignores touches between startLoading and stopLoading. Back presses
 * walk the fragments back to the room list, and setNotification schedules a broadcast to
 * BroadcastManager ahead of a room's start.
 */
package it.zaldetro.reikirooms;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.DocumentSnapshot;

import it.zaldetro.reikirooms.data.Parameter;
import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.data.Utente;
import it.zaldetro.reikirooms.firebase.FirestoreManager;
import it.zaldetro.reikirooms.fragments.home.FragmentCreateRoom;
import it.zaldetro.reikirooms.fragments.home.FragmentProfile;
import it.zaldetro.reikirooms.fragments.home.FragmentRooms;
import it.zaldetro.reikirooms.fragments.home.FragmentShowRoom;
import it.zaldetro.reikirooms.fragments.utility.BroadcastManager;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Set only from the "user" extra in onCreate; when the activity starts with no extras at all
     * it stays null.
     */
    public Utente utente;
    private BottomNavigationView bottomNavigationView;
    private AdView adView;
    private ProgressBar loading;
    private AppCompatButton buttonCreateRoom;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        loading = toolbar.findViewById(R.id.loading);
        buttonCreateRoom = toolbar.findViewById(R.id.toolbar_newroom);


        // Ad SDK setup is asynchronous: the test-device request configuration is applied only
        // inside the completion callback, which can run after afterLogin has already issued its
        // first ad request.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                List<String> testDeviceIds = Arrays.asList("XD");
                RequestConfiguration requestConfiguration
                        = new RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build();
                MobileAds.setRequestConfiguration(requestConfiguration);
            }
        });

        // A "room" extra routes straight to the treatment flow through openRoom and skips
        // afterLogin, so navigation, the toolbar button and the banner are never set up on that
        // path; every other launch, including one with no extras, goes to afterLogin.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            utente = (Utente) extras.getSerializable("user");
               if(extras.containsKey("room")) {
                String roomId = extras.getString("room");
                openRoom(roomId);
            }
            else {
                afterLogin();
            }
        }
        else {
            afterLogin();
        }
    }

    /**
     * Two chained Firestore reads: first the room document, then the creator's user document,
     * whose id is the segment after the first underscore of the room id (for "abc_u42_x" the split
     * gives "u42"). Only when both documents exist does it build a Room from the two snapshots,
     * pass it with the current user to TreatmentActivity and finish this activity; any failed task
     * or missing document ends in showErrorJoining, which also lifts the touch block.
     */
    private void openRoom(String roomId) {
        OnCompleteListener<DocumentSnapshot> roomListener = new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> taskroom) {
                if (taskroom.isSuccessful()) {
                    DocumentSnapshot snapshot = taskroom.getResult();

                    if (snapshot != null && snapshot.exists()) {
                        OnCompleteListener<DocumentSnapshot> userListener = new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<DocumentSnapshot> taskuser) {
                                if (taskuser.isSuccessful()) {
                                    DocumentSnapshot userSnapshot = taskuser.getResult();
                                    if (userSnapshot != null && userSnapshot.exists()) {
                                        stopLoading();
                                        Room room = new Room(snapshot, userSnapshot);
                                        Intent intent = new Intent(MainActivity.this, TreatmentActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("user", utente);
                                        bundle.putSerializable("room", room);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        // Finishing keeps this activity out of the back stack
                                        // behind the treatment.
                                        finish();
                                    }
                                    else
                                        showErrorJoining();
                                }
                                else
                                    showErrorJoining();
                            }
                        };
                        FirestoreManager.getUser(roomId.split("_")[1], userListener);
                    }
                    else
                        showErrorJoining();
                }
                else
                    showErrorJoining();
            }
        };
        // Touches are blocked before the request is sent, so nothing else can be started while the
        // lookup is in flight; the success path and every error path through showErrorJoining call
        // stopLoading.
        startLoading();
        FirestoreManager.getRoom(roomId, roomListener);
    }

    private void showErrorJoining() {
        stopLoading();
        Toast.makeText(this, getString(R.string.showroom_joinerror), Toast.LENGTH_LONG).show();
    }

    /**
     * Used when a room picked from a list can no longer be fetched; unlike showErrorJoining it
     * leaves the loading state alone, since putShowRoomFragment never starts it.
     */
    private void showErrorShowing() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.error)
                .setMessage(R.string.showroom_deletedroom)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * adView and bottomNavigationView are assigned only here, so loadAdvertisement and
     * updateBottomNavigation, which use them, must run after these lookups.
     */
    private void afterLogin() {
        adView = findViewById(R.id.banner_main);
        bottomNavigationView = findViewById(R.id.bottom_nav);

        buttonCreateRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                putCreateRoomFragment();
            }
        });

        // Each branch creates a new fragment instance, so tapping an item always rebuilds that
        // screen; returning true marks the tapped item as selected, and ids other than the two
        // handled ones still return true without changing the fragment.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_feed:
                        putHomeFragment();
                        break;
                    case R.id.menu_profile:
                        putProfileFragment();
                }

                return true;
            }
        });

        putHomeFragment();

        updateToolbar();

        updateBottomNavigation();
        loadAdvertisement();

    }

    /**
     * The listener keeps its own failure counter, so one call makes at most six load attempts: the
     * first request plus one retry for each of the first five failures.
     */
    private void loadAdvertisement() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            int count = 0;
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // count is 0 to 4 on the first five failures, each sending a new request; on the
                // sixth failure count is 5 and no request is sent.
                if(count < 5) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
                count++;
            }
        });
    }




    /**
     * Loads the user's profile picture as a 24 by 24 bitmap and shows it, cropped to a circle, as
     * the icon of the second bottom-navigation item. If building or setting the drawable throws a
     * NullPointerException, a bundled placeholder image is rounded and used instead.
     */
    private void updateBottomNavigation() {
        Glide.with(this)
                .asBitmap()
                .load(Uri.parse(utente.getPropic()))
                .into(new SimpleTarget<Bitmap>(24, 24) {
                    @SuppressLint("RestrictedApi")
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        RoundedBitmapDrawable circularBitmapDrawable;
                        try {
                            circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            bottomNavigationView.getMenu().getItem(1).setIcon(circularBitmapDrawable);
                        } catch (NullPointerException e) {
                            Bitmap b = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.placeholder_profile);
                            circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), b);
                            circularBitmapDrawable.setCircular(true);
                            bottomNavigationView.getMenu().getItem(1).setIcon(circularBitmapDrawable);
                        }
                    }
                });
    }

    /**
     * Shows the create-room button only when the fragment now in the container is FragmentRooms
     * and the user is certified with getReikiLevel() of 2 or more; it never hides the button, so
     * callers that need it hidden set that themselves.
     */
    public void updateToolbar() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
            if (currentFragment instanceof FragmentRooms) {
                if (utente.getReikiLevel() >= 2 && utente.isCertified()) {
                    toolbar.findViewById(R.id.toolbar_newroom).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Schedules a one-shot broadcast to BroadcastManager carrying the room id. The start timestamp
     * is in seconds: Parameter.BEFORE seconds are subtracted and the result is multiplied by 1000
     * for the wall-clock alarm, so if BEFORE were 300, a start of 5000 s would fire at 4,700,000
     * ms.
     */
    public void setNotification(Room room) {
        long trigger =  (room.getStartTimestamp() - Parameter.BEFORE);
        Intent intent = new Intent(this, BroadcastManager.class);
        intent.putExtra("room", room.getIdRoom());
        // Request code 0 and an intent that differs only in its extras make every call address the
        // same PendingIntent; FLAG_CANCEL_CURRENT cancels the earlier one, so only the most recent
        // room's alarm stays pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC does not wake the device; if it is asleep at the trigger time, the broadcast is
        // delivered when it next wakes.
        if (alarmManager != null)
            alarmManager.set(AlarmManager.RTC, trigger * 1000L, pendingIntent);
    }

    /**
     * Back from create-room or profile returns to the room list, and back from a room detail
     * returns to whichever screen opened it, as recorded in its previousFragment value; only other
     * fragments, or an empty container, fall through to the default handling.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (currentFragment != null) {
            if (currentFragment instanceof FragmentCreateRoom || currentFragment instanceof FragmentProfile) {
                putHomeFragment();
            }
            else if (currentFragment instanceof FragmentShowRoom)  {
                if(((FragmentShowRoom) currentFragment).previousFragment.equals("profile"))
                    putProfileFragment();
                else
                    putHomeFragment();
            }
            else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void putHomeFragment() {
        toolbar.setVisibility(View.VISIBLE);
        ((TextView)toolbar.findViewById(R.id.title)).setText(R.string.rooms);
        // The null check covers launches where no user extra was passed.
        if(utente != null && utente.getReikiLevel() >= 2 && utente.isCertified()) {
            toolbar.findViewById(R.id.toolbar_newroom).setVisibility(View.VISIBLE);
        }
        // Replacing the fragment before updateToolbar matters. findFragmentById only sees the new
        // fragment once the commit has run. A room created or deleted may get here after the app
        // went to the background.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FragmentRooms()).commitAllowingStateLoss();
    }

    private void putProfileFragment() {
        toolbar.setVisibility(View.VISIBLE);
        ((TextView)toolbar.findViewById(R.id.title)).setText(R.string.profile);
        // Profile and create-room both hide the button with INVISIBLE, which keeps its space in
        // the toolbar layout.
        toolbar.findViewById(R.id.toolbar_newroom).setVisibility(View.INVISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FragmentProfile()).commit();
    }

    private void putCreateRoomFragment() {
        toolbar.setVisibility(View.VISIBLE);
        ((TextView)toolbar.findViewById(R.id.title)).setText(R.string.create_newroom);
        toolbar.findViewById(R.id.toolbar_newroom).setVisibility(View.INVISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FragmentCreateRoom()).commit();
    }

    /**
     * Re-reads the room by id, so a room deleted since the list was shown produces the error
     * dialog instead of a stale detail screen. The fresh document is combined with the creator
     * nickname, picture and level already held in r, and the screen showing when the read
     * completes is stored as "previous" for onBackPressed.
     */
    public void putShowRoomFragment(Room r) {
        OnCompleteListener<DocumentSnapshot> roomListener = new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document != null && document.exists()) {
                        // The detail fragment takes the whole screen, so the toolbar is removed
                        // from layout with GONE; each put method that shows a list or form sets it
                        // visible again.
                        toolbar.setVisibility(View.GONE);
                        FragmentShowRoom fragment = new FragmentShowRoom();
                        Room room = new Room(document, r.getNickname(), r.getUrlProPic(), r.getReikiLevel());
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("room", room);
                        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentProfile)
                            bundle.putString("previous", "profile");
                        else
                            bundle.putString("previous", "rooms");
                        fragment.setArguments(bundle);

                        // The room may arrive after the app went to the background.
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, fragment)
                                .commitAllowingStateLoss();
                    }
                    else
                        showErrorShowing();
                }
                else
                    showErrorShowing();
            }
        };

        FirestoreManager.getRoom(r.getIdRoom(), roomListener);
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches until stopLoading clears it, so
     * every startLoading needs a matching stopLoading on each outcome.
     */
    public void startLoading() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loading.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loading.setVisibility(View.INVISIBLE);
    }

}
