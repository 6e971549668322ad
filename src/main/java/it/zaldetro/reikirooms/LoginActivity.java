package it.zaldetro.reikirooms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import it.zaldetro.reikirooms.data.Utente;
import it.zaldetro.reikirooms.firebase.FirestoreManager;
import it.zaldetro.reikirooms.fragments.login.FragmentLoadCertificate;
import it.zaldetro.reikirooms.fragments.login.FragmentLogin;
import it.zaldetro.reikirooms.fragments.login.FragmentRegister;
import it.zaldetro.reikirooms.fragments.login.FragmentTeC;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the whole sign-in flow. The terms, login, register and certificate fragments are all
 * swapped into fragment_container, and registration input is kept on this activity so the
 * fragments don't have to pass it along.
 */
public class LoginActivity extends AppCompatActivity {

    public Toolbar toolbar;
    /**
     * True between startLoading() and stopLoading(), while a Firebase request is in flight.
     */
    public boolean bottonClicked;
    public ProgressBar loading;
    /**
     * These registration fields stay null until goLoadCertificate() fills them.
     * registerUser(Bitmap, Bitmap) reads them from here.
     */
    private String emailText;
    private String passwordText;
    private String firstText;
    private String lastText;
    private String nicknameText;
    /**
     * Profile save and certificate uploads still running; the last one to succeed opens MainActivity.
     */
    private int pendingWrites;
    private int master;
    public Bitmap propic;
    //Una volta che l'utente possiede le credenziali, si può passare alla schermata principale dell'applicazione.

    //save the email, the password and the information from the beginning, so we don't need to pass it through different fragments.
    //At this point the information is set and we can start the registration

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bottonClicked=false;
        toolbar = findViewById(R.id.toolbar);
        // The progress bar is looked up inside the toolbar, so the layout must place R.id.loading
        // within R.id.toolbar.
        loading=toolbar.findViewById(R.id.loading);

