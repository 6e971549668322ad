/*
 * Lists rooms as coloured cards in a RecyclerView, with each card bound from the entry in the
 * public listRooms at the same position. A card shows name, nickname, goal and participant count
 * on a background from Parameter.colors, with black or white text depending on how light that
 * colour is. Tapping a card's open icon asks MainActivity to show that room. The two sort methods
 * reorder listRooms in place by start timestamp and do not notify the adapter, so the list is only
 * redrawn when the caller does that.
 */
package it.zaldetro.reikirooms.fragments.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import it.zaldetro.reikirooms.MainActivity;
import it.zaldetro.reikirooms.R;
import it.zaldetro.reikirooms.data.Parameter;
import it.zaldetro.reikirooms.data.Room;
import it.zaldetro.reikirooms.fragments.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AdapterRooms extends RecyclerView.Adapter<AdapterRooms.ViewHolder> {

    /**
     * Filled and changed directly by callers; getItemCount and binding read it as it stands, so
     * changes need an adapter notification to appear.
     */
    public ArrayList<Room> listRooms;
    private Context context;
    private MainActivity mainActivity;

    public AdapterRooms(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        listRooms = new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Taken from the parent here and reused in onBindViewHolder for string lookups, so binding
        // relies on a holder having been created first.
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.room, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Room room = listRooms.get(position);

        holder.name.setText(room.getName());
        holder.nickname.setText(room.getNickname());
        holder.goal.setText(room.getGoal());
        // The plural label is used for every count except exactly 1, so 0 and 5 both get
        // "participants" after the number.
        if (room.getRegParticipant() != 1) {
            holder.participant.setText(room.getRegParticipant() + " " + context.getString(R.string.participants));
        } else {
            holder.participant.setText(room.getRegParticipant() + " " + context.getString(R.string.participant));
        }
        holder.openRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, "CLICKED", Toast.LENGTH_LONG).show();
            }
        });

        Utility.setImageProfile(mainActivity, room.getUrlProPic(), holder.imageProfile);
        // room.getColor() indexes Parameter.colors and must be within its range.
        holder.cardView.setCardBackgroundColor(Parameter.colors[room.getColor()]);
        // Text colour follows the card colour: black on light backgrounds, white on dark ones, set
        // for all four text views in both cases.
        if (Utility.isColorLight(Parameter.colors[room.getColor()])) {
            holder.name.setTextColor(Color.BLACK);
            holder.nickname.setTextColor(Color.BLACK);
            holder.goal.setTextColor(Color.BLACK);
            holder.participant.setTextColor(Color.BLACK);
        } else {
            holder.name.setTextColor(Color.WHITE);
            holder.nickname.setTextColor(Color.WHITE);
            holder.goal.setTextColor(Color.WHITE);
            holder.participant.setTextColor(Color.WHITE);
        }

        holder.openRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the detail screen for the room captured at bind time.
                mainActivity.putShowRoomFragment(room);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listRooms.size();
    }

    /**
     * Earliest start first; Long.compare avoids the overflow that subtracting two long timestamps
     * into an int could cause.
     */
    public void sortRoomsAscending() {
        Collections.sort(listRooms, new Comparator<Room>() {
            @Override
            public int compare(Room room1, Room room2) {
                return Long.compare(room1.getStartTimestamp(), room2.getStartTimestamp());
            }
        });
    }

    public void sortRoomsDescending() {
        Collections.sort(listRooms, new Comparator<Room>() {
            @Override
            public int compare(Room room1, Room room2) {
                // The arguments are swapped relative to the ascending sort, so the latest start
                // comes first.
                return Long.compare(room2.getStartTimestamp(), room1.getStartTimestamp());
            }
        });
    }

    /**
     * Looks up the card's views once when the row is created, so binding only sets values on them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView name, nickname, goal, participant;
        CardView cardView;
        ImageView imageProfile, openRoom;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.room_card);
            imageProfile = itemView.findViewById(R.id.room_propic);
            openRoom = itemView.findViewById(R.id.room_open);
            name = itemView.findViewById(R.id.room_name);
            goal = itemView.findViewById(R.id.room_objective);
            nickname = itemView.findViewById(R.id.room_nickname);
            participant = itemView.findViewById(R.id.room_participant);
        }
    }
}
