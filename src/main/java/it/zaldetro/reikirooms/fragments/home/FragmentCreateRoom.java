package it.zaldetro.reikirooms.fragments.home;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import it.zaldetro.reikirooms.MainActivity;
import it.zaldetro.reikirooms.R;
import it.zaldetro.reikirooms.data.Parameter;
import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.firebase.FirestoreManager;
import it.zaldetro.reikirooms.fragments.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/*
 *  This fragment show the form to create a new room.
 */
public class FragmentCreateRoom extends Fragment {

    private MainActivity mainActivity;
    private View view;

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private EditText nameText;
    private EditText goalText;
    private EditText participantText;
    private AppCompatButton colorRoom;
    private int actualColor;

    private AppCompatButton buttonConfirm;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_createroom, container, false);

        hourPicker = view.findViewById(R.id.newroom_hour);
        minutePicker = view.findViewById(R.id.newroom_minutes);
        nameText = view.findViewById(R.id.newroom_roomname);
        goalText = view.findViewById(R.id.newroom_roomgoal);
        participantText = view.findViewById(R.id.newroom_roomparticipants);
        colorRoom = view.findViewById(R.id.newroom_color);
        buttonConfirm = view.findViewById(R.id.newroom_confirm);

        // Set a default value for actualColor and for the backgroundColor
        actualColor = 0;
        // Index 0 must exist in both Parameter.colors and Parameter.chakra, because setRoomColor
        // reads the same position from each.
        setRoomColor(actualColor);

        // Allow the administrator to change the color of the room, through a simple click
        colorRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click moves to the next color and wraps at the end. With N colors, a click
                // on index N-1 goes back to 0, so the index always stays within Parameter.colors.
                actualColor++;

                if (actualColor >= Parameter.colors.length)
                    actualColor = 0;

                setRoomColor(actualColor);
            }
        });

        // Earliest selectable time: now plus Parameter.BEFORE seconds
        final int[] hourMinute = getHourAndMinute();

        // Allow the administrator to select only hours and minutes after the earliest selectable time
        hourPicker.setMinValue(hourMinute[0]);
        hourPicker.setMaxValue(23);
        hourPicker.setWrapSelectorWheel(false);

        // This minute floor only applies while the hour is the earliest one. The hour listener
        // lowers it to 0 for later hours and restores it when the earliest hour is chosen again.
        minutePicker.setMinValue(hourMinute[1]);
        minutePicker.setMaxValue(59);
        minutePicker.setWrapSelectorWheel(false);

        // Allow the administrator to see values like 00:50 by adding "0" at the beginning when necessary
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Single digits get a leading zero and larger values are left as they are: 5 shows
                // as "05", 42 as "42".
                if (value < 10)
                    return String.format("0%d", value);
                else
                    return String.format("%d", value);
            }
        };

        // Setting a default minute value (necessary when admin edit the hours and minutes spinners)
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The minute is reset to the earliest one before the floor is raised. That value
                // is still within the current range, and raising the floor afterwards blocks
                // earlier minutes for this hour.
                if (picker.getValue() == hourMinute[0]) {
                    minutePicker.setValue(hourMinute[1]);
                    minutePicker.setMinValue(hourMinute[1]);
                }
                else {
                    minutePicker.setMinValue(0);
                }
            }
        });
        minutePicker.setFormatter(formatter);
        hourPicker.setFormatter(formatter);

        // Listener to the button that confirm the informations
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String roomName = nameText.getText().toString();
                String roomGoal = goalText.getText().toString();

                int participants;
                // An empty field becomes -1, which fails the participants check below. Larger
                // counts are capped: "25" becomes 10. Zero or a negative number also fails the
                // check.
                if (participantText.getText().toString().length() >= 1) {
                    participants = Integer.parseInt(participantText.getText().toString());
                    if (participants > 10)
                        participants = 10;
                }
                else
                    participants = -1;

                int hour = hourPicker.getValue();
                int minutes = minutePicker.getValue();

                // Check that name of the room is set
                boolean correct = true;
                // Names of 0 or 1 characters are rejected, so a name needs at least 2 characters.
                if (roomName.equals("") || roomName.length() < 2) {
                    nameText.setError(getString(R.string.newroom_errorname));
                    correct = false;
                }

                // Check that goal of the room is set
                if (roomGoal.equals("") || roomGoal.length() < 2) {
                    goalText.setError(getString(R.string.newroom_errorname));
                    correct = false;
                }

                // Check that the administrator has chosen a valid number of participants for the room
                if (participants < 1)  {
                    participantText.setError(getString(R.string.newroom_errorparticipant));
                    correct = false;
                }

                // All three checks run before this point, so every invalid field shows its error
                // at the same time.
                if (correct) {
                    // Pass the Start timestamp set
                    long start = getStartTimestamp(hour, minutes)/1000;
                    // Pass the actual timestamp as creation time
                    long created = System.currentTimeMillis()/1000;
                    // Room id as a combination of creation time and administrator unique id
                    final String roomId = created + "_" + mainActivity.utente.getUid();

                    final Room newRoom = new Room(roomId, mainActivity.utente.getNickname(), roomName, roomGoal,
                            mainActivity.utente.getPropic(), start, created, participants, 0, actualColor);

                    OnCompleteListener<Void> listener = new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The loading state is cleared on both outcomes. On failure the form
                            // stays open with its values, so the admin can confirm again.
                            mainActivity.stopLoading();
                            if (task.isSuccessful()) {
                                // set the notification for the new room
                                mainActivity.setNotification(newRoom);
                                mainActivity.putHomeFragment();

                            }
                            else {
                                // Error
                                new AlertDialog.Builder(mainActivity)
                                        .setTitle(R.string.error)
                                        .setMessage(R.string.newroom_failedcreation)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        }
                    };

                    // Loading starts before the write, and the completion listener is the only
                    // place that stops it.
                    mainActivity.startLoading();
                    // Create the room in Firestore
                    FirestoreManager.addNewRoom(newRoom, listener);

                }
            }
        });


        return view;
    }

    // Method for setting the color of room
    private void setRoomColor(int position) {
        // Parameter.colors and Parameter.chakra are indexed in parallel, so chakra needs at least
        // as many entries as colors.
        colorRoom.setBackgroundColor(Parameter.colors[position]);
        colorRoom.setText(Parameter.chakra.get(position));
        // looking for the contrast color
        if (Utility.isColorDark(Parameter.colors[position]))
            colorRoom.setTextColor(Color.WHITE);
        else
            colorRoom.setTextColor(Color.BLACK);
    }

    // Retrieve the timestamp selected by the administrator
    private long getStartTimestamp(int hour, int minutes) {
        // The date is that of the earliest selectable time (now plus Parameter.BEFORE seconds),
        // with hour and minutes zero-padded: 9 and 5 become "09:05".
        // Both Calendar and SimpleDateFormat use the default time zone, so the result is local
        // time in milliseconds. If parsing fails, the result is 0.
        String h = "" + hour;
        String m = "" + minutes;

        if (hour < 10)
            h = "0" + hour;

        if (minutes < 10)
            m = "0" + minutes;

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int) Parameter.BEFORE);
        String chosendate = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH)+1) + "-"
                + calendar.get(Calendar.DAY_OF_MONTH) + " " + h + ":" + m;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        long time = 0;
        try {
            Date date = format.parse(chosendate);
            if (date != null)
                time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Retrieve a correct value for setting hour and minute values for the administrator
     */
    private int[] getHourAndMinute() {

        Calendar calendar = Calendar.getInstance();
        // Parameter.BEFORE is treated as seconds and cast to int. For example, at 10:58 with 300
        // seconds, the result is {11, 3}.
        calendar.add(Calendar.SECOND, (int) Parameter.BEFORE);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return new int[]{hour, minute};
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mainActivity is set only when the host is a MainActivity. onCreateView and the listeners
        // dereference it without a check.
        if(context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }
}
