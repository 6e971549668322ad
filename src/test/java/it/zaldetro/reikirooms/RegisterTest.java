/*
 * Walks the registration flow of LoginActivity under Robolectric: field validation, picking the
 * profile picture and the certificate photos, runtime permission requests, and the uploads to
 * Firebase Storage and Firestore. startRegister must run first in each test: it clears
 * FileProvider's static cache, makes sure Firebase is set up, marks the terms accepted and opens
 * the register fragment. pick and answer hand the activity the results that a chooser or the
 * permission controller would return. stored decodes an uploaded image, so tests can check how a
 * 200x100 photo was rotated and scaled. registered consumes the MainActivity intent and returns
 * the new uid.
 */
package it.zaldetro.reikirooms;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.exifinterface.media.ExifInterface;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import it.zaldetro.reikirooms.data.Utente;
import it.zaldetro.reikirooms.fragments.login.FragmentLoadCertificate;

public class RegisterTest extends AppTestBase {
    /**
     * Requested in this order; the result arrays passed to answer line up with it index by index.
     */
    private static final String[] PERMS = {CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    private LoginActivity a;

    private void startRegister() throws Exception {
        // FileProvider caches its roots statically; each Robolectric test has a new external files dir
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // FirebaseInitProvider is installed only when no FirebaseApp exists yet, so Firebase is
        // set up once before the activity uses it.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // With TEC true the terms screen is skipped and the activity opens on login.
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", 0).edit().putBoolean("TEC", true).commit();
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        click(R.id.btn_sign_up);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Values go in the order first name, last name, nickname, email, password; fewer than five
     * throws ArrayIndexOutOfBoundsException.
     */
    private void fill(String... values) {
        int[] ids = {R.id.text_firstname, R.id.text_lastname, R.id.text_nickname, R.id.text_email, R.id.text_password};
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(values[i]);
    }

    private void grant(boolean all) {
        // grant(false) grants only CAMERA and leaves both storage permissions denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(all ? PERMS : new String[]{CAMERA});
    }

    private String error(int id) {
        // The field must carry an error; one without an error makes toString throw
        // NullPointerException.
        return ((EditText) a.findViewById(id)).getError().toString();
    }

    /** Taps the picker, checks its request code and answers with a 200x100 JPEG of that EXIF orientation. */
    private void pick(int viewId, int requestCode, int orientation) throws Exception {
        click(viewId);
        // Masking keeps the low 16 bits, where the code the app passed sits: 0x100C8 & 0xffff
        // gives 200.
        assertEquals(requestCode, shadowOf(a).getNextStartedActivityForResult().requestCode & 0xffff);
        // Takes the chooser off the started queue, keeping it to answer, so later nextStarted
        // calls do not see it.
        Intent chooser = nextStarted(a);
        File file = new File(a.getCacheDir(), "pick" + orientation + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The app rotates by this tag: the tests expect ROTATE_90 to be stored as 50x100 and
        // NORMAL as 100x50, halved in both cases.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        // Robolectric's MediaStore.getBitmap decodes no pixels: give it the file's real size
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(file), 200, 100);
        // RESULT_OK with the file's URI stands for the user choosing that file in the chooser.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** Answers the pending permission request (code 107) as the permission controller does. */
    private void answer(int... results) {
        // The permission prompt is an activity started for result; nextStarted also removes it
        // from the queue, so a later read finds the picker instead.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        nextStarted(a);
        assertEquals(107, request.requestCode & 0xffff);
        // These extras mirror the permission controller's reply: 0 is
        // PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED, matched index by index
        // with PERMS.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    /** Refuses one permission: the app explains and asks again (code 107), then all are granted. */
    private void refuseThenGrant() {
        grant(false);
        // CAMERA granted and both storage permissions denied, which makes the app show its
        // explanation dialog.
        answer(0, -1, -1);
        assertEquals(a.getString(R.string.permission_message), dialogMessage());
        // Confirming the explanation makes the app ask again; the shadow now grants all three and
        // the reply does too.
        confirmDialog();
        grant(true);
        answer(0, 0, 0);
    }

    private Bitmap stored(String path) {
        // getResult requires the download-URL task to be already complete; the path part of that
        // URL is decoded as a local file.
        return BitmapFactory.decodeFile(FirebaseStorage.getInstance().getReference(path).getDownloadUrl().getResult().getPath());
    }

    private String registered() {
        // Consumes the started intent, so a later nextStarted returning null means nothing more
        // was started.
        Intent main = nextStarted(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        String uid = ((Utente) main.getSerializableExtra("user")).getUid();
        assertEquals(FirebaseAuth.getInstance().getUid(), uid);
        return uid;
    }

    @Test
    public void registerWithPictureSavesUserAndOpensMain() throws Exception {
        // Granting everything up front lets the picker open with no permission prompt.
        grant(true);
        startRegister();
        pick(R.id.img_propic, 200, ExifInterface.ORIENTATION_ROTATE_90);
        String mail = uniqueEmail();
        // A 20-letter surname and the 3-letter names pass, while the next test shows 2 and 21
        // letters fail.
        fill("Ann", "Abcdefghijklmnopqrst", "Sun", mail, "pwd");
        click(R.id.register_confirm);
        String uid = registered();
        DocumentSnapshot doc = snapshot("users/" + uid);
        // A new user with no level chosen is stored uncertified with reikiLevel 0.
        assertEquals(Arrays.asList("Sun", mail, "Ann", "Abcdefghijklmnopqrst", false, 0L),
                Arrays.asList(doc.getString("nickname"), doc.getString("email"), doc.getString("nome"),
                        doc.getString("cognome"), doc.getBoolean("certified"), doc.getLong("reikiLevel")));
        String url = FirebaseStorage.getInstance().getReference("users/" + uid + ".jpg").getDownloadUrl().getResult().toString();
        assertEquals(url, doc.getString("photoUrl"));
        Bitmap pic = stored("users/" + uid + ".jpg");
        // The 200x100 picture tagged ROTATE_90 is stored as 50x100: turned to portrait and halved.
        assertEquals(Arrays.asList(50, 100), Arrays.asList(pic.getWidth(), pic.getHeight()));
    }

    @Test
    public void everyInvalidFieldShowsItsError() throws Exception {
        startRegister();
        // Every value sits just outside its rule: 2-letter first name and nickname, 21-letter
        // surname and password, and an email with no @.
        fill("Al", "Abcdefghijklmnopqrstu", "ab", "not-an-email", "abcdefghijklmnopqrstu");
        click(R.id.register_confirm);
        for (int id : new int[]{R.id.text_firstname, R.id.text_lastname, R.id.text_nickname, R.id.text_password})
            assertEquals(a.getString(R.string.error_length), error(id));
        assertEquals(a.getString(R.string.error_email), error(R.id.text_email));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextStarted(a));
    }

    @Test
    public void masterAlertOnceThenBothCertificatePhotosAreNeededAndUploaded() throws Exception {
        startRegister();
        click(R.id.radio_level2);
        // Choosing level 2 shows the alertmaster dialog; switching to level 3 keeps that same
        // dialog, so the alert is shown only once.
        assertEquals(a.getString(R.string.alertmaster), dialogMessage());
        Object alert = dialog();
        click(R.id.radio_level3);
        assertSame(alert, dialog());
        fill("Ann", "Rossi", "Moon", uniqueEmail(), "pwd");
        click(R.id.register_confirm);
        // A level above 1 leads to the certificate fragment instead of MainActivity.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentLoadCertificate);
        // The certificate fragment asks for permissions as soon as it appears, before any click.
        refuseThenGrant();
        String remind = a.getString(R.string.remind_upload_certificate);
        click(R.id.upload_certificate);
        // Uploading with no photos shows the reminder, and with only the front photo a new
        // reminder dialog opens, as assertNotSame shows.
        assertEquals(remind, dialogMessage());
        // The front photo uses request code 420 and the back photo 69.
        pick(R.id.front_photo_certificate, 420, ExifInterface.ORIENTATION_ROTATE_90);
        alert = dialog();
        click(R.id.upload_certificate);
        assertNotSame(alert, dialog());
        assertEquals(remind, dialogMessage());
        pick(R.id.back_photo_certificate, 69, ExifInterface.ORIENTATION_NORMAL);
        click(R.id.upload_certificate);
        String uid = registered();
        assertEquals(3L, (long) snapshot("users/" + uid).getLong("reikiLevel"));
        assertEquals(false, snapshot("users/" + uid).getBoolean("certified"));
        Bitmap front = stored("certificates/" + uid + "/front.jpg"), back = stored("certificates/" + uid + "/back.jpg");
        // The front photo tagged ROTATE_90 becomes 50x100, while the back photo tagged NORMAL is
        // only halved to 100x50.
        assertEquals(Arrays.asList(50, 100, 100, 50), Arrays.asList(front.getWidth(), front.getHeight(), back.getWidth(), back.getHeight()));
        // registered already consumed the one MainActivity intent, so nothing else may have been
        // started.
        assertNull(nextStarted(a));
    }

    @Test
    public void failedCertificateUploadShowsErrorUnlocksAndOpensNoMain() throws Exception {
        grant(true);
        startRegister();
        click(R.id.radio_level2);
        fill("Ann", "Rossi", "Star", uniqueEmail(), "pwd");
        click(R.id.register_confirm);
        pick(R.id.front_photo_certificate, 420, ExifInterface.ORIENTATION_NORMAL);
        pick(R.id.back_photo_certificate, 69, ExifInterface.ORIENTATION_NORMAL);
        // No idle here, so the uploads are still pending when the blocking object is written
        // below.
        a.findViewById(R.id.upload_certificate).performClick();
        // a folder where the front photo goes makes its upload fail
        FirebaseStorage.getInstance().getReference("certificates/" + FirebaseAuth.getInstance().getUid() + "/front.jpg/x").putBytes(new byte[1]);
        idle();
        assertEquals(a.getString(R.string.error_uploading_certificate), dialogMessage());
        // After the failed upload the window must be touchable again and MainActivity must not
        // open.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertNull(nextStarted(a));
    }

    @Test
    public void refusedPermissionsAreAskedAgainThenThePickerOffersCameraAndGallery() throws Exception {
        startRegister();
        click(R.id.img_propic);
        // The first click on the picture requests all three permissions, in PERMS order.
        assertArrayEquals(PERMS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        refuseThenGrant();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(200, chooser.requestCode & 0xffff);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    }
}
