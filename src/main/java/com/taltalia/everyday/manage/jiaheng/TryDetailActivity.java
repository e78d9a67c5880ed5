/*
 * Shows one trial booking handed in through the intent and lets the user record the gym visit, set
 * a confirmed time, edit the remark or cancel the booking. onCreate reads the booking into
 * tryData, binds every view, paints it with refreshView, and only then attaches listeners, because
 * the listeners are set on the bound view fields. Each server action goes through TryRepository
 * and, on success, replaces tryData with the first booking in the returned list and repaints.
 * Remark edits come back through onActivityResult. The cancel and close timestamps, where zero
 * means not set, decide the colours and which controls stay usable.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.taltalia.everyday.manage.jiaheng.api.ClassListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.TryBooking;
import com.taltalia.everyday.manage.jiaheng.api.TryRepository;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TryDetailActivity extends CommonActionBarActivity {
    private ImageView headImage;
    private TextView nameText;
    private TextView phoneText;

    private TextView tryCoachText;
    private TextView coachNameText;

    private TextView tryTimeText;
    private TextView tryTimestampText;

    private TextView gymTimeText;
    private TextView gymTimestampText;
    private Button toGymButton;

    private RelativeLayout confirmTimeArea;
    private TextView confirmTimeText;
    private TextView confirmTimestampText;

    private LinearLayout remarkArea;
    private TextView remarkText;
    private TextView remarkContentText;

    private Button cancelButton;
    /**
     * The booking being shown. Every render and request reads it directly, and it is replaced as a
     * whole after each successful server call or remark edit, never patched field by field.
     */
    private TryBooking tryData;

    /**
     * Two-tone scheme for an active booking: labels get the left colour and values get the right
     * colour. The remark content text takes the left colour, unlike the other values. The to-gym
     * button is not restyled here.
     */
    private void applyTextColors(int leftTextColorResId, int rightTextColorResId) {
        int leftTextColor =
                AppUtils.getColor(leftTextColorResId, getBaseContext());
        int rightTextColor =
                AppUtils.getColor(rightTextColorResId, getBaseContext());
        nameText.setTextColor(leftTextColor);
        phoneText.setTextColor(rightTextColor);
        tryCoachText.setTextColor(leftTextColor);
        coachNameText.setTextColor(rightTextColor);
        tryTimeText.setTextColor(leftTextColor);
        tryTimestampText.setTextColor(rightTextColor);
        gymTimeText.setTextColor(leftTextColor);
        gymTimestampText.setTextColor(rightTextColor);
        confirmTimeText.setTextColor(leftTextColor);
        confirmTimestampText.setTextColor(rightTextColor);
        remarkText.setTextColor(leftTextColor);
        remarkContentText.setTextColor(leftTextColor);
    }

    /**
     * The header is filled inside bindHeaderViews and only here, so refreshView later updates
     * details, colours and buttons but never the name, phone or photo.
     */
    private void bindViews() {
        setupTitle();
        bindHeaderViews();
        bindDetailViews();
        bindCancelButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_try_detail);
        // The booking must be loaded before bindViews, because bindHeaderViews immediately fills
        // the header from tryData.
        loadIntentData();
        bindViews();
        // refreshView needs every view field from bindViews, since it touches detail texts, both
        // buttons and both clickable areas.
        refreshView();
        bindListeners();
    }

    private void loadIntentData() {
        // The same extra key is used to pass the booking on to InputRemarkActivity in
        // setRemarkClick.
        tryData = (TryBooking) getIntent().getSerializableExtra("send_try_data");
    }

    private void bindListeners() {
        setToGymClick();
        setConfirmTimeClick();
        setRemarkClick();
        setCancelClick();
    }

    private void setupTitle() {
        setTitle(R.string.text_try_detail);
    }

    // 1: active booking, 2: cancelled booking
    private void applyStatus(int status) {
        // Any value other than 1 or 2 leaves the current colours unchanged.
        switch (status) {
            case 1:
                applyTextColors(R.color.try_detail_left_text_color, R.color.try_detail_right_text_color);
                break;
            case 2:
                // A cancelled booking is drawn in one flat colour, which also greys out the to-gym
                // button.
                applyTextColor(R.color.try_detail_cancel_text_color);
                break;
            default:
                break;
        }
    }

    private void bindHeaderViews() {
        headImage = (ImageView) findViewById(R.id.iv_try_detail_head);
        nameText = (TextView) findViewById(R.id.tv_try_detail_name);
        phoneText = (TextView) findViewById(R.id.tv_try_detail_phone);
        fillHeader();
    }

    /**
     * Single-colour scheme for a cancelled booking. Besides the texts, it gives toGymButton the
     * gray rounded background, and applyTextColors does not undo that styling.
     */
    private void applyTextColor(int id) {
        int color =
                AppUtils.getColor(id, getBaseContext());
        nameText.setTextColor(color);
        phoneText.setTextColor(color);
        tryCoachText.setTextColor(color);
        coachNameText.setTextColor(color);
        tryTimeText.setTextColor(color);
        tryTimestampText.setTextColor(color);
        gymTimeText.setTextColor(color);
        gymTimestampText.setTextColor(color);
        toGymButton.setBackgroundResource(R.drawable.radius_5dp_gray_text_box);
        toGymButton.setTextColor(color);
        confirmTimeText.setTextColor(color);
        confirmTimestampText.setTextColor(color);
        remarkText.setTextColor(color);
        remarkContentText.setTextColor(color);
    }

    /**
     * These fields are used by applyTextColor(s), fillDetails, updateButtons and the click setup,
     * so this must run before any of them.
     */
    private void bindDetailViews() {
        tryCoachText = (TextView) findViewById(R.id.tv_try_detail_try_coach);
        coachNameText = (TextView) findViewById(R.id.tv_try_detail_coach_name);
        tryTimeText = (TextView) findViewById(R.id.tv_try_detail_try_time);
        tryTimestampText = (TextView) findViewById(R.id.tv_try_detail_try_timestamp);
        gymTimeText = (TextView) findViewById(R.id.tv_try_detail_to_the_gym_time);
        gymTimestampText = (TextView) findViewById(R.id.tv_try_detail_to_the_gym_timestamp);
        toGymButton = (Button) findViewById(R.id.btn_to_the_gym);
        confirmTimeArea = (RelativeLayout) findViewById(R.id.rl_try_detail_confirm_time_area);
        confirmTimeText = (TextView) findViewById(R.id.tv_try_detail_confirm_time);
        confirmTimestampText = (TextView) findViewById(R.id.tv_try_detail_confirm_timestamp);
        remarkArea = (LinearLayout) findViewById(R.id.ll_try_detail_remark_area);
        remarkText = (TextView) findViewById(R.id.tv_try_detail_remark);
        remarkContentText = (TextView) findViewById(R.id.tv_try_detail_remark_content);
    }

    private void bindCancelButton() {
        cancelButton = (Button) findViewById(R.id.btn_cancel_try);
    }

    private void setToGymClick() {
        toGymButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ConfirmDialog dialog =
                        new ConfirmDialog(TryDetailActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                // Dialog.create() only exists from API 21. On those versions it builds the dialog
                // content before show(); older versions rely on show() alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.create();
                }
                dialog.show();
                // The message and the two button listeners are set after show(), once the dialog
                // has been built.
                dialog.setMessage(getString(R.string.text_dialog_close_try));
                dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        setProgressVisible(true);
                        // Closing records the gym visit. The callback's list holds the updated
                        // booking at index 0, and refreshView then swaps the button for the close
                        // date, hides the cancel button and disables the time and remark areas.
                        TryRepository.getInstance().closeTry(tryData.getId(), getBaseContext(), new ClassListCallback() {
                            @Override
                            public void onError(ResponseStatus status) {
                                setProgressVisible(false);
                                AppUtils.showToast(getBaseContext(),R.string.text_close_try_fail);
                                // Failure gives both a short toast and the fuller error handling
                                // for the returned status, and it leaves tryData as it was.
                                AppUtils.showError(TryDetailActivity.this, status);
                            }

                            @Override
                            public void onSuccess(ArrayList<TryBooking> list) {
                                setProgressVisible(false);
                                AppUtils.showToast(getBaseContext(),R.string.text_close_try_success);
                                tryData = list.get(0);
                                refreshView();
                            }
                        });
                    }
                });
                dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void setConfirmTimeClick() {
        confirmTimeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker offers year, month, day, hour and minute on wrapping wheels. Choosing
                // a value sends a modify request that keeps the booking's coach id and remark and
                // changes only the confirm timestamp, taken as epoch milliseconds from the chosen
                // Date.
                TimePickerView timePickerView =
                        new TimePickerView.Builder(TryDetailActivity.this, new TimePickerView.OnTimeSelectListener() {
                            @Override
                            public void onTimeSelect(Date date, View v) {
                                long timestamp = date.getTime();
                                setProgressVisible(true);
                                TryRepository.getInstance().modifyTry(tryData.getId(),
                                        tryData.getCoachId(), timestamp, tryData.getRemark(), getBaseContext(), new ClassListCallback() {
                                            @Override
                                            public void onError(ResponseStatus status) {
                                                setProgressVisible(false);
                                                AppUtils.showToast(getBaseContext(),R.string.text_modify_try_confirm_time_fail);
                                            }

                                            @Override
                                            public void onSuccess(ArrayList<TryBooking> list) {
                                                // The returned booking replaces the local copy
                                                // before the repaint, so the confirm-time row shows
                                                // the server's stored value.
                                                tryData = list.get(0);
                                                refreshView();
                                                setProgressVisible(false);
                                                AppUtils.showToast(getBaseContext(),R.string.text_modify_try_confirm_time_success);
                                            }
                                        });
                            }
                        }).setType(TimePickerView.Type.YEAR_MONTH_DAY_HOUR_MIN)
                                .setTitleText(getString(R.string.text_select_confirm_time))
                                .setOutSideCancelable(true)
                                .isCyclic(true)
                                .setTitleColor(R.color.black)
                                .setCancelColor(R.color.main_color)
                                .setSubmitColor(R.color.main_color)
                                .setTitleSize(18)
                                .setContentSize(18)
                                .build();
                // The wheels are preset to the saved confirm time only when one exists (greater
                // than zero). Otherwise the picker opens at its own default.
                if (tryData.getConfirmTimestamp() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(tryData.getConfirmTimestamp()));
                    timePickerView.setDate(calendar);
                }
                timePickerView.show();
            }
        });
    }

    private void setRemarkClick() {
        remarkArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), InputRemarkActivity.class);
                intent.putExtra("send_try_data", tryData);
                // Request code 101 is the one onActivityResult checks for the edited booking.
                startActivityForResult(intent, 101);
            }
        });
    }

    private void setCancelClick() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog flow as the to-gym button, but confirming calls cancelTry instead of
                // closeTry.
                final ConfirmDialog dialog =
                        new ConfirmDialog(TryDetailActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.create();
                }
                dialog.show();
                dialog.setMessage(getString(R.string.text_dialog_cancel_try));
                dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        setProgressVisible(true);
                        TryRepository.getInstance().cancelTry(tryData.getId(), getBaseContext(), new ClassListCallback() {
                            @Override
                            public void onError(ResponseStatus status) {
                                setProgressVisible(false);
                                AppUtils.showToast(getBaseContext(),R.string.text_cancel_try_fail);
                                AppUtils.showError(TryDetailActivity.this, status);
                            }

                            @Override
                            public void onSuccess(ArrayList<TryBooking> list) {
                                setProgressVisible(false);
                                AppUtils.showToast(getBaseContext(),R.string.text_cancel_try_success);
                                // After a cancel, refreshView sees a nonzero cancel timestamp, so
                                // it switches to the flat colour and locks every control.
                                tryData = list.get(0);
                                refreshView();
                            }
                        });
                    }
                });
                dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void fillHeader() {
        // The placeholder is set first, so it stays when the booking has no image URI and shows
        // while a remote image loads.
        headImage.setImageResource(R.mipmap.try_head);
        if (!tryData.getImageUri().isEmpty()) {
            BitmapLoader bitmapLoader = BitmapLoader.getInstance();
            bitmapLoader.displayImage(tryData.getImagePath(), tryData.getImageUri(),
                    getBaseContext(), headImage);
        }
        nameText.setText(tryData.getNickname());
        phoneText.setText(tryData.getPhone());
    }

    private void refreshView() {
        fillDetails();
        // For example, a cancelTimestamp of 0 gives status 1 and two-tone colours, and any
        // positive value gives status 2. updateButtons tests the same field against zero, so the
        // two agree for positive timestamps.
        if (tryData.getCancelTimestamp() > 0) {
            applyStatus(2);
        } else {
            applyStatus(1);
        }
        updateButtons();
    }

    /**
     * The cancel state is checked before the close state, so a booking with both timestamps set
     * shows as cancelled. The last branch only restores the cancel button's visibility and text;
     * it does not re-enable views that the other branches disabled.
     */
    private void updateButtons() {
        if (tryData.getCancelTimestamp() != 0L) {
            // The cancel button stays visible with an already-cancelled label and a gray
            // background, and it is disabled along with the other controls.
            cancelButton.setText(R.string.text_already_cancel);
            cancelButton.setBackgroundColor(AppUtils.getColor(R.color.gradient_half_gray, getBaseContext()));
            cancelButton.setTextColor(AppUtils.getColor(R.color.white, getBaseContext()));
            toGymButton.setEnabled(false);
            cancelButton.setEnabled(false);
            confirmTimeArea.setEnabled(false);
            remarkArea.setEnabled(false);
        } else if (tryData.getCloseTimestamp() != 0L) {
            toGymButton.setEnabled(false);
            // After a gym visit the cancel button is removed entirely instead of being shown
            // disabled.
            cancelButton.setVisibility(View.GONE);
            confirmTimeArea.setEnabled(false);
            remarkArea.setEnabled(false);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(R.string.text_cancel_try);
        }
    }

    private void fillDetails() {
        // An empty coach name leaves whatever text the view already holds.
        if (!tryData.getCoachName().isEmpty()) {
            coachNameText.setText(tryData.getCoachName());
        }
        // The trial time shows only the formatted date, while the confirm time below combines a
        // date and a time.
        tryTimestampText.setText(
                AppUtils.formatDate(tryData.getTimestamp())
        );
        // A nonzero close timestamp means the visit is recorded: the button is swapped for the
        // visit date. Otherwise the button comes back and the date text is hidden.
        if (tryData.getCloseTimestamp() != 0L) {
            toGymButton.setVisibility(View.GONE);
            gymTimestampText.setVisibility(View.VISIBLE);
            gymTimestampText.setText(
                    AppUtils.formatDate(tryData.getCloseTimestamp())
            );
        } else {
            gymTimestampText.setVisibility(View.GONE);
            toGymButton.setVisibility(View.VISIBLE);
        }
        if (tryData.getConfirmTimestamp() != 0L) {
            // The confirm time is built by inserting the formatDate and formatTime results into
            // the string resource's format.
            confirmTimestampText.setText(String.format(getString(R.string.text_year_month_day_hour_second),
                    AppUtils.formatDate(tryData.getConfirmTimestamp()),
                    AppUtils.formatTime(tryData.getConfirmTimestamp())));
        } else {
            // Zero means no confirm time has been set, so a placeholder string is shown instead of
            // a date.
            confirmTimestampText.setText(R.string.text_not_write);
        }
        // The remark is written every time, even when empty, so a cleared remark also clears the
        // view.
        remarkContentText.setText(tryData.getRemark());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 101 is handled. Any result other than RESULT_OK, such as backing out of the
        // remark screen, leaves tryData unchanged.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    // The edited booking comes back under a different key from the one used to
                    // send it.
                    tryData = (TryBooking) data.getSerializableExtra("result_try_data");
                    refreshView();
                }
                break;
        }
    }
}
