package it.zaldetro.reikirooms.fragments.utility;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.zaldetro.reikirooms.R;

/**
 * Camera and storage permissions for a fragment. Results come back to the fragment's
 * onRequestPermissionsResult with request code 107.
 */
public class Permission {

    public static final int REQUEST_CODE = 107;
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private Fragment fragment;

    public Permission(Fragment fragment) {
        this.fragment = fragment;
    }

    public boolean hasAllPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public void requestPermissions() {
        fragment.requestPermissions(PERMISSIONS, REQUEST_CODE);
    }

    // True while any permission is still not granted
    public boolean checkRejectedPermissions() {
        return !hasAllPermissions();
    }

    // Explain why the permissions are needed, then ask again on OK
    public void askAgainPermissions() {
        new AlertDialog.Builder(fragment.getContext())
                .setMessage(R.string.permission_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions();
                    }
                })
                .show();
    }
}
