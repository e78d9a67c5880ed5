/*
 * Shows a gym's profile and lets the user edit each part of it. Text fields are edited through an
 * EditDialog, opening and closing times through a wheel time picker, and the logo and large image
 * through a flow of pick, crop, rescale and upload. Every change is sent through GymManager. On
 * success the screen either reloads the snapshot returned by loadGymInfo or adopts the GymInfo
 * passed to the callback, then rebinds all views. The field pickTarget carries which image is
 * being chosen across the permission, picker and crop results, so it must be set before
 * openImagePicker runs.
 */
package com.taltalia.everyday.manage.jiaheng.gymActivities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.VideoPlayerActivity;
import com.taltalia.everyday.manage.jiaheng.api.GymInfo;
import com.taltalia.everyday.manage.jiaheng.api.GymManager;
import com.taltalia.everyday.manage.jiaheng.api.ObjectCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.dialog.EditDialog;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class GymDescActivity extends CommonActionBarActivity {
    /**
     * Current gym snapshot, replaced as a whole on every reload; bindGymInfoToViews does nothing
     * while it is null.
     */
    private GymInfo gymInfo;
    // 1: logo, 2: big image
    private int pickTarget;
    /**
     * Uri of the cropped large image; saveScaledImage sets it and uploadPickedImage reads it.
     */
    private Uri bigImageUri;
    /**
     * Uri of the cropped logo, set and read the same way as bigImageUri.
     */
    private Uri logoImageUri;
    /**
     * Cached in bindInfoClickListeners, so bindGymInfoToViews only fills the time rows if that
     * method ran first, as onCreate ensures.
     */
    private TextView openTimeView;
    private TextView closeTimeView;

    /**
     * Plain text entry with the default limits.
     */
    private void showEditDialog(final int titleId, final String currentValue, final String fieldName) {
        showEditDialog(titleId, currentValue, fieldName, false);
    }

    /**
     * Chooses the upper limit before delegating: 20 for phone input, 40 otherwise, with a minimum
     * of 1 in both cases.
     */
    private void showEditDialog(final int titleId, final String currentValue,
                                final String fieldName, final Boolean isPhone) {
        int maxVal = 40;
        if (isPhone) {
            maxVal = 20;
        }
        showEditDialog(titleId, currentValue, fieldName, isPhone, 1, maxVal);
    }

    /**
     * minVal and maxVal are passed to the dialog as its input range; fieldName is the key sent to
     * modifyGymInfo along with the new text.
     */
    private void showEditDialog(final int titleId, final String currentValue, final String fieldName,
                                final Boolean isPhone, int minVal, int maxVal) {
        final EditDialog editDialog = new EditDialog(GymDescActivity.this);
        editDialog.show();
        editDialog.setTitle(titleId);
        if (isPhone) {
            editDialog.setPhoneInput();
        }
        editDialog.setInputRange(minVal, maxVal);
        editDialog.setText(currentValue);
        editDialog.setOnConfirmListener(new EditDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                final String editValue = editDialog.getText();
                // An unchanged value closes the dialog without any request.
                if (editValue.equals(currentValue)) {
                    editDialog.dismiss();
                    return;
                }
                // The dialog stays busy while the request is in flight. On error the busy state is
                // cleared and the dialog stays open with the typed text, so the user can retry.
                editDialog.setBusy(true);
                GymManager.getInstance().modifyGymInfo(fieldName, editValue, GymDescActivity.this, new ObjectCallback() {
                    @Override
                    public void onSuccess(GymInfo object) {
                        // Rebinds from loadGymInfo rather than from the object passed to the
                        // callback, then closes the dialog.
                        fetchGymInfo();
                        editDialog.dismiss();
                    }

                    @Override
                    public void onError(com.taltalia.everyday.manage.jiaheng.api.ResponseStatus responseStatus) {
                        AppUtils.showError(GymDescActivity.this, responseStatus);
                        editDialog.setBusy(false);
                    }
                });
            }
        });
    }

    /**
     * Each row opens the editor with its own server field key and input range. Name and English
     * name use 1–40, telephone 1–20, address 3–200, video link 2–200 and description 4–400. Rows
     * missing from the layout are skipped, except the address row.
     */
    private void bindInfoClickListeners() {
        RelativeLayout nameBlock = (RelativeLayout) findViewById(R.id.gym_chinese_name_area);
        if (nameBlock != null) {
            nameBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(R.string.chinese_gym_name, gymInfo.getName(), "name");
                }
            });
        }

        RelativeLayout englishNameBlock = (RelativeLayout) findViewById(R.id.gym_english_name_area);
        if (englishNameBlock != null) {
            englishNameBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(R.string.english_gym_name, gymInfo.getNameEn(), "name_en");
                }
            });
        }

        RelativeLayout telBlock = (RelativeLayout) findViewById(R.id.gym_telephone_area);
        if (telBlock != null) {
            telBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(R.string.gym_telephone, gymInfo.getTel(), "tel", true);
                }
            });
        }

        RelativeLayout addressBlock = (RelativeLayout) findViewById(R.id.gym_address_area);
        addressBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog(R.string.gym_address, gymInfo.getLocation(),
                        "location", false, 3, 200);
            }
        });

        // This row edits the stored video link text; playback is on a separate button bound in
        // bindImageClickListeners.
        RelativeLayout videoBlock = (RelativeLayout) findViewById(R.id.gym_video_play_area);
        if (videoBlock != null) {
            videoBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditDialog(R.string.gym_video_link, gymInfo.getVideoUri(),
                            "video", false, 2, 200);
                }
            });
        }

        RelativeLayout descriptionBlock = (RelativeLayout) findViewById(R.id.gym_description_area);
        if (descriptionBlock != null) {
            descriptionBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditDialog(R.string.gym_description, gymInfo.getInfo(), "info", false, 4, 400);
                }
            });
        }

        // The time value views are kept in fields because bindGymInfoToViews writes to them on
        // every rebind.
        openTimeView = (TextView) findViewById(R.id.gym_open_time_value);
        RelativeLayout openBlock = (RelativeLayout) findViewById(R.id.gym_open_time_area);
        if (openBlock != null) {
            openBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTimePicker(R.string.text_select_open_time);
                }
            });
        }

        closeTimeView = (TextView) findViewById(R.id.gym_close_time_value);
        RelativeLayout closeBlock = (RelativeLayout) findViewById(R.id.gym_close_time_area);
        if (closeBlock != null) {
            closeBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTimePicker(R.string.text_select_close_time);
                }
            });
        }
    }

    /**
     * VideoPlayerActivity receives the link under the "VideoPath" extra key.
     */
    private void playVideo(String videoUri) {
        Intent intent = new Intent(GymDescActivity.this, VideoPlayerActivity.class);
        intent.putExtra("VideoPath", videoUri);
        startActivity(intent);
    }

    /**
     * The logo and large-image rows record which image is being replaced (1 or 2) before opening
     * the picker. The later activity results read that value to choose the crop ratio, the scale
     * size and the upload call.
     */
    private void bindImageClickListeners() {
        ImageButton videoPlayButton = (ImageButton) findViewById(R.id.gym_video_play);
        if (videoPlayButton != null) {
            videoPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playVideo(gymInfo.getVideoUri());
                }
            });
        }

        RelativeLayout logoBlock = (RelativeLayout) findViewById(R.id.gym_logo_area);
        if (logoBlock != null) {
            logoBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickTarget = 1;
                    openImagePicker();
                }
            });
        }

        RelativeLayout bigImageBlock = (RelativeLayout) findViewById(R.id.gym_big_img_area);
        if (bigImageBlock != null) {
            bigImageBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickTarget = 2;
                    openImagePicker();
                }
            });
        }
    }

    /**
     * Uploads the file left at the cropped image's path by saveScaledImage, using the uri field
     * for the current target. With pickTarget 0 nothing is sent. Either success path rebinds
     * through fetchGymInfo.
     */
    private void uploadPickedImage() {
        if (pickTarget == 2) {
            GymManager.getInstance().uploadPhoto(new File(bigImageUri.getPath()), getBaseContext(), new ObjectCallback() {
                @Override
                public void onSuccess(GymInfo object) {
                    fetchGymInfo();
                }

                @Override
                public void onError(ResponseStatus responseStatus) {
                    AppUtils.showError(GymDescActivity.this, responseStatus);
                }
            });
        } else if (pickTarget == 1) {
            GymManager.getInstance().uploadLogo(new File(logoImageUri.getPath()), getBaseContext(), new ObjectCallback() {
                @Override
                public void onSuccess(GymInfo object) {
                    fetchGymInfo();
                }

                @Override
                public void onError(ResponseStatus responseStatus) {
                    AppUtils.showError(GymDescActivity.this, responseStatus);
                }
            });
        }
    }

    /**
     * Records the uri for the current target, then overwrites the cropped file in place with a
     * rescaled JPEG at quality 90. The large image is 480dp wide and 9/16 of that tall, with
     * integer division applied after the cast. For example, 960 px gives 960*9/16 = 540 px, and
     * 961 px gives 8649/16 = 540 after flooring. The logo is always 500x500 px.
     */
    private void saveScaledImage(Uri sourceUri) {
        int scaledWidth = 0, scaledHeight = 0;
        Context context = getBaseContext();
        if (pickTarget == 2) {
            bigImageUri = sourceUri;
            scaledWidth = (int)AppUtils.dpToPx(480, context);
            scaledHeight = (int)AppUtils.dpToPx(480, context) * 9 / 16;
        } else if (pickTarget == 1) {
            logoImageUri = sourceUri;
            scaledWidth = 500;
            scaledHeight = 500;
        }

        // Kept null until opened, so the finally block only closes a stream that exists.
        FileOutputStream out = null;
        try {
            // A read or write failure is only printed. The upload that follows in onActivityResult
            // still runs on whatever file is at that path.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), sourceUri);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

            out = new FileOutputStream(sourceUri.getPath());
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }  finally {
            try {
                if (out != null){
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code 1 ties this to onRequestPermissionsResult, which opens the chooser once the
     * permission is granted. Without the permission, the first tap only asks for it.
     */
    private void openImagePicker() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,}, 1);
            return;
        }
        CropImage.startPickImageActivity(GymDescActivity.this);
    }

    /**
     * titleId serves both as the picker title and as the switch that chooses between the open and
     * close fields.
     */
    private void showTimePicker(final int titleId) {
        TimePickerView pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v){
                // Formatting the picked Date to time text and parsing it back reduces it to
                // whatever parseTime yields for that hour and minute. Dividing by 1000 turns
                // milliseconds into seconds before the value is sent as a string.
                String timeText = AppUtils.formatTime(date.getTime());
                Long selectTime = AppUtils.parseTime(timeText);
                switch (titleId) {
                    case R.string.text_select_open_time:
                        GymManager.getInstance().modifyGymInfo("open_time",
                                Long.toString(selectTime / 1000), getBaseContext(), new ObjectCallback() {
                                    @Override
                                    public void onSuccess(GymInfo object) {
                                        // Unlike the text edits, a time change adopts the object
                                        // returned by the server directly instead of reloading.
                                        gymInfo = object;
                                        bindGymInfoToViews();
                                    }

                                    @Override
                                    public void onError(ResponseStatus responseStatus) {
                                        AppUtils.showError(GymDescActivity.this, responseStatus);
                                    }
                                });
                        break;
                    case R.string.text_select_close_time:
                        GymManager.getInstance().modifyGymInfo("close_time",
                                Long.toString(selectTime / 1000), getBaseContext(), new ObjectCallback() {
                                    @Override
                                    public void onSuccess(GymInfo object) {
                                        gymInfo = object;
                                        bindGymInfoToViews();
                                    }

                                    @Override
                                    public void onError(ResponseStatus responseStatus) {
                                        AppUtils.showError(GymDescActivity.this, responseStatus);
                                    }
                                });
                        break;
                }
            }

        })
                .setType(TimePickerView.Type.HOURS_MINS)
                .setTitleText(getString(titleId))
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTitleColor(R.color.black)
                .setCancelColor(R.color.main_color)
                .setSubmitColor(R.color.main_color)
                .setTitleSize(18)
                .setContentSize(18)
                .build();
        // The wheels always start at 9:00 for opening and 22:00 for closing, not at the stored
        // times.
        Calendar defaultCal = Calendar.getInstance();
        if (titleId == R.string.text_select_open_time) {
            defaultCal.setTime(new Date(AppUtils.parseTime("9:00")));
        } else {
            defaultCal.setTime(new Date(AppUtils.parseTime("22:00")));
        }
        pvTime.setDate(defaultCal);
        pvTime.show();
    }

    /**
     * First binds whatever loadGymInfo returns right away, then asks the server through
     * GymManager.fetchGymInfo and rebinds with its result, so the screen shows data before the
     * request finishes.
     */
    private void loadGymData() {
        fetchGymInfo();
        GymManager.getInstance().fetchGymInfo(GymDescActivity.this, new ObjectCallback() {
            @Override
            public void onSuccess(GymInfo object) {
                gymInfo = object;
                bindGymInfoToViews();
            }

            @Override
            public void onError(ResponseStatus responseStatus) {
                AppUtils.showError(GymDescActivity.this, responseStatus);
            }
        });
    }

    /**
     * Named like the GymManager call, but it reads through loadGymInfo, which returns at once, and
     * rebinds without waiting on a callback.
     */
    private void fetchGymInfo() {
        gymInfo = GymManager.getInstance().loadGymInfo(GymDescActivity.this);
        bindGymInfoToViews();
    }

    /**
     * With a null snapshot every view keeps its previous content. Each view is null-checked, so a
     * layout without a given row is tolerated.
     */
    private void bindGymInfoToViews() {
        if (gymInfo != null) {
            TextView nameView = (TextView) findViewById(R.id.gym_chinese_name_value);
            if (nameView != null) {
                nameView.setText(gymInfo.getName());
            }

            TextView nameEnView = (TextView) findViewById(R.id.gym_english_name_value);
            if (nameEnView != null) {
                nameEnView.setText(gymInfo.getNameEn());
            }

            TextView phoneView = (TextView) findViewById(R.id.gym_telephone_value);
            if (phoneView != null) {
                phoneView.setText(gymInfo.getTel());
            }

            final TextView addressView = (TextView) findViewById(R.id.gym_address_value);
            if (addressView != null) {
                addressView.setText(gymInfo.getLocation());
                // Posting defers the check until after layout, when getLineCount reflects the
                // wrapped text. A single line stays end-aligned, while a wrapped address switches
                // to start alignment.
                addressView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (addressView.getLineCount() > 1) {
                            addressView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        } else {
                            addressView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        }
                    }
                });
            }

            ImageView logoView = (ImageView) findViewById(R.id.gym_logo_img);
            if (logoView != null) {
                // BitmapLoader receives both the path and the uri for each image.
                BitmapLoader.getInstance().displayImage(
                        gymInfo.getLogoPath(), gymInfo.getLogoUri(), GymDescActivity.this, logoView);
            }

            ImageView gymImageView = (ImageView) findViewById(R.id.gym_big_img);
            if (gymImageView != null) {
                BitmapLoader.getInstance().displayImage(
                        gymInfo.getImagePath(), gymInfo.getImageUri(), GymDescActivity.this, gymImageView);
            }

            if (openTimeView != null) {
                openTimeView.setText(AppUtils.formatTime(gymInfo.getOpenTime()));
            }

            if (closeTimeView != null) {
                closeTimeView.setText(AppUtils.formatTime(gymInfo.getCloseTime()));
            }

            TextView descriptionView = (TextView) findViewById(R.id.gym_description_value);
            if (descriptionView != null) {
                descriptionView.setText(gymInfo.getInfo());
            }
        }
    }

    /**
     * Handles both stages of image replacement. The chooser result starts a cropper with a fixed
     * ratio of 1:1 for the logo or 16:9 for the large image. The crop result is rescaled and then
     * uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:     // pick image complete
                if (resultCode == RESULT_OK) {
                    Uri imageUri = CropImage.getPickImageResultUri(GymDescActivity.this, data);
                    int x = 1, y = 1;
                    if (pickTarget == 2) {
                        x = 16;
                        y = 9;
                    }
                    CropImage.activity(imageUri).setAspectRatio(x, y).setFixAspectRatio(true)
                            .setGuidelines(CropImageView.Guidelines.ON).start(this);
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:     // crop image complete
                if (resultCode == RESULT_OK) {
                    Uri resultUri = CropImage.getActivityResult(data).getUri();
                    // Must come before the upload, because it sets the uri field that
                    // uploadPickedImage reads and rewrites the file it sends.
                    saveScaledImage(resultUri);
                    uploadPickedImage();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_desc);
        setTitle(R.string.gym);
        setBackText(R.string.main_gym_text);
        bindInfoClickListeners();
        bindImageClickListeners();
        // No image is pending when the screen starts.
        pickTarget = 0;
        // onResume follows right after onCreate, so on first start the loadGymInfo snapshot is
        // bound twice before the server result arrives.
        loadGymData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in openImagePicker. If the permission is denied or the
            // result is empty, nothing happens and the user must tap again.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CropImage.startPickImageActivity(GymDescActivity.this);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds from loadGymInfo on every return to the screen, without a server request.
        fetchGymInfo();
    }
}
