/*
 * Signs an existing user in with email and password through Firebase Authentication, or switches
 * LoginActivity to registration. A sign-in tap disables the button and starts the activity's
 * loading indicator. Input that is too short is rejected locally. Otherwise the asynchronous
 * Firebase call reports back in onComplete, which either moves to the main screen with the user id
 * or shows the error in a dialog. The two fields are cleared whenever the fragment pauses.
 */
package it.zaldetro.reikirooms.fragments.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import it.zaldetro.reikirooms.LoginActivity;
import it.zaldetro.reikirooms.R;
import it.zaldetro.reikirooms.framework.FragmentInterface;

public class FragmentLogin extends Fragment implements FragmentInterface {


    private AppCompatButton btnSignIn, btnSignUp;
    private EditText textEmail, textPassword;
    private LoginActivity activity;
    private boolean loginClicked;

    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {




        View view = inflater.inflate(R.layout.fragment_login, container, false);

        loginClicked = false;

        textEmail = view.findViewById(R.id.text_email);
        textPassword = view.findViewById(R.id.text_password);
        btnSignIn = view.findViewById(R.id.btn_sign_in);
        btnSignUp = view.findViewById(R.id.btn_sign_up);




        TextView title = activity.findViewById(R.id.title);
        title.setText(R.string.signin);



        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabling the button blocks a second sign-in request while one is pending; every
                // path below enables it again.
                btnSignIn.setEnabled(false);


                activity.startLoading();

                final FirebaseAuth auth = FirebaseAuth.getInstance();


                // Local check only: each field needs at least 3 characters, so an email of "ab" is
                // rejected without contacting Firebase.
                if (textEmail.getText().length() < 3 || textPassword.getText().length() < 3 ) {
                    activity.stopLoading();
                    btnSignIn.setEnabled(true);
                    showDialogError(getString(R.string.noemailpassword));
                } else {
                    auth.signInWithEmailAndPassword(textEmail.getText().toString(), textPassword.getText().toString()).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {

                            if (task.isSuccessful()) {

                                // Sign in success, update UI with the signed-in user's information
                                activity.goMain(auth.getUid());
                                activity.stopLoading();
                            } else {
                                // Firebase's own exception message is preferred; the generic login
                                // error is used when there is no exception or it has no message.
                                if (task.getException() != null && task.getException().getMessage() != null) {
                                    showDialogError(task.getException().getMessage());
                                } else {
                                    showDialogError(getString(R.string.error_generic_login));
                                }

                            }
                            // Runs after success and after failure, so the button is always usable
                            // again once the call completes.
                            btnSignIn.setEnabled(true);
                        }
                    });
                }
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goRegister();
            }
        });

        return view;
    }


    /**
     * Stops the loading indicator both when the dialog is built and again when OK is tapped; the
     * dialog is attached to the activity.
     */
    private void showDialogError(String message){
        activity.stopLoading();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.stopLoading();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginActivity) {
            activity = (LoginActivity) context;
        }
    }

    @Override
    public void onPause() {
        // Clearing on pause means a typed email and password are gone when the user comes back to
        // this screen.
        emptyFields();
        super.onPause();
    }

    @Override
    public void emptyFields() {
        // The null check covers a pause that happens before onCreateView has bound the fields.
        if(textEmail != null && textPassword != null){
            textEmail.setText("");
            textPassword.setText("");
        }
    }
}
