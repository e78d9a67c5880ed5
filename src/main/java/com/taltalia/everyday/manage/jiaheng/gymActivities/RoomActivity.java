/*
 * Lists gym rooms in ascending id order, with each room's name and image. Tapping a room opens
 * RoomDetailActivity with its id, and the add button opens RoomAddActivity. Each onResume first
 * shows the rooms from loadGymRooms, then fetches from the server and replaces the list on
 * success. The adapter reads the shared rooms field directly, so each replacement is sorted and
 * followed by notifyDataSetChanged.
 */
package com.taltalia.everyday.manage.jiaheng.gymActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.GymManager;
import com.taltalia.everyday.manage.jiaheng.api.GymRoom;
import com.taltalia.everyday.manage.jiaheng.api.ItemListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RoomActivity extends CommonActionBarActivity {
    private ArrayList<GymRoom> rooms;
    private ListView listView;
    private RoomAdapter adapter;
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(RoomActivity.this, RoomAddActivity.class));
        }
    };
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the same rooms list the adapter is drawing, which is only in step
            // because every change to rooms is followed by notifyDataSetChanged.
            if (rooms != null) {
                GymRoom room = rooms.get(position);
                Intent i = new Intent(RoomActivity.this, RoomDetailActivity.class);
                i.putExtra("gym_room_id", room.getId());
                startActivity(i);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        setTitle(R.string.gym_room);
        setBackText(R.string.main_gym_text);
        bindAddButton();
    }

    private void bindAddButton() {
        Button addButton = (Button) findViewById(R.id.btn_room_add);
        if (addButton != null) {
            addButton.setOnClickListener(addClickListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume lets rooms added or changed on the screens opened from here
        // show up on return.
        loadRooms();
    }

    private void loadRooms() {
        rooms = GymManager.getInstance().loadGymRooms(this);
        // Collections.sort needs a non-null list, so loadGymRooms must return one.
        sortRooms();
        // The first resume finds the list and creates the adapter. Later resumes reuse them and
        // only notify.
        if (listView == null) {
            listView = (ListView) findViewById(R.id.gym_room_list);
            if (listView == null) {
                // Without the list view it returns before fetching, so the server callback never
                // runs with a null adapter.
                return;
            }
            adapter = new RoomAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
        } else {
            adapter.notifyDataSetChanged();
        }
        GymManager.getInstance().fetchRooms(this, new ItemListCallback() {
            @Override
            public void onSuccess(ArrayList<GymRoom> data) {
                // The server list replaces the local one and is sorted again before the redraw.
                rooms = data;
                sortRooms();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ResponseStatus error) {
                AppUtils.showError(RoomActivity.this, error);
            }
        });
    }

    private void sortRooms() {
        Collections.sort(rooms, new Comparator<GymRoom>() {
            @Override
            public int compare(GymRoom lhs, GymRoom rhs) {
                // Subtraction orders by ascending id. For example, ids 3 and 7 give -4, so room 3
                // comes first.
                return lhs.getId() - rhs.getId();
            }
        });
    }

    private class RoomAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list shows no rows.
            return rooms == null ? 0 : rooms.size();
        }

        @Override
        public Object getItem(int position) {
            return rooms == null ? null : rooms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return rooms == null ? 0 : rooms.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused, so bindItem must reset every view it fills.
                convertView = View.inflate(RoomActivity.this, R.layout.room_list_item, null);
            }
            bindItem(position, convertView);
            return convertView;
        }

        private void bindItem(int position, View convertView) {
            GymRoom room = (GymRoom) getItem(position);
            TextView nameView = (TextView) convertView.findViewById(R.id.room_item_name);
            if (nameView != null) {
                nameView.setText(room.getName());
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.room_item_img);
            if (imageView != null) {
                // The placeholder is set first so a recycled row does not show the previous room's
                // picture while the new one loads.
                imageView.setImageResource(R.mipmap.gym_img_replace_icon);
                BitmapLoader.getInstance().displayImage(room.getImagePath(), room.getImg(),
                        RoomActivity.this, imageView);
            }
        }
    }
}
