/*
 * Shows the terms and privacy screen. Two buttons open the documents in an external viewer, and
 * two checkboxes each set an acceptance flag. The confirm button is enabled only after both boxes
 * are checked and disabled as soon as either is unchecked. Tapping it moves LoginActivity to the
 * login screen.
 */
package it.zaldetro.reikirooms.fragments.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import it.zaldetro.reikirooms.LoginActivity;
import it.zaldetro.reikirooms.R;

public class FragmentTeC extends Fragment{



    private AppCompatButton btnTec, btnPrivacy, btnConfirm;
    private CheckBox checkTec, checkPrivacy;

    private LoginActivity activity;

    /**
     * These flags mirror the checkbox states, and both must be true before confirm is enabled; the
     * button's starting state comes from the layout.
     */
    private boolean acceptedTec = false;
    private boolean acceptedPrivacy = false;

    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tec, container, false);


        btnTec = view.findViewById(R.id.btn_tec);
        btnPrivacy = view.findViewById(R.id.btn_privacy);
        btnConfirm = view.findViewById(R.id.btn_confirm);

        checkTec = view.findViewById(R.id.check_accept_tec);
        checkPrivacy = view.findViewById(R.id.check_accept_privacy);


        // The title lives in the activity's layout; activity is set in onAttach, which runs before
        // this.
        TextView title = activity.findViewById(R.id.title);
        title.setText(R.string.welcome);




        btnTec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the address to whichever installed app handles web links.
                Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/privacy/ReikiRooms-TermsAndConditions.html"));
                startActivity(openLinkIntent);
            }
        });

        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/privacy/ReikiRooms-PrivacyPolicy.html"));
                startActivity(openLinkIntent);
            }
        });

        checkTec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The other flag is checked before enabling, so order does not matter: checking
                // privacy and then terms enables the button on the second check.
                if(isChecked){
                    acceptedTec = true;
                    if(acceptedPrivacy) btnConfirm.setEnabled(true);
                }else{
                    // Unchecking either box disables confirm regardless of the other flag.
                    acceptedTec = false;
                    btnConfirm.setEnabled(false);
                }
            }
        });


        checkPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    acceptedPrivacy = true;
                    if(acceptedTec) btnConfirm.setEnabled(true);
                }else{
                    acceptedPrivacy = false;
                    btnConfirm.setEnabled(false);
                }
            }
        });


        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does no check of its own; the checkbox listeners alone control whether
                // it can be tapped.
                activity.goLogin();
            }
        });



        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host is not a LoginActivity, activity stays null.
        if (context instanceof LoginActivity) {
            activity = (LoginActivity) context;
        }
    }
}
