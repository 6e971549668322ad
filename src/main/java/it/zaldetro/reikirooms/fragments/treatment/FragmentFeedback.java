/*
 * Shows a rating bar and a send button. A tap writes the rating for the owner of the
 * TreatmentActivity's room; when the write completes, it sends the activity back to the splash.
 * The host activity is captured in onAttach, which runs before onCreateView, so the click handler
 * can reach both the room and goSplash.
 */
package it.zaldetro.reikirooms.fragments.treatment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import it.zaldetro.reikirooms.R;
import it.zaldetro.reikirooms.TreatmentActivity;
import it.zaldetro.reikirooms.firebase.FirestoreManager;

/**
 * Asks for a 1 to 5 star rating of the treatment and sends it to the room owner.
 */
public class FragmentFeedback extends Fragment {

    private View view;
    /**
     * Assigned in onAttach, and only when the host is a TreatmentActivity.
     */
    private TreatmentActivity treatmentActivity;

    private RatingBar ratingBar;
    private AppCompatButton sendButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_feedback, container, false);

        ratingBar = view.findViewById(R.id.feedback_rating);
        sendButton = view.findViewById(R.id.feedback_send);

        // The float rating is cast to int, which truncates it: a rating of 3.5 is sent as 3.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feedback goes to the room owner; back to the splash when the write completes
                FirestoreManager.sendFeedback(treatmentActivity.room.getUserId(), (int) ratingBar.getRating(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Runs on every completion, failed writes included, because the task's
                        // success is not checked.
                        treatmentActivity.goSplash();
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onAttach comes before onCreateView in the fragment lifecycle, so the field is set by the
        // time the click handler is built.
        if (context instanceof TreatmentActivity) {
            treatmentActivity = (TreatmentActivity) context;
        }
    }
}
