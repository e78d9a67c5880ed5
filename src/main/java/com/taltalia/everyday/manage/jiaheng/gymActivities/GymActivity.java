/*
 * Gym management menu with four entries: coaches, rooms, the gym description and member card
 * types. Each entry opens its screen with a plain explicit intent that carries no extras. Menu
 * views missing from the layout are skipped rather than wired.
 */
package com.taltalia.everyday.manage.jiaheng.gymActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;

public class GymActivity extends CommonActionBarActivity {
    /**
     * Reuses one View variable for each menu row. A null lookup just leaves that row without a
     * click action.
     */
    private void bindMenuClicks() {
        View layout = findViewById(R.id.gym_menu_coach);
        if (layout != null) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCoachList();
                }
            });
        }

        layout = findViewById(R.id.gym_menu_room);
        if (layout != null) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openRoomList();
                }
            });
        }

        layout = findViewById(R.id.gym_menu_gym);
        if (layout != null) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGymDesc();
                }
            });
        }

        layout = findViewById(R.id.gym_menu_member_card);
        if (layout != null) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMemberCardTypes();
                }
            });
        }
    }

    private void openCoachList() {
        Intent intent = new Intent(this, CoachActivity.class);
        startActivity(intent);
    }

    private void openRoomList() {
        Intent intent = new Intent(this, RoomActivity.class);
        startActivity(intent);
    }

    private void openGymDesc() {
        Intent intent = new Intent(this, GymDescActivity.class);
        startActivity(intent);
    }

    private void openMemberCardTypes() {
        Intent intent = new Intent(this, SetMemberCardTypeActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym);
        setTitle(R.string.main_gym_text);

        // The content view must be set before this call, or every lookup returns null.
        bindMenuClicks();
    }
}
