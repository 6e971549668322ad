/*
 * Holds a user profile read from a Firestore users document, with the document id kept as the user
 * id. The fields are public and also reachable through getters.
 */
package it.zaldetro.reikirooms.data;

import com.google.firebase.firestore.DocumentSnapshot;

import java.io.Serializable;

public class Utente implements Serializable {
    public String cognome, email, nickname, nome, password, photoUrl, idUser;
    public int reikiLevel;
    public boolean certified;


    /**
     * certified and reikiLevel are unboxed from Boolean and Long, so a document missing either
     * field throws NullPointerException. A missing string field just stays null.
     */
    public Utente(DocumentSnapshot snapshot) {
        this.idUser = snapshot.getId();
        this.certified = snapshot.getBoolean("certified");
        this.cognome = snapshot.getString("cognome");
        this.email = snapshot.getString("email");
        this.nickname = snapshot.getString("nickname");
        this.nome = snapshot.getString("nome");
        this.password = snapshot.getString("password");
        this.photoUrl = snapshot.getString("photoUrl");
        this.reikiLevel = snapshot.getLong("reikiLevel").intValue();
    }

    public int getReikiLevel() {
        return reikiLevel;
    }

    public boolean isCertified() {
        return certified;
    }

    public String getPropic() {
        return photoUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUid() {
        return idUser;
    }
}
