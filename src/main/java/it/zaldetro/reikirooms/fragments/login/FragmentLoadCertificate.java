/*
 * Lets the user pick or take a front and a back picture of a certificate and hands both bitmaps to
 * the hosting LoginActivity for registration. onAttach stores the activity, and onCreateView needs
 * it for the Photo helper and the screen title, so attaching must come first. Each picture button
 * starts a chooser under its own request code. onActivityResult uses that code to choose the photo
 * name, then decodes, rotates and shrinks the image and shows it in the matching ImageView. The
 * confirm button reads the two bitmap fields that onActivityResult fills and registers only once
 * both are set.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import it.zaldetro.reikirooms.LoginActivity;
import it.zaldetro.reikirooms.R;
import it.zaldetro.reikirooms.fragments.utility.Permission;
import it.zaldetro.reikirooms.fragments.utility.Photo;

import java.io.IOException;

public class FragmentLoadCertificate extends Fragment {


    private LoginActivity activity;
    private ImageView frontImageView;
    private ImageView backImageView;
    private AppCompatButton frontButton;
    private AppCompatButton backButton;
    private AppCompatButton confirmButton;
    private Permission permission;
    private Photo photo;
    /**
     * Request codes for the two sides: they must differ, because onActivityResult tells front from
     * back only by the code it gets back.
     */
    private static int CERTIFICATE_UP = 420;
    private static int CERTIFICATE_DOWN = 69;
    /**
     * Stays null until a picture for that side has come back; confirm refuses to register while
     * either bitmap is null.
     */
    private Bitmap frontPhoto;
    private Bitmap backPhoto;
    private String idUser = "";

    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_certificate, container, false);

        frontButton = view.findViewById(R.id.front_photo_certificate);
        backButton = view.findViewById(R.id.back_photo_certificate);
        confirmButton = view.findViewById(R.id.upload_certificate);
        frontImageView = view.findViewById(R.id.img_front_certificate);
        backImageView = view.findViewById(R.id.img_back_certificate);

        // The Photo helper is built from the activity stored in onAttach, which runs before
        // onCreateView.
        permission = new Permission(this);
        photo = new Photo(activity);


        // Ask for permissions
        if (!permission.hasAllPermissions()) {
            permission.requestPermissions();
        }



        //Connect buttons

        frontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permission.hasAllPermissions()) {
                    // The same photo name is derived again in onActivityResult from the request
                    // code, so front always pairs with CERTIFICATE_UP and back with
                    // CERTIFICATE_DOWN.
                    getAPicture(Photo.frontCertificate, CERTIFICATE_UP);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permission.hasAllPermissions()) {
                    getAPicture(Photo.backCertificate, CERTIFICATE_DOWN);
                }
            }
        });


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until both sides are loaded, a reminder is printed through the activity instead
                // of registering.
                if(frontPhoto == null || backPhoto == null){
                    activity.printError(getString(R.string.remind_upload_certificate));
                }else{
                    activity.registerUser(frontPhoto, backPhoto);
                }

            }
        });

        // The title view is looked up in the activity's layout, not in this fragment's view.
        TextView title = activity.findViewById(R.id.title);
        title.setText(R.string.certification);

        return view;
    }

    // Photo has to be taken
    private void getAPicture(String photoName, int request) {
        // Builds the chooser through Photo; the result comes back to onActivityResult tagged with
        // the given request code.
        Intent chooserIntent = photo.getPickImageChooserIntent(photoName);
        startActivityForResult(chooserIntent, request);
    }

    // Save bitmap of certificate pictures
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with any other request code are ignored here.
        if (requestCode == CERTIFICATE_UP || requestCode == CERTIFICATE_DOWN) {
            Bitmap bitmap = null;
            if (resultCode == AppCompatActivity.RESULT_OK) {
                // Maps the request code back to its photo name: CERTIFICATE_UP gives the front
                // name, CERTIFICATE_DOWN gives the back name.
                String photoName = Photo.frontCertificate;
                if(requestCode == CERTIFICATE_DOWN){
                    photoName = Photo.backCertificate;
                }
                // When Photo can resolve a URI, the full image is decoded through the content
                // resolver; otherwise the bitmap is read from the intent's "data" extra.
                if (photo.getPickImageResultUri(data, photoName) != null) {
                    Uri uri = photo.getPickImageResultUri(data, photoName);

                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);

                        // The orientation correction is applied only on API 24 and newer; on older
                        // versions the bitmap is kept as decoded.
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
                    if (requestCode == CERTIFICATE_UP) {
                        // The resized copy, not the decoded bitmap, is what gets stored and later
                        // sent to registerUser.
                        frontPhoto = photo.getResizedBitmap(bitmap, 100);
                        // Glide center-crops the stored bitmap into the front view, which is then
                        // made visible.
                        RequestBuilder<Drawable> requestBuilder = Glide
                                .with(this)
                                .load(frontPhoto)
                                .centerCrop();

                        requestBuilder.into(frontImageView);
                        frontImageView.setVisibility(View.VISIBLE);

                    } else {
                        backPhoto = photo.getResizedBitmap(bitmap, 100);
                        RequestBuilder<Drawable> requestBuilder = Glide
                                .with(this)
                                .load(backPhoto)
                                .centerCrop();

                        requestBuilder.into(backImageView);
                        backImageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e("BITMAP", "NULL");
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode == Permission.REQUEST_CODE) {
                // If any permission was rejected, the fragment asks again; no picker is started
                // from here.
                if (permission.checkRejectedPermissions()) {
                    permission.askAgainPermissions();
                }
            }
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
