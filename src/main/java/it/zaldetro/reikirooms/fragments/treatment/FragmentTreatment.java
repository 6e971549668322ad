/*
 * Builds the running-treatment screen from the TreatmentActivity's room. The background takes the
 * room's entry in Parameter.colors, and every text turns black or white based on that colour's
 * luminance. The chakra name, room name and goal are filled at once. Participant nicknames arrive
 * later: each participant document triggers a user read, and each result is appended on its own
 * line when it succeeds. The end button asks the activity to swap in FragmentFeedback.
 */
package it.zaldetro.reikirooms.fragments.treatment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import it.zaldetro.reikirooms.R;
import it.zaldetro.reikirooms.TreatmentActivity;
import it.zaldetro.reikirooms.data.Parameter;
import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.firebase.FirestoreManager;
import it.zaldetro.reikirooms.fragments.utility.Utility;

/**
 * Runs the treatment: shows the room's chakra on its colour, its name and goal, and the
 * participants' nicknames.
 */
public class FragmentTreatment extends Fragment {

    private View view;
    private TreatmentActivity treatmentActivity;

    private TextView chakra, name, goal, participants;
    private AppCompatButton endButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_treatment, container, false);

        chakra = view.findViewById(R.id.treatment_chakra);
        name = view.findViewById(R.id.treatment_name);
        goal = view.findViewById(R.id.treatment_goal);
        participants = view.findViewById(R.id.treatment_participants);
        endButton = view.findViewById(R.id.treatment_end);

        // treatmentActivity comes from onAttach, which runs first. room.getColor() indexes both
        // Parameter.colors and Parameter.chakra, so it must be a valid index for both.
        Room room = treatmentActivity.room;

        // Room colour as background, with black or white text for contrast
        int color = Parameter.colors[room.getColor()];
        view.setBackgroundColor(color);
        // isColorLight compares the ColorUtils luminance with 0.179. Pure yellow 0xFFFFFF00 gives
        // about 0.93, so its texts turn black; pure blue gives about 0.07, so they turn white.
        int textColor = Utility.isColorLight(color) ? Color.BLACK : Color.WHITE;
        chakra.setTextColor(textColor);
        name.setTextColor(textColor);
        goal.setTextColor(textColor);
        participants.setTextColor(textColor);

        // The same colour index selects the chakra name shown at the top.
        chakra.setText(Parameter.chakra.get(room.getColor()));
        name.setText(room.getName());
        goal.setText(room.getGoal());

        // Append each participant's nickname as a new line
        FirestoreManager.getParticipantsRoom(room.getIdRoom(), new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // A failed or empty query adds no lines and leaves the participants text as the
                // layout set it.
                if (task.isSuccessful() && task.getResult() != null) {
                    for (DocumentSnapshot participant : task.getResult()) {
                        // One user read per participant document. Lines appear in the order the
                        // reads succeed, which need not follow the query order. A failed read adds
                        // nothing, since only a success listener is attached.
                        FirestoreManager.getUser(participant.getId(), new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot documentUser) {
                                // A users document without a nickname makes getString return null,
                                // and concatenation then appends the text "null".
                                participants.append("\n" + documentUser.getString("nickname"));
                            }
                        });
                    }
                }
            }
        });

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swap is done by the activity; this fragment is only replaced, and its
                // pending reads may still append to the old view.
                treatmentActivity.putFragment(new FragmentFeedback());
            }
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof TreatmentActivity) {
            treatmentActivity = (TreatmentActivity) context;
        }
    }
}
