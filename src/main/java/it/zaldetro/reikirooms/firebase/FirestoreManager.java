/*
 * Static wrapper over Firestore and Firebase Instance ID for the app's data. The data lives in a
 * users collection, with rooms and feedbacks subcollections under each user, and a rooms
 * collection with a participants subcollection. Membership is recorded on both sides: joining
 * writes rooms/{room}/participants/{user} and users/{user}/rooms/{room} and raises
 * registeredParticipants. Deleting a room walks its participants to remove both entries before the
 * room itself is deleted. Callers get results only through the listeners they pass in; helper
 * writes run without a listener, so their failures are not reported.
 */
package it.zaldetro.reikirooms.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import it.zaldetro.reikirooms.data.Parameter;
import it.zaldetro.reikirooms.data.Room;

import java.util.HashMap;

public class FirestoreManager {

    //get user data
    public static void getUser(String userId, OnCompleteListener<DocumentSnapshot> completeListener) {
        // The two getUser overloads differ only in listener type: an OnCompleteListener fires on
        // success or failure, while an OnSuccessListener fires only on success.
        FirebaseFirestore
                .getInstance()
                .collection("users")
                .document(userId)
                .get()
                .addOnCompleteListener(completeListener);
    }

    //get user data via success listener
    public static void getUser(String userId, OnSuccessListener<DocumentSnapshot> completeListener) {
        FirebaseFirestore
                .getInstance()
                .collection("users")
                .document(userId)
                .get()
                .addOnSuccessListener(completeListener);
    }

    //get rooms starting later than BEFORE seconds from now
    public static void getActualRooms(OnCompleteListener<QuerySnapshot> completeListener) {
        // The time is in seconds since the epoch, so startTimestamp has to be stored in seconds.
        // For example, a now of 1000 filters on startTimestamp > 1300, which leaves out rooms
        // starting within five minutes and rooms already past.
        Long now = System.currentTimeMillis() / 1000;

        //select only future's rooms
        FirebaseFirestore
                .getInstance()
                .collection("rooms")
                .whereGreaterThan("startTimestamp", now + Parameter.BEFORE)
                .get()
                .addOnCompleteListener(completeListener);
    }