        //Se il Terms&Conditions è stato accettato, è possibile procedere al login. Se non è stato accettato, allora dobbiamo prima accettarlo.
        if (!checkAgreement()) {
            // checkAgreement() stays false until goLogin() has run once, so the terms screen is
            // shown on first launch.
            goTeC();
        } else {
            goLogin();
        }
    }

    //Fragment che contiene la Terms&Conditions
    //La prima volta verrà mostrato il fragment FragmentTeC, dopo che è stato accettata la volta successiva si passa al fragment FragmentLogin.
    public void goTeC() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = new FragmentTeC();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    public void goLogin() {
        // saveAgreement() is called only here. Every entry to the login screen writes the flag, so
        // reaching login once is what marks the terms as accepted.
        saveAgreement();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = new FragmentLogin();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack("register")
                .commit();
    }

    public void goRegister() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = new FragmentRegister();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack("register")
                .commit();
    }

    //Quando l'utente si è autenticato correttamente, si passa alla MainActivity: questo si verifica copiando dalla collezione "users" del
    //database i dati dell'utente con l'id corrispondente.
    public void goMain(String idUser) {
        // If the read fails or the users document is missing, the user is sent back to login. An
        // auth account with no users/<id> document therefore never reaches MainActivity.
        FirestoreManager.getUser(idUser, new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot doc = task.getResult();
                    if (doc == null || !doc.exists())
                        goLogin();
                    else {
                        Bundle bundle = new Bundle();
                        Utente user = new Utente(doc);
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // putSerializable requires Utente to be Serializable. The receiving side
                        // must read it under the same "user" key.
                        bundle.putSerializable("user", user);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Finishing removes this activity from the task, so Back from MainActivity
                        // does not come back to login.
                        finish();
                    }
                } else {
                    goLogin();
                }
            }
        });
    }

    //Una volta che l'utente ha riempito tutti i campi richiesti per la registrazione (controllati nel FragmentRegister) può caricare i certificati
    //Si può passare al fragment FragmentLoadCertificate
    public void goLoadCertificate(String email, String password, String first, String last, String nickname, int master, Bitmap imageView) {
        this.emailText = email;
        this.passwordText = password;
        this.firstText = first;
        this.lastText = last;
        this.nicknameText = nickname;
        this.master = master;
        this.propic = imageView;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = new FragmentLoadCertificate();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack("register")
                .commit();
    }

    public void startLoading() {
        // FLAG_NOT_TOUCHABLE drops every touch on the window. stopLoading() must run on each exit
        // path, or the screen stays frozen. Repeated calls just set the same flag, so one
        // stopLoading() clears it.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        bottonClicked = true;
        loading.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        bottonClicked = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loading.setVisibility(View.INVISIBLE);
    }

    //Salva il fatto che il Terms&Conditions è stato accettato
    private void saveAgreement() {
        // The "SETTINGS" file and "TEC" key must match checkAgreement(), or the terms screen will
        // reappear on every launch.
        SharedPreferences preferences = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("TEC", true);
        editor.apply();
    }

    //Controlla se ho già accettato il Terms&Conditions o meno
    private boolean checkAgreement() {
        // The default is false, so a fresh install or cleared data shows the terms again.
        SharedPreferences preferences = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        return preferences.getBoolean("TEC", false);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // On the login screen Back closes the activity instead of popping the stack. Popping would
        // otherwise reveal the terms or register fragment below it.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            if (fragment instanceof FragmentLogin) {
                finish();
            } else {
                super.onBackPressed();
            }
        } else super.onBackPressed();
    }

    public void registerUser(Bitmap bitmapFront, Bitmap bitmapBack) {
        // This relies on goLoadCertificate() having run first. Otherwise every value passed on is
        // null or 0.
        registerUser(emailText, passwordText, firstText, lastText, nicknameText, master, propic, bitmapFront, bitmapBack);
    }

    //Registra l'utente su Firebase per recuperare l'id dell'utente, i certificati e l'immagine salvati
    public void registerUser(final String emailText, final String passwordText, final String firstText, final String lastText, final String nicknameText, final int master, final Bitmap propic, final Bitmap bitmapFront, final Bitmap bitmapBack) {
        //Non permette di modificare altri attributi
        startLoading();

        //Inizializza Firebase
        final FirebaseAuth mAuth = FirebaseAuth.getInstance();

        //Registra l'utente
        mAuth.createUserWithEmailAndPassword(emailText, passwordText)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            //Dopo che è stato registrato correttamente si autentica con le credenziali appena specificate.
                            mAuth.signInWithEmailAndPassword(emailText, passwordText)
                                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            if (task.isSuccessful()) {
                                                // With a picture, the profile save waits for the
                                                // upload and then its download URL. Without one, it
                                                // runs at once with a null URL.
                                                if (propic != null) {
                                                    //Visto che l'url dell'immagine è raggiungibile solo attraverso un task onComplete() (recuperare l'url dell'immagine su Firebase è "asincrono"),
                                                    //dobbiamo creare un task onSuccess() per poter procedere.
                                                    StorageReference reference = FirebaseStorage.getInstance().getReference("users/"+mAuth.getCurrentUser().getUid()+".jpg");
                                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                    // Quality 100 is the maximum JPEG quality, which
                                                    // gives the largest upload.
                                                    propic.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                                    reference.putBytes(stream.toByteArray())
                                                            .addOnFailureListener(new OnFailureListener() {
                                                                // Handle unsuccessful uploads
                                                                @Override
                                                                public void onFailure(@NonNull Exception exception) {
                                                                    printError(exception);
                                                                }
                                                            })
                                                            .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                                                @Override
                                                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                                                    // taskSnapshot.getMetadata() contiene l'url
                                                                    taskSnapshot.getMetadata().getReference().getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Uri> task) {
                                                                            if (task.isSuccessful()) {
                                                                                Uri url = task.getResult();
                                                                                //Una volta che sono stati salvati i dati su Firebase, possiamo continuare salvando l'utente nel database:
                                                                                //I dati vengono salvati in un HashMap e salvati nella collection con id "mAuth.getCurrentUser().getUid()"
                                                                                changeProfileAndSave(firstText,lastText,nicknameText,emailText,passwordText,master,url);
                                                                                // Certificates are uploaded only when both sides are
                                                                                // present. If either bitmap is null, both are
                                                                                // skipped.
                                                                                if (bitmapFront != null && bitmapBack != null)
                                                                                    uploadCertificates(mAuth.getCurrentUser().getUid(), bitmapFront, bitmapBack);
                                                                            } else {
                                                                                printError(task.getException());
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                } else {
                                                    changeProfileAndSave(firstText,lastText,nicknameText,emailText,passwordText,master,null);
                                                    if (bitmapFront != null && bitmapBack != null)
                                                        uploadCertificates(mAuth.getCurrentUser().getUid(), bitmapFront, bitmapBack);
                                                }
                                            } else {
                                                printError(task.getException());
                                            }
                                        }
                                    });
                        } else {
                            printError(task.getException());
                        }
                    }
                });
    }

    //Cambio il nome, il nickname e la fotografia dell'utente appena registrato: in questo momento ero già loggato quindi posso procedere.
    private void changeProfileAndSave(final String firstText, final String lastText, final String nicknameText, final String emailText, final String passwordText,final int master, final Uri url) {
        pendingWrites++;
        //Recupero l'utente
        final FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        // This assumes the sign-in above has completed, so getCurrentUser() is the account just
        // created.
        final String uid = u.getUid();
        UserProfileChangeRequest changeRequest;
        // The photo URI is set only when an upload produced a URL. The display name is always the
        // nickname.
        if (url != null)//Se non ho l'url da salvare non salvo nemmeno la fotografia
            changeRequest = new UserProfileChangeRequest.Builder().setDisplayName(nicknameText).setPhotoUri(url).build();
        else
            changeRequest = new UserProfileChangeRequest.Builder().setDisplayName(nicknameText).build();
        u.updateProfile(changeRequest).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    saveFirestoreData(firstText,lastText,nicknameText,emailText,passwordText,master,uid,url);
                } else {
                    printError(task.getException());
                }
            }
        });
    }

    //Salva i dati dell'utente sul database
    private void saveFirestoreData(final String firstText, final String lastText, final String nicknameText, final String emailText, final String passwordText,final int master, final String uid, final Uri url) {
        final Map<String, Object> docData = new HashMap<>();
        docData.put("nickname", nicknameText);
        // The field is written as "" when there is no picture, so every users document has a
        // photoUrl key.
        if (url != null)
            docData.put("photoUrl", url.toString());
        else
            docData.put("photoUrl", "");
        docData.put("email", emailText);
        docData.put("nome", firstText);
        docData.put("cognome", lastText);
        // Every new account starts uncertified. Nothing in this class sets the flag to true.
        docData.put("certified", false);
        // The int passed in as master is stored unchanged under reikiLevel.
        docData.put("reikiLevel", master);
        //Salvo il token con cui l'utente effettua il login
        FirestoreManager.getAndSaveFCMToken();
        // set() writes the whole document at users/<uid>, replacing any fields that were already
        // there.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(docData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void avoid) {
                        // Once the certificates are uploaded too, loading is cleared before
                        // goMain() starts its own read of the same document.
                        if (--pendingWrites == 0) {
                            stopLoading();
                            goMain(uid);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        printError("");
                    }
                });
    }

    //Carica i certificati su Firebase
    private void uploadCertificates(final String idUser, final Bitmap bitmapFront, final Bitmap bitmapBack) {
        startLoading();
        pendingWrites++;
        FirebaseStorage storage = FirebaseStorage.getInstance();
        // creo il branch "certificates" per salvare certificato
        // e utente che lo ha salvato
        StorageReference refFront = storage.getReference("certificates/" + idUser + "/" + "front.jpg");
        final StorageReference refBack = storage.getReference("certificates/" + idUser + "/" + "back.jpg");

        ByteArrayOutputStream streamFront = new ByteArrayOutputStream();
        bitmapFront.compress(Bitmap.CompressFormat.JPEG, 100, streamFront);
        // The back is uploaded only after the front succeeds. If the front fails, the back is
        // never sent.
        refFront.putBytes(streamFront.toByteArray())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Handle unsuccessful uploads
                        printError(getString(R.string.error_uploading_certificate));
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        //Carico il retro del certificato
                        ByteArrayOutputStream streamBack = new ByteArrayOutputStream();
                        bitmapBack.compress(Bitmap.CompressFormat.JPEG, 100, streamBack);
                        // This captures the final refBack and bitmapBack from the outer method,
                        // which is why both are final.
                        refBack.putBytes(streamBack.toByteArray())
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        // Handle unsuccessful uploads
                                        printError(getString(R.string.error_uploading_certificate));
                                    }
                                })
                                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        //Non salviamo niente
                                        if (--pendingWrites == 0) {
                                            stopLoading();
                                            goMain(idUser);
                                        }
                                    }
                                });
                    }
                });
    }

    public void printError(Exception e) {
        // Square brackets are stripped from the message, so "[X] y" shows as "X y". A null
        // exception or null message shows an empty body.
        String errortext = (e != null && e.getMessage() != null) ? e.getMessage().replace("[", "").replace("]", "") : "";
        showDialog(getString(R.string.error), errortext !=null ? errortext : "");
        stopLoading();
    }

    public void printError(String errortext) {
        // An empty string is replaced with the generic registration error. A null argument throws
        // here, because equals() is called on it.
        if (errortext.equals("")) errortext = getString(R.string.error_generic_registration);
        showDialog(getString(R.string.error), errortext != null ? errortext : "");
        stopLoading();
    }

    private void showDialog(String title, String message){
        // The OK button has no listener and only dismisses the dialog. Callers keep running right
        // after show().
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
