/*
 * Shows one coach's photos, title, name and description read-only, and lets the manager block or
 * unblock that coach or open the editor. The coach is reloaded from CoachRepository on every
 * resume, so edits made in CoachModifyActivity appear on return. bindCoachViews picks the colours
 * and the block button's action from coach.isBlocked(). A confirmed block or unblock sends the
 * request, replaces the coach with the first returned record and binds the views again.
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
import com.taltalia.everyday.manage.jiaheng.api.Coach;
import com.taltalia.everyday.manage.jiaheng.api.CoachRepository;
import com.taltalia.everyday.manage.jiaheng.api.RecordListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.storage.DataManager;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;

public class CoachPreviewActivity extends CommonActionBarActivity {
    private Coach coach;
    /**
     * Read from the "cid" extra in onCreate, and used for both lookup and editing.
     */
    private int coachId;

    private void setupUnblockButton(Button button) {
        button.setText(R.string.unblock_coach);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBlockConfirmDialog(false);
            }
        });
    }

    private void setupBlockButton(Button button) {
        button.setText(R.string.block_coach);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBlockConfirmDialog(true);
            }
        });
    }

    /**
     * Builds the confirmation dialog; isForBlock picks the message and is passed on to
     * setCoachBlocked. The explicit create() runs only on API 21 and above, before show().
     */
    private void showBlockConfirmDialog(final Boolean isForBlock) {
        final ConfirmDialog dialog = new ConfirmDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.show();
        if (!isForBlock) {
            dialog.setMessage(R.string.text_confirm_unblock);
        } else {
            dialog.setMessage(R.string.text_confirm_block);
        }
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.radius_13dp_dialog_bg_white);
        dialog.getMessageView().setTextSize(20);
        dialog.getMessageView().setMaxEms(12);
        dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before the request is sent, so a slow response does not keep the
                // dialog on screen.
                dialog.dismiss();
                setCoachBlocked(isForBlock);
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the new blocked state for the loaded coach's id.
     */
    private void setCoachBlocked(boolean isBlocked) {
        CoachRepository.getInstance().blockCoach(coach.getCoachId(), isBlocked, this, new RecordListCallback() {
            @Override
            public void onError(ResponseStatus status) {
                AppUtils.showError(CoachPreviewActivity.this, status);
            }

            @Override
            public void onSuccess(ArrayList<Coach> data) {
                // An empty or null result leaves the screen as it was. Otherwise the first
                // returned record becomes the current coach, the shared list is reloaded and the
                // views are rebound, which flips the button to the opposite action.
                if (data != null && data.size() > 0) {
                    coach = data.get(0);
                    DataManager.getInstance(CoachPreviewActivity.this).reloadCoaches(CoachPreviewActivity.this);
                    bindCoachViews();
                }
            }
        });
    }

    /**
     * Fills every view from the current coach field. It is called again after each block change,
     * so the click listeners are replaced each time rather than piling up.
     */
    private void bindCoachViews() {
        BitmapLoader loader = BitmapLoader.getInstance();
        ImageView img = (ImageView) findViewById(R.id.coach_photo);
        loader.displayImage(coach.getImagePath(), coach.getImageUri(), this, img);

        ImageView head = (ImageView) findViewById(R.id.coach_head_photo);
        loader.displayImage(coach.getHeadPath(), coach.getHeadUri(), this, head);

        TextView title = (TextView) findViewById(R.id.coach_type_title);
        title.setText(coach.getTitle());

        TextView name = (TextView) findViewById(R.id.coach_name_big);
        name.setText(coach.getName());

        TextView desc = (TextView) findViewById(R.id.coach_desc);
        desc.setText(coach.getInfo());

        Button blockBtn = (Button) findViewById(R.id.btn_coach_block);
        Button modifyBtn = (Button) findViewById(R.id.btn_coach_modify);
        setupModifyButton(modifyBtn);

        // Blocked coaches get the blocked text colour and a blocked-style edit button, and the
        // block button offers unblocking instead.
        if (coach.isBlocked()) {
            title.setTextColor(AppUtils.getColor(R.color.coach_text_blocked, this));
            desc.setTextColor(AppUtils.getColor(R.color.coach_text_blocked, this));
            name.setTextColor(AppUtils.getColor(R.color.coach_text_blocked, this));
            modifyBtn.setBackgroundResource(R.drawable.radius_4dp_btn_blocked_color_selector);
            setupUnblockButton(blockBtn);
        } else {
            title.setTextColor(AppUtils.getColor(R.color.coach_type_title, this));
            desc.setTextColor(AppUtils.getColor(R.color.coach_type_title, this));
            name.setTextColor(AppUtils.getColor(R.color.coach_name_big, this));
            modifyBtn.setBackgroundResource(R.drawable.radius_4dp_btn_main_color_selector);
            setupBlockButton(blockBtn);
        }
    }

    private void setupModifyButton(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CoachPreviewActivity.this, CoachModifyActivity.class);
                // Passes the id under "cid", the same key that CoachModifyActivity reads.
                intent.putExtra("cid", coachId);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_preview);
        setTitle(R.string.coach);
        setBackText(R.string.coach_list_text);

        // Only the id is read here. The coach itself is loaded in onResume, which runs after
        // onCreate and again after returning from the editor.
        coachId = getIntent().getIntExtra("cid", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes the screen if the coach is no longer in the repository, for example when the id
        // is 0 because the extra was missing.
        coach = CoachRepository.getInstance().getCoach(coachId, this);
        if (coach == null) {
            finish();
            return;
        }
        bindCoachViews();
    }
}
