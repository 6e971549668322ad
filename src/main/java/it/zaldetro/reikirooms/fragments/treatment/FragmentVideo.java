/*
 * Streams the video at the activity's videoUri as soon as the view is built, and asks the activity
 * to load its banner. Both come from the TreatmentActivity captured in onAttach, which runs before
 * onCreateView.
 */
package it.zaldetro.reikirooms.fragments.treatment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.zaldetro.reikirooms.R;
import it.zaldetro.reikirooms.TreatmentActivity;

/**
 * Plays the intro video and loads the banner. TreatmentActivity replaces it at the start time.
 */
public class FragmentVideo extends Fragment {

    private View view;
    private TreatmentActivity treatmentActivity;

    private VideoView videoView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video, container, false);

        videoView = view.findViewById(R.id.video_view);

        // Stream the intro video chosen by the activity
        videoView.setVideoURI(Uri.parse(treatmentActivity.videoUri));
        // Called before the view is in a window; VideoView keeps the start request and plays once
        // the stream is prepared.
        videoView.start();

        // Runs on every view creation, so a recreated view loads the banner again.
        treatmentActivity.loadAdvertisement();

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
