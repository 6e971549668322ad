package it.zaldetro.reikirooms.fragments.utility;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import it.zaldetro.reikirooms.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a photo with the camera or picks one from the gallery, then fixes its rotation and size.
 * Camera shots are written to the app's external files dir, shared through the FileProvider.
 */
public class Photo {

    public static final String profilePic = "propic.jpg";
    public static final String frontCertificate = "certificate_front.jpg";
    public static final String backCertificate = "certificate_back.jpg";
    private static final String AUTHORITY = "it.zaldetro.reikirooms.fileprovider";

    private Activity activity;

    public Photo(Activity activity) {
        this.activity = activity;
    }

    private File getFile(String name) {
        return new File(activity.getExternalFilesDir(null), name);
    }

    private Uri getFileUri(String name) {
        return FileProvider.getUriForFile(activity, AUTHORITY, getFile(name));
    }

    // Chooser between the gallery and the camera, which writes to the file called name
    public Intent getPickImageChooserIntent(String name) {
        // An old shot would be taken for a new one in getPickImageResultUri
        getFile(name).delete();

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(name));
        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");

        Intent chooser = Intent.createChooser(gallery, activity.getString(R.string.picker_title));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
        return chooser;
    }

    // Gallery pick, else the camera file if it was written, else null (thumbnail in the extras)
    public Uri getPickImageResultUri(Intent data, String name) {
        if (data != null && data.getData() != null)
            return data.getData();
        if (getFile(name).exists())
            return getFileUri(name);
        return null;
    }

    // Rotate the bitmap as its EXIF orientation says
    public Bitmap rotateImageIfRequired(Bitmap img, Uri uri) throws IOException {
        int orientation;
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(input);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    private Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
    }

    // Scale keeping the ratio, so that the longer side is maxSize
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        float ratio = (float) width / height;
        if (ratio > 1) {
            width = maxSize;
            height = Math.max(1, Math.round(maxSize / ratio));
        } else {
            height = maxSize;
            width = Math.max(1, Math.round(maxSize * ratio));
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
