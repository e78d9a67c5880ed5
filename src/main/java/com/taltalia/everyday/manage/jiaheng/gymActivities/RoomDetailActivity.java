/*
 * Shows one room's name and picture and offers delete and modify actions, with the room id taken
 * from the "gym_room_id" extra. onCreate reads the id and wires the buttons, while onResume
 * reloads the room each time the screen returns, so edits made in RoomModifyActivity, which is
 * started with the same extra, appear on return. Delete goes through a confirm dialog and then an
 * asynchronous GymManager call, and the screen closes on success.
 */
package com.taltalia.everyday.manage.jiaheng.gymActivities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.GymManager;
import com.taltalia.everyday.manage.jiaheng.api.GymRoom;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.StringCallback;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

public class RoomDetailActivity extends CommonActionBarActivity {

    /**
     * Falls back to 0 when the extra is missing.
     */
    private int roomId;

    private void bindButtons() {
        Button deleteBtn = (Button) findViewById(R.id.btn_room_delete);
        if (deleteBtn != null) {
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        }
        Button modifyBtn = (Button) findViewById(R.id.btn_room_modify);
        if (modifyBtn != null) {
            modifyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RoomDetailActivity.this, RoomModifyActivity.class);
                    intent.putExtra("gym_room_id", roomId);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * On Lollipop and later create() is called before show(); the message, rounded background and
     * text size are all applied after show(). Confirm dismisses the dialog and then deletes, while
     * cancel only dismisses it.
     */
    private void showDeleteDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.show();

        dialog.setMessage(R.string.text_confirm_delete);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.radius_13dp_dialog_bg_white);

        dialog.getMessageView().setTextSize(20.0F);
        dialog.getMessageView().setMaxEms(12);

        dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteRoom();
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * On success the progress indicator is left on because the screen finishes; on error it is
     * hidden and the error is shown, keeping the room on screen.
     */
    private void deleteRoom() {
        setProgressVisible(true);
        GymManager.getInstance().deleteRoom(roomId, getBaseContext(), new StringCallback() {
            @Override
            public void onSuccess(String responseData) {
                finish();
            }

            @Override
            public void onError(ResponseStatus responseStatus) {
                setProgressVisible(false);
                AppUtils.showError(RoomDetailActivity.this, responseStatus);
            }
        });
    }

    /**
     * GymManager.loadRoom returns the room directly, so the views are filled at once. The picture
     * is set to screen width minus 50 dp wide and 3/4 of that tall, matching the 4:3 crop; for
     * example, with a 1080 px screen and 150 px for 50 dp the width is 930, and integer math gives
     * 2790 / 4 = 697 px for the height.
     */
    private void loadRoom(int roomId) {
        GymRoom room = GymManager.getInstance().loadRoom(roomId, this);
        TextView roomNameText = (TextView) findViewById(R.id.room_detail_name);
        if (roomNameText != null) {
            roomNameText.setText(room.getName());
        }
        ImageView imageView = (ImageView) findViewById(R.id.room_detail_img);
        if (imageView != null) {
            int imageWidth = AppUtils.getScreenWidth(this) - (int) AppUtils.dpToPx(50f, this);
            int imageHeight = imageWidth * 3 / 4;
            imageView.getLayoutParams().height = imageHeight;
            imageView.requestLayout();
            BitmapLoader.getInstance().displayImage(room.getImagePath(), room.getImg(), this, imageView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_detail);
        setTitle(R.string.gym_room_detail);

        Intent intent = getIntent();
        roomId = intent.getIntExtra("gym_room_id", 0);

        bindButtons();

    }

    @Override
    public void onResume() {
        super.onResume();

        loadRoom(roomId);
    }


}
