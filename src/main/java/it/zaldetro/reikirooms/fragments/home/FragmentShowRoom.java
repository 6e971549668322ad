/*
 * Shows one room passed in the fragment arguments and lets the current user act on it according to
 * their role. A missing or unreadable "room" argument sends the app back to the home screen. Rooms
 * still open to changes get buttons: the owner gets a delete button, and anyone else gets a
 * contact button plus a join or leave button chosen from a Firestore membership lookup. The
 * participant count is kept locally in regParticipants and moved by one after each successful join
 * or leave, so the text changes without reloading the room. Every action goes through the host
 * MainActivity, which is captured in onAttach.
 */
package it.zaldetro.reikirooms.fragments.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;

import it.zaldetro.reikirooms.MainActivity;
import it.zaldetro.reikirooms.R;
import it.zaldetro.reikirooms.data.Parameter;
import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.firebase.FirestoreManager;
import it.zaldetro.reikirooms.fragments.utility.Utility;

public class FragmentShowRoom extends Fragment {

    private View view;
    /**
     * Set in onAttach only when the host is a MainActivity; onCreateView and every button handler
     * read it without a null check, so the fragment needs that host.
     */
    private MainActivity mainActivity;

    private TextView nickname, reikiLevel, goal, name, participant, start;
    private ImageView imageProfile;
    private LinearLayout userLayout;
    private AppCompatButton joinButton, contactButton;
    /**
     * Starts as "rooms" in onCreate, then takes the "previous" argument once a room is loaded;
     * Bundle.getString gives null when that key is absent.
     */
    public String previousFragment;
    /**
     * Seeded from the room, then raised or lowered by one in the join and leave callbacks, so the
     * shown count tracks this user's own actions only.
     */
    private int regParticipants;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        previousFragment = "rooms";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_showroom, container, false);

        nickname = view.findViewById(R.id.showroom_nickname);
        reikiLevel = view.findViewById(R.id.showroom_reikilevel);
        goal = view.findViewById(R.id.showroom_goal);
        name = view.findViewById(R.id.showroom_name);
        participant = view.findViewById(R.id.showroom_participants);
        start = view.findViewById(R.id.showroom_starttimestamp);
        imageProfile = view.findViewById(R.id.showroom_propic);
        userLayout = view.findViewById(R.id.showroom_user);
        joinButton = view.findViewById(R.id.showroom_join);
        contactButton = view.findViewById(R.id.showroom_contact);



        // Each of the three nested checks (arguments present, "room" key present, cast result
        // non-null) falls through to errorLoadingRoom.
        if (getArguments() != null) {
            if (getArguments().getSerializable("room") != null) {
                Room room = (Room) getArguments().getSerializable("room");
                previousFragment = getArguments().getString("previous");
                if (room != null) {
                    // room.getColor() is used as an index, so it must lie within Parameter.colors
                    // or this throws.
                    userLayout.setBackgroundColor(Parameter.colors[room.getColor()]);
                    nickname.setText(room.getNickname());

                    reikiLevel.setText(String.format(getString(R.string.showroom_reikioperator), room.getReikiLevel()));
                    goal.setText(room.getGoal());
                    name.setText(room.getName());
                    Utility.setImageProfile(mainActivity, room.getUrlProPic(), imageProfile);
                    regParticipants = room.getRegParticipant();
                    participant.setText(updateParticipants(regParticipants, room.getMinParticipant()));

                    String starthour = getString(R.string.showroom_starthour) + " " + Utility.getTextTime(room.getStartTimestamp());
                    start.setText(starthour);
                    // Past or soon-starting rooms skip this branch and get no buttons at all.
                    if (isRoomActive(room)) {
                        // Ownership is decided by comparing the room's user id with the signed-in
                        // uid.
                        if (room.getUserId().equals(mainActivity.utente.getUid())) {
                            myRoom(room);
                        } else {
                            // The contact button stays in its layout state until the owner's user
                            // document loads.
                            setupContactButton(room);
                            OnCompleteListener<DocumentSnapshot> onCompleteListener = new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                    // A failed lookup leaves the join button as it is; only a
                                    // successful one picks join or leave, while the screen is shown.
                                    if (task.isSuccessful() && isAdded()) {
                                        if (task.getResult() != null && task.getResult().exists()) {
                                            alreadyJoined(room);
                                        } else {
                                            roomToJoin(room);
                                        }
                                    }
                                }
                            };
                            // The callback reads an existing document at the room and uid as
                            // "already joined"; a missing one means the user can join.
                            FirestoreManager.checkMeInRoom(room.getIdRoom(), mainActivity.utente.getUid(), onCompleteListener);
                        }
                    } else {
                        // Both buttons are removed once the room is too close to its start or
                        // already past it.
                        joinButton.setVisibility(View.GONE);
                        contactButton.setVisibility(View.GONE);
                    }
                } else {
                    errorLoadingRoom();
                }

            } else {
                errorLoadingRoom();
            }
        } else {
            errorLoadingRoom();
        }
        return view;
    }

    private boolean isRoomActive(Room room) {
        // Start timestamps are in seconds, hence the division of the millisecond clock. For
        // example, with a start of 5000 and BEFORE of 600, the room counts as active only while
        // now is below 4400.
        return room.getStartTimestamp() - Parameter.BEFORE > System.currentTimeMillis() / 1000L;
    }

    private void errorLoadingRoom() {
        // Every bad-argument path leaves this screen for the home fragment.
        mainActivity.putHomeFragment();
    }

    /**
     * Fetches the owner's user document and, if it exists, shows a button that opens an email app
     * addressed to that user's "email" field.
     */
    private void setupContactButton(Room room) {
        OnCompleteListener<DocumentSnapshot> listener = new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    DocumentSnapshot doc = task.getResult();
                    if (doc != null && doc.exists()) {
                        contactButton.setVisibility(View.VISIBLE);
                        contactButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(Uri.parse("mailto:"));
                                // The address is read from the snapshot captured when the listener
                                // ran, not fetched again on click.
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{doc.getString("email")});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailsubject));
                                Intent chooser = Intent.createChooser(emailIntent, getString(R.string.emailsubject));
                                // If no app can handle a mailto intent, the click does nothing.
                                if (emailIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
                                    startActivity(chooser);
                                }

                            }
                        });
                    }
                }
            }
        };
        FirestoreManager.getUser(room.getUserId(), listener);
    }

    /**
     * For the owner, the button becomes "delete room" behind a confirmation dialog; only OK goes
     * on to cancelRegistrationRoom.
     */
    private void myRoom(Room room) {
        joinButton.setVisibility(View.VISIBLE);
        joinButton.setText(getString(R.string.showroom_deleteroom));
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mainActivity)
                        .setTitle(room.getName())
                        .setMessage(R.string.showroow_deleteroommessage)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelRegistrationRoom(room);
                            }
                        }).show();
            }
        });
    }

    /**
     * Sets the button up for joining, with a confirmation dialog; joinRoom runs only on OK.
     */
    private void roomToJoin(Room room) {
        joinButton.setVisibility(View.VISIBLE);
        joinButton.setText(getString(R.string.showroom_jointhisroom));
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mainActivity)
                        .setTitle(room.getName())
                        .setMessage(R.string.showroom_joinmessage)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                joinRoom(room);
                            }
                        }).show();
            }
        });
    }

    /**
     * Sets the button up for leaving. On OK the room is removed from the user's list, the user
     * from the room's participants, and the counter is decreased.
     */
    private void alreadyJoined(Room room) {
        joinButton.setVisibility(View.VISIBLE);
        joinButton.setText(getString(R.string.showroom_canceljoin));
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mainActivity)
                        .setTitle(room.getName())
                        .setMessage(R.string.showroom_canceljoinmessage)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // These two deletes take no listener, so their results are not
                                // checked before the counter update below.
                                FirestoreManager.deleteRoomInUser(room.getIdRoom(), mainActivity.utente.getUid());
                                FirestoreManager.deleteParticipantInRoom(room.getIdRoom(), mainActivity.utente.getUid());
                                OnCompleteListener<Void> listener = new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful() && isAdded()) {
                                            // This text is built from the count known here, not a
                                            // reloaded one.
                                            participant.setText(updateParticipants(--regParticipants, room.getMinParticipant()));
                                        }
                                    }
                                };
                                FirestoreManager.decreaseParticipants(room.getIdRoom(), listener);
                                // The button switches back to "join" at once, without waiting for
                                // any of the three requests.
                                roomToJoin(room);
                            }
                        }).show();
            }
        });
    }

    /**
     * Removes the room from the owner's own list, then deletes the room with its participants, and
     * returns home when that deletion finishes.
     */
    private void cancelRegistrationRoom(Room room) {
        OnCompleteListener<Void> listener = new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // This runs whether the deletion succeeded or failed.
                mainActivity.putHomeFragment();
            }
        };
        FirestoreManager.deleteRoomInUser(room.getIdRoom(), mainActivity.utente.getUid());
        FirestoreManager.deleteRoomAndParticipant(room.getIdRoom(), listener);
    }

    /**
     * Shows the loading state until addMeInRoom reports back. On success it sets a notification
     * for the room and switches the button to "leave"; on failure it shows an error dialog.
     */
    private void joinRoom(Room room) {
        mainActivity.startLoading();
        OnCompleteListener<Void> listener = new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // The notification is set even if the fragment has been detached, since it
                    // needs only the activity.
                    mainActivity.setNotification(room);
                    // The screen may have been left while the request ran.
                    if (isAdded()) {
                        alreadyJoined(room);
                        // The count is raised by one only after this join has succeeded.
                        participant.setText(updateParticipants(++regParticipants, room.getMinParticipant()));
                    }
                } else {
                    new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.error)
                            .setMessage(R.string.showroom_joinerror)
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                // Called on both outcomes, so the loading state never stays on after the request
                // ends.
                mainActivity.stopLoading();
            }
        };
        FirestoreManager.addMeInRoom(room.getIdRoom(), mainActivity.utente.getUid(), listener);
    }

    /**
     * Builds the participant line, with the singular label only when the count is exactly 1. For
     * example, 1 with a minimum of 3 gives the "participant" label, then " 1 (3 ", the minimum
     * label and ")"; a count of 0 uses the plural label.
     */
    private String updateParticipants(int regParticipants, int minParticipant) {
        String regTxt;
        if (regParticipants != 1) {
            regTxt = getString(R.string.participants) + " " + regParticipants;
        } else {
            regTxt = getString(R.string.participant) + " " + regParticipants;
        }
        return regTxt + " (" + minParticipant + " " + getString(R.string.showroom_minimum) + ")";
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any other host leaves mainActivity null.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }
}
