/*
 * Shows the signed-in user's picture and nickname, plus the Reiki level for certified users, then
 * fills two room lists from Firestore. getUserRooms first asks for the documents linked to the
 * user's id. It then fetches each room, and after that the room's administrator, and builds a Room
 * from the two results. Rooms whose administrator is the current user go to the created list; all
 * others go to the joined list. Any failure or missing document along that chain just hides the
 * progress bar. Everything here reads mainActivity, so onAttach must have stored it first.
 */
package it.zaldetro.reikirooms.fragments.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import it.zaldetro.reikirooms.MainActivity;
import it.zaldetro.reikirooms.R;
import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.firebase.FirestoreManager;
import it.zaldetro.reikirooms.fragments.home.adapter.AdapterRooms;
import it.zaldetro.reikirooms.fragments.utility.Utility;

import java.util.ArrayList;

/*
 * This class represent the fragment of the profile, with user informations and the list of
 * joined/created rooms.
 */
public class FragmentProfile extends Fragment {

    private MainActivity mainActivity;
    private View view;

    private TextView textOperator;
    private TextView textCreatedRooms;
    private TextView textJoinedRooms;
    private ImageView imageProfile;
    private TextView textNickname;
    private RecyclerView joinedRooms;
    private RecyclerView createdRooms;
    private ProgressBar progressBar;
    private AdapterRooms adapterCreated;
    private AdapterRooms adapterJoined;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);

        textOperator = view.findViewById(R.id.profile_text_operator);
        textCreatedRooms = view.findViewById(R.id.profile_text_createdrooms);
        textJoinedRooms = view.findViewById(R.id.profile_text_joinedrooms);
        imageProfile = view.findViewById(R.id.participant_propic);
        textNickname = view.findViewById(R.id.participant_nickname);
        joinedRooms = view.findViewById(R.id.profile_rv_joinedrooms);
        createdRooms = view.findViewById(R.id.profile_rv_createdrooms);
        progressBar = view.findViewById(R.id.profile_progressbar);

        Utility.setImageProfile(mainActivity, mainActivity.utente.getPropic(), imageProfile);
        textNickname.setText(mainActivity.utente.getNickname());

        // Certified users show their Reiki level and the created rooms section
        if (mainActivity.utente.isCertified()) {
            int level = mainActivity.utente.getReikiLevel();
            textOperator.setText(String.format(getString(R.string.showroom_reikioperator), level));
            textCreatedRooms.setVisibility(View.VISIBLE);
        }

        // Preparing the recycler for the created rooms
        adapterCreated = new AdapterRooms(mainActivity);
        createdRooms.setAdapter(adapterCreated);
        // Created rooms are laid out two per row in a vertically scrolling grid.
        LinearLayoutManager createdLayoutManager = new GridLayoutManager(mainActivity, 2, GridLayoutManager.VERTICAL, false);
        createdRooms.setLayoutManager(createdLayoutManager);

        // Preparing the recycler for the joined rooms
        adapterJoined = new AdapterRooms(mainActivity);
        joinedRooms.setAdapter(adapterJoined);
        // A grid with a single row that scrolls horizontally, so joined rooms read as one strip.
        LinearLayoutManager joinedLayoutManager = new GridLayoutManager(mainActivity, 1, GridLayoutManager.HORIZONTAL, false);
        joinedRooms.setLayoutManager(joinedLayoutManager);

        // Returns at once: the headers and lists keep their layout state until the asynchronous
        // callbacks in getUserRooms fill them.
        getUserRooms();

        return view;
    }

    private void getUserRooms() {

        OnCompleteListener<QuerySnapshot> listener = new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // A failed query and an empty result both only hide the progress bar, leaving both
                // lists hidden.
                if (task.isSuccessful() && task.getResult() != null) {
                    QuerySnapshot documents = task.getResult();

                    // Only document ids are kept, and each one is used below as a room id.
                    ArrayList<String> paths = new ArrayList<>();
                    for (DocumentSnapshot document : documents.getDocuments()) {
                        paths.add(document.getId());
                    }


                    if (paths.size() > 0) {
                        // A room request is started for each id without waiting for the previous
                        // one, so rooms arrive and are added in any order.
                        for (final String idRoom : paths) {
                            OnCompleteListener<DocumentSnapshot> roomListener = new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                    if (task.isSuccessful() && task.getResult() != null) {
                                        final DocumentSnapshot documentRoom = task.getResult();

                                        // The administrator's id is the second '_'-separated part
                                        // of the room id, matching the creationSeconds_uid ids
                                        // built when a room is created. A missing room document
                                        // stops the spinner and adds nothing.
                                        if (documentRoom != null && documentRoom.exists()) {
                                            OnCompleteListener<DocumentSnapshot> userListener = new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful() && task.getResult() != null) {
                                                        DocumentSnapshot documentUser = task.getResult();
                                                        if (documentUser != null && documentUser.exists()) {
                                                            Room newRoom = new Room(documentRoom, documentUser);

                                                            // An administrator id equal to the current user's
                                                            // uid marks a room this user created; every other
                                                            // room counts as joined.
                                                            if (newRoom.getUserId().equals(mainActivity.utente.getUid())) {
                                                                adapterCreated.listRooms.add(newRoom);
                                                                // Sorting after every insertion keeps the list
                                                                // ordered however the callbacks interleave, so n
                                                                // rooms cause n sorts.
                                                                adapterCreated.sortRoomsDescending();
                                                                adapterCreated.notifyDataSetChanged();
                                                                // Showing a list also hides the progress bar, so the
                                                                // first room to arrive ends the spinner even while
                                                                // others are still loading.
                                                                showRecyclerCreated();

                                                            } else {
                                                                adapterJoined.listRooms.add(newRoom);
                                                                adapterJoined.sortRoomsDescending();
                                                                adapterJoined.notifyDataSetChanged();
                                                                showRecyclerJoined();
                                                            }
                                                        } else
                                                            stopLoading();
                                                    } else
                                                        stopLoading();
                                                }
                                            };
                                            // Retrieve informations about the administrator of the room
                                            FirestoreManager.getUser(idRoom.split("_")[1], userListener);

                                        } else
                                            stopLoading();
                                    } else
                                        stopLoading();
                                }
                            };
                            // Retrieve information on the room
                            FirestoreManager.getRoom(idRoom, roomListener);
                        }
                    } else
                        stopLoading();
                } else
                    stopLoading();
            }
        };
        // Examining all the rooms referred to the actual user
        FirestoreManager.checkRoomsInUser(mainActivity.utente.idUser, listener);
    }


    /**
     * Only hides the progress bar. It is called on every failure branch and, through the two show
     * methods, on success.
     */
    private void stopLoading() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Sets the joined header text and reveals the list; repeating this for later rooms changes
     * nothing further.
     */
    private void showRecyclerJoined() {
        stopLoading();
        textJoinedRooms.setText(R.string.joinedrooms);
        joinedRooms.setVisibility(View.VISIBLE);
    }

    /**
     * Same as showRecyclerJoined, for the created-rooms header and list.
     */
    private void showRecyclerCreated() {
        stopLoading();
        textCreatedRooms.setText(R.string.createdrooms);
        createdRooms.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host is kept, and onCreateView and every callback dereference
        // mainActivity.
        if(context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }
}
