/*
 * Collects registration data (names, email, password, nickname, an optional profile picture and a
 * master level) and passes it to LoginActivity. Tapping the picture opens a chooser, or requests
 * permissions first and opens the chooser once they are granted. onActivityResult decodes, rotates
 * and shrinks the chosen image, keeps it in propic and shows it. The radio group maps the choice
 * to a master level from 0 to 3 and warns once on the first level other than none. Confirm
 * validates every field, marks each bad one, and either routes to the certificate step or
 * registers directly.
 */
package it.zaldetro.reikirooms.fragments.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import it.zaldetro.reikirooms.LoginActivity;
import it.zaldetro.reikirooms.R;
import it.zaldetro.reikirooms.fragments.utility.Permission;
import it.zaldetro.reikirooms.fragments.utility.Photo;
import it.zaldetro.reikirooms.framework.FragmentInterface;

import java.io.IOException;

public class FragmentRegister extends Fragment implements FragmentInterface {



    private LoginActivity activity;
    private Photo photo;

    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText password;
    private EditText nickname;
    private AppCompatButton confirmButton;


    private ImageView imgPropic;
    /**
     * One request code, used both by the picture tap and by the permission callback, and checked
     * in onActivityResult.
     */
    private static final int PICKER_RESULT = 200;
    private Permission permission;
    /**
     * Null until a picture comes back; it is passed on as is, so registration can go ahead without
     * a profile picture.
     */
    private Bitmap propic;

    /**
     * 0 means none and 1 to 3 mirror the radio levels. It is set in onCreate rather than
     * onCreateView, so a rebuilt view keeps the earlier value.
     */
    private int master;

    private RadioGroup radioMaster;
    /**
     * Ensures the master warning appears at most once per fragment instance.
     */
    private boolean firstClickMaster;

    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firstClickMaster = false;

        master = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register, container, false);

        radioMaster = view.findViewById(R.id.radio_master);
        firstName = view.findViewById(R.id.text_firstname);
        lastName = view.findViewById(R.id.text_lastname);
        email = view.findViewById(R.id.text_email);
        password = view.findViewById(R.id.text_password);
        nickname = view.findViewById(R.id.text_nickname);
        confirmButton = view.findViewById(R.id.register_confirm);


        imgPropic = view.findViewById(R.id.img_propic);
        // Clips the picture to the shape of the view's outline.
        imgPropic.setClipToOutline(true);



        permission = new Permission(this);
        photo = new Photo(activity);



        TextView title = activity.findViewById(R.id.title);
        title.setText(R.string.signup);





        imgPropic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without all permissions, the tap only requests them; onRequestPermissionsResult
                // then opens the chooser on grant.
                if (permission.hasAllPermissions()){
                    Intent chooserIntent = photo.getPickImageChooserIntent(Photo.profilePic);
                    startActivityForResult(chooserIntent, PICKER_RESULT);
                } else{
                    permission.requestPermissions();
                }
            }
        });



        radioMaster.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                // Shown only the first time a level other than none is checked: choosing level 2,
                // then none, then level 1 warns just once.
                if(!firstClickMaster && checkedId!= R.id.radio_none){
                    firstClickMaster = true;
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setMessage(R.string.alertmaster)
                            .setPositiveButton(android.R.string.ok, null).create();

                    dialog.show();
                }

                // Any checked id not listed here leaves master unchanged.
                switch (checkedId){
                    case R.id.radio_level1:
                        master = 1;
                        break;
                    case R.id.radio_level2:
                        master = 2;
                        break;
                    case R.id.radio_level3:
                        master = 3;
                        break;
                    case R.id.radio_none:
                        master = 0;
                        break;
                }
            }
        });



        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fName = firstName.getText().toString();
                String lName = lastName.getText().toString();
                String mail = email.getText().toString();
                String pwd = password.getText().toString();
                String nick = nickname.getText().toString();

                // Every check runs even after one fails, so all bad fields show their errors at
                // once.
                boolean registerOk = true;

                // Length must be 3 to 20 characters inclusive: "Al" (2) fails, "Alice" (5) passes,
                // and 21 characters fail. The same rule applies to the last name, password and
                // nickname.
                if (fName.length() < 3 || fName.length() > 20 ) {
                    registerOk = false;
                    firstName.setError(getString(R.string.error_length));
                }

                if (lName.length() < 3 || lName.length() > 20) {
                    registerOk = false;
                    lastName.setError(getString(R.string.error_length));
                }

                // Uses Android's Patterns.EMAIL_ADDRESS, which must match the whole string.
                if (!validEmail(mail)) {
                    registerOk = false;
                    email.setError(getString(R.string.error_email));
                }

                if (pwd.length() < 3 || pwd.length() > 20) {
                    registerOk = false;
                    password.setError(getString(R.string.error_length));
                }

                if (nick.length() < 3 || nick.length() > 20) {
                    registerOk = false;
                    nickname.setError(getString(R.string.error_length));
                }

                if(registerOk){

                    // Any master level sends all data to the certificate step. Level 0 registers
                    // at once, with null for both certificate pictures.
                    if (master > 0) {
                        activity.goLoadCertificate(mail, pwd ,fName, lName, nick, master, propic);
                    } else {
                        activity.registerUser(mail, pwd, fName, lName, nick, master, propic, null, null);
                    }
                }
            }
        });


        return view;
    }




    private boolean validEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same decode path as the certificate picker: a URI from Photo when it resolves one, else
        // the "data" extra, with rotation only on API 24 and newer.
        if (requestCode == PICKER_RESULT) {
            Bitmap bitmap = null;
            if (resultCode == AppCompatActivity.RESULT_OK) {
                if (photo.getPickImageResultUri(data, Photo.profilePic) != null) {
                    Uri uri = photo.getPickImageResultUri(data, Photo.profilePic);

                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            bitmap = photo.rotateImageIfRequired(bitmap, uri);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    bitmap = (Bitmap) data.getExtras().get("data");
                }
                if (bitmap != null) {
                    // The resized copy becomes propic and is what gets passed on at registration.
                    propic = photo.getResizedBitmap(bitmap, 100);
                    loadProPic(propic);
                } else {
                    Log.e("BITMAP", "NULL");
                }
            }
        }
    }

    /**
     * Glide center-crops the bitmap into the clipped profile image view.
     */
    private void loadProPic(Bitmap bitmap) {
        RequestBuilder<Drawable> requestBuilder = Glide
                .with(this)
                .load(bitmap)
                .centerCrop();
        requestBuilder.into(imgPropic);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Permission.REQUEST_CODE) {
            // A rejection asks again; a full grant opens the chooser the original tap wanted.
            if (permission.checkRejectedPermissions()) {
                permission.askAgainPermissions();
            }else{
                Intent chooserIntent = photo.getPickImageChooserIntent(Photo.profilePic);
                startActivityForResult(chooserIntent, PICKER_RESULT);
            }
        }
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
        super.onPause();
    }

    @Override
    public void onResume() {
        // On resume, any profile picture held by the activity is reloaded into the image view.
        if(activity != null && activity.propic != null){
            loadProPic(activity.propic);
        }
        super.onResume();
    }

    @Override
    public void emptyFields() {

    }
}