    public static void updateMessageToken(String token) {
        // This method is also reached from getAndSaveFCMToken, so it checks sign-in itself.
        // Firestore's update fails when the user document does not exist, and no listener reports
        // it.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            String uid = FirebaseAuth
                    .getInstance()
                    .getCurrentUser()
                    .getUid();
            HashMap<String, Object> map = new HashMap<>();
            map.put("message_token", token);
            FirebaseFirestore.getInstance().collection("users").document(uid)
                    .update(map);
        }
    }

    /**
     * Fetches the current FCM token asynchronously and stores it for the signed-in user. A failed
     * or null result is ignored.
     */
    public static void getAndSaveFCMToken() {
        OnCompleteListener<InstanceIdResult> listener =
                new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (task.isSuccessful() && task.getResult() != null)
                            //save token message firebase
                            FirestoreManager.updateMessageToken(task.getResult().getToken());
                    }
                };
        //save FCM
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(listener);
    }

    public static void addNewRoom(Room room, OnCompleteListener<Void> onCompleteListener) {
        // The room write and the user-side link are started together, not chained, so the listener
        // reports only the room write. The owner gets a users/{owner}/rooms entry but no
        // participants document, and registeredParticipants is stored as the Room holds it.
        FirebaseFirestore.getInstance().collection("rooms")
                .document(room.getIdRoom())
                .set(room.room2HashMapFirebase())
                .addOnCompleteListener(onCompleteListener);
        FirestoreManager.addRoomInUser(room.getIdRoom(), room.getUserId());
    }

    /**
     * Chains three writes: the participant document, then the counter increment, then the
     * user-side link. Calling it twice for one user overwrites the participant document but
     * increments again, taking the count from 3 to 5.
     */
    public static void addMeInRoom(final String idRoom, final String idUser, final OnCompleteListener<Void> onCompleteListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("joined", 1);
        FirebaseFirestore.getInstance()
                .collection("rooms")
                .document(idRoom)
                .collection("participants")
                .document(idUser)
                .set(params)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // If the participant write fails, the caller's listener gets that failed
                        // task and nothing else is written.
                        if (!task.isSuccessful()) {
                            onCompleteListener.onComplete(task);
                            return;
                        }
                        // FieldValue.increment is applied on the server, so concurrent joins each
                        // add 1 rather than overwriting one another's count.
                        FirebaseFirestore.getInstance()
                                .collection("rooms")
                                .document(idRoom)
                                .update("registeredParticipants", FieldValue.increment(1))
                                .addOnCompleteListener(onCompleteListener);
                        // This write starts right after the increment, without waiting for it, and
                        // has no listener.
                        addRoomInUser(idRoom, idUser);
                    }
                });
    }


    /**
     * set replaces any existing link document, and the room id is kept both as the document id and
     * in the id field.
     */
    private static void addRoomInUser(String idRoom, String idUser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", idRoom);
        FirebaseFirestore.getInstance()
                .collection("users")
                .document(idUser)
                .collection("rooms")
                .document(idRoom)
                .set(params);
    }


    /**
     * A missing link document still completes successfully, so the listener has to check
     * DocumentSnapshot.exists() to tell whether the user is in the room.
     */
    public static void checkMeInRoom(String idRoom, String idUser, OnCompleteListener<DocumentSnapshot> onCompleteListener) {
        FirebaseFirestore
                .getInstance()
                .collection("users")
                .document(idUser)
                .collection("rooms")
                .document(idRoom)
                .get()
                .addOnCompleteListener(onCompleteListener);
    }

    /**
     * Returns the raw snapshot; building a Room from it also needs the owner's data.
     */
    public static void getRoom(String idRoom, OnCompleteListener<DocumentSnapshot> onCompleteListener) {
        FirebaseFirestore.getInstance().collection("rooms")
                .document(idRoom)
                .get()
                .addOnCompleteListener(onCompleteListener);
    }

    public static void sendFeedback(String idUser, int value, OnCompleteListener onCompleteListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("feedback", value);
        FirebaseFirestore.getInstance()
                .collection("users")
                .document(idUser)
                .collection("feedbacks")
                .document()
                .set(params)
                .addOnCompleteListener(onCompleteListener);
    }

    /**
     * Each document id in the result is a participant's user id, as written by addMeInRoom.
     */
    public static void getParticipantsRoom(String idRoom, OnCompleteListener<QuerySnapshot> onCompleteListener) {
        FirebaseFirestore
                .getInstance()
                .collection("rooms")
                .document(idRoom)
                .collection("participants")
                .get()
                .addOnCompleteListener(onCompleteListener);
    }

    /**
     * Each participant's users/{id}/rooms/{room} link is removed while the participant list still
     * exists, before deleteRoom deletes that list. deleteRoom is called even when this read fails,
     * in which case no links are removed.
     */
    public static void deleteRoomAndParticipant(final String idRoom, final OnCompleteListener<Void> onCompleteListener) {
        FirebaseFirestore
                .getInstance()
                .collection("rooms")
                .document(idRoom)
                .collection("participants")
                .get()
                .addOnCompleteListener(
                        new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    QuerySnapshot results = task.getResult();
                                    if (results != null)
                                        for (DocumentSnapshot result : results) {
                                            FirestoreManager.deleteRoomInUser(idRoom, result.getId());
                                        }
                                }
                                FirestoreManager.deleteRoom(idRoom, onCompleteListener);
                            }
                        });
    }

    /**
     * Firestore does not delete subcollections along with their parent, so the participant
     * documents are deleted one by one first. Those deletes are not awaited, and only the room
     * delete's result reaches the listener.
     */
    public static void deleteRoom(final String idRoom, final OnCompleteListener<Void> onCompleteListener) {
        FirebaseFirestore
                .getInstance()
                .collection("rooms")
                .document(idRoom)
                .collection("participants")
                .get()
                .addOnCompleteListener(
                        new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> task) {
                                if (task.isSuccessful() && task.getResult() != null) {
                                    QuerySnapshot results = task.getResult();
                                    for (DocumentSnapshot result : results) {
                                        FirestoreManager.deleteParticipantInRoom(idRoom, result.getId());
                                    }
                                }
                                FirebaseFirestore
                                        .getInstance()
                                        .collection("rooms")
                                        .document(idRoom)
                                        .delete()
                                        .addOnCompleteListener(onCompleteListener);
                            }
                        });
    }

    /**
     * There is no listener, and deleting a document that does not exist completes without error.
     */
    public static void deleteRoomInUser(String idRoom, String idUser) {
        FirebaseFirestore
                .getInstance()
                .collection("users")
                .document(idUser)
                .collection("rooms")
                .document(idRoom)
                .delete();
    }

    public static void deleteParticipantInRoom(String idRoom, String idUser) {
        FirebaseFirestore
                .getInstance()
                .collection("rooms")
                .document(idRoom)
                .collection("participants")
                .document(idUser)
                .delete();
    }

    /**
     * Lists every room linked to the user, whether it was joined through addMeInRoom or created
     * through addNewRoom.
     */
    public static void checkRoomsInUser(String idUser, OnCompleteListener<QuerySnapshot> onCompleteListener) {
        FirebaseFirestore.getInstance().collection("users").document(idUser).collection("rooms").get().addOnCompleteListener(onCompleteListener);
    }

    /**
     * Only the counter changes. The participant document and the user-side link stay until
     * deleteParticipantInRoom and deleteRoomInUser remove them.
     */
    public static void decreaseParticipants(String idRoom, OnCompleteListener<Void> onCompleteListener) {
        FirebaseFirestore
                .getInstance()
                .collection("rooms")
                .document(idRoom)
                .update("registeredParticipants", FieldValue.increment(-1))
                .addOnCompleteListener(onCompleteListener);
    }
}
