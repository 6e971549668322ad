/*
 * Lists the currently active rooms from Firestore together with their administrators, behind a
 * loading overlay. If nothing has arrived after three seconds, the overlay turns into a "no rooms"
 * message. loadRooms runs on creation and on each press of the update button. It resets the
 * overlay, installs a fresh adapter, queries the rooms, and fetches each room's administrator
 * before adding that room. The first room added hides the overlay, and a Handler timeout decides
 * when an empty result is shown.
 */
package it.zaldetro.reikirooms.fragments.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import it.zaldetro.reikirooms.MainActivity;
import it.zaldetro.reikirooms.R;
import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.firebase.FirestoreManager;
import it.zaldetro.reikirooms.fragments.home.adapter.AdapterRooms;

/*
 * Based on the database in Firebase, this class show the RecyclerView with the correct rooms.
 */
public class FragmentRooms extends Fragment {

    private MainActivity mainActivity;
    private RecyclerView rvRooms;
    private RelativeLayout relativeLayoutNoRooms;
    private View view;
    private ProgressBar progressBar;
    private TextView retrievingText;
    private TextView noroomsText;
    private AppCompatButton buttonUpdaterooms;

    /**
     * Replaced on each loadRooms call, so it refers to the adapter of the latest load.
     */
    public AdapterRooms adapterRooms;
    /**
     * Holds the pending "no rooms" timeout; loadRooms clears it before posting a new one.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_rooms, container, false);

        rvRooms = view.findViewById(R.id.rv_rooms);
        relativeLayoutNoRooms = view.findViewById(R.id.rooms_rl_norooms);
        progressBar = view.findViewById(R.id.rooms_progressbar);
        retrievingText = view.findViewById(R.id.rooms_retrievingrooms);
        noroomsText = view.findViewById(R.id.rooms_norooms);
        buttonUpdaterooms = view.findViewById(R.id.rooms_update);

        loadRooms();

        buttonUpdaterooms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRooms();
            }
        });

        return view;
    }

    /**
     * This method loads all the current rooms into the list, as their data arrives.
     */
    private void loadRooms() {
        loadingScreen();

        // Each load's callbacks are tied to the adapter created for that load. Late results from
        // an earlier load therefore fill the discarded adapter instead of mixing into the new
        // list.
        final AdapterRooms adapter = adapterRooms = new AdapterRooms(mainActivity);

        rvRooms.setAdapter(adapterRooms);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity);
        rvRooms.setLayoutManager(linearLayoutManager);

        // Listener to the query with actual rooms
        OnCompleteListener<QuerySnapshot> listener = new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null) {

                    // Examining one at time all the rooms
                    for (final DocumentSnapshot documentRoom : task.getResult()) {
                        // Only successes are handled. A failed user fetch or a missing user
                        // document drops that room silently, and a failed room query adds nothing,
                        // leaving the overlay to the timeout.
                        OnSuccessListener<DocumentSnapshot> userListener = new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot documentUser) {
                                // The administrator id is the second '_'-separated part of the
                                // room document id.
                                if (documentUser != null && documentUser.exists()) {
                                    Room room = new Room(documentRoom, documentUser);
                                    adapter.listRooms.add(room);
                                    // The list is re-sorted ascending after every insertion
                                    // because user fetches complete in any order.
                                    adapter.sortRoomsAscending();
                                    adapter.notifyDataSetChanged();

                                    atLeastARoom();
                                }
                            }
                        };
                        // Retrieve information on the administrator of the room
                        FirestoreManager.getUser(documentRoom.getId().split("_")[1], userListener);
                    }
                }
            }
        };

        FirestoreManager.getActualRooms(listener);

        // After a short delay, show the "no rooms" message if no room has arrived yet
        handler.removeCallbacksAndMessages(null);
        // Because the handler is cleared first, pressing update twice within 3000 ms leaves a
        // single timer, counted from the last press.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingFinished();
            }
        }, 3000);
    }


    // Method that will be called when the loading screen has to appear
    private void loadingScreen() {
        retrievingText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        relativeLayoutNoRooms.setVisibility(View.VISIBLE);
        noroomsText.setVisibility(View.GONE);
    }

    // Method that will be called when the loading screen has to disappear
    private void loadingFinished() {
        // The overlay is still visible only if no room has been added since loadingScreen, so the
        // message appears only for an empty result. A room arriving after the timeout still hides
        // the overlay.
        if (relativeLayoutNoRooms.getVisibility() == View.VISIBLE) {
            retrievingText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            noroomsText.setVisibility(View.VISIBLE);
        }
    }

    // Method that will be called when there is at least one room
    private void atLeastARoom() {
        relativeLayoutNoRooms.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host is kept, and loadRooms and its callbacks dereference
        // mainActivity.
        if(context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }
}
