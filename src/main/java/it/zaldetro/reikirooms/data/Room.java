/*
 * Models a room and its owner's display data. A Room is built from a Firestore room document plus
 * either the owner's user document or owner fields passed in, and it can be turned back into maps
 * for writing. room2HashMapFirebase holds only the room's own fields, and room2HashMapShowRoom
 * adds the owner's nickname and photo URL to it. getUserId expects the room id to hold an
 * underscore with the owner's user id after it.
 */
package it.zaldetro.reikirooms.data;

import android.text.format.DateFormat;

import com.google.firebase.firestore.DocumentSnapshot;

import java.io.Serializable;
import java.util.HashMap;

public class Room implements Serializable {
    private String idRoom,nickname;
    private String name;
    private String goal,urlProPic;
    private int color;
    private int minParticipant;
    private int regParticipant;
    private long startTimestamp;
    private long timestamp;
    private int reikiLevel;

    /**
     * Room fields come from snapshot and owner fields from userSnapshot. Each numeric field is
     * read with getLong and unboxed, so a document missing any of them throws
     * NullPointerException.
     */
    public Room(DocumentSnapshot snapshot, DocumentSnapshot userSnapshot){
        this.idRoom= snapshot.getId();
        this.name = snapshot.getString("name");
        this.goal = snapshot.getString("goal");
        this.color = snapshot.getLong("color").intValue();
        this.minParticipant = snapshot.getLong("minParticipants").intValue();
        this.regParticipant =snapshot.getLong("registeredParticipants").intValue();
        this.startTimestamp = snapshot.getLong("startTimestamp");
        this.timestamp = snapshot.getLong("timestamp");
        this.nickname = userSnapshot.getString("nickname");
        this.urlProPic =userSnapshot.getString("photoUrl");
        this.reikiLevel = userSnapshot.getLong("reikiLevel").intValue();
    }

    /**
     * reikiLevel is not set by this constructor, so it stays 0.
     */
    public Room(String idRoom,String nickname,String name , String goal,String urlProPic, long startTimestamp, long timestamp, int minParticipant, int regParticipant, int color) {
        this.idRoom = idRoom;
        this.nickname = nickname;
        this.name = name;
        this.goal = goal;
        this.urlProPic = urlProPic;
        this.startTimestamp = startTimestamp;
        this.timestamp = timestamp;
        this.minParticipant = minParticipant;
        this.regParticipant = regParticipant;
        this.color=color;
    }


    /**
     * Reads the same room fields as the two-snapshot constructor, but takes the owner data from
     * the arguments, so no user document is needed.
     */
    public Room(DocumentSnapshot snapshot,String nickname,String urlProPic,int reikiLevel){
        this.idRoom= snapshot.getId();
        this.name = snapshot.getString("name");
        this.goal = snapshot.getString("goal");
        this.color = snapshot.getLong("color").intValue();
        this.minParticipant = snapshot.getLong("minParticipants").intValue();
        this.regParticipant =snapshot.getLong("registeredParticipants").intValue();
        this.startTimestamp = snapshot.getLong("startTimestamp");
        this.timestamp = snapshot.getLong("timestamp");
        this.nickname = nickname;
        this.urlProPic =urlProPic;
        this.reikiLevel = reikiLevel;
    }

    public HashMap<String,Object> room2HashMapShowRoom(){
        // Starting from the Firestore map keeps the keys of both maps identical for the room
        // fields.
        HashMap<String,Object> map = room2HashMapFirebase();
        map.put("nickname",nickname);
        map.put("photoUrl",urlProPic);
        return map;
    }
    /**
     * The keys match the field names the snapshot constructors read, so a stored map reads back
     * into a Room. The id, nickname, photo URL and reiki level are not included.
     */
    public HashMap<String,Object> room2HashMapFirebase(){
        HashMap<String,Object> map = new HashMap<>();
        map.put("name",name);
        map.put("goal",goal);
        map.put("color", color);
        map.put("minParticipants",minParticipant);
        map.put("registeredParticipants",regParticipant);
        map.put("startTimestamp",startTimestamp);
        map.put("timestamp",timestamp);
        return map;
    }

    public int getReikiLevel() {
        return reikiLevel;
    }

    public String getName() {
        return name;
    }

    public String getUrlProPic() {
        return urlProPic;
    }

    public String getIdRoom() {
        return idRoom;
    }

    /**
     * For the id "abc_u1", split gives ["abc", "u1"] and this returns "u1". An id with no
     * underscore throws ArrayIndexOutOfBoundsException. With more underscores, only the second
     * piece is returned.
     */
    public String getUserId(){return idRoom.split("_")[1];}

    public long getTimestamp() {
        return timestamp;
    }

    public String getTimestampFormatted() {
        // DateFormat.format reads the long as milliseconds since the epoch, in the device time
        // zone. HH gives 24-hour time, such as 14:05.
        CharSequence cs = DateFormat.format("HH:mm", getTimestamp());
        return cs.toString();
    }

    public String getNickname() {
        return nickname;
    }

    public String getGoal() {
        return goal;
    }

    public int getMinParticipant() {
        return minParticipant;
    }

    public int getColor() {
        return color;
    }

    public int getRegParticipant() {
        return regParticipant;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }
}
