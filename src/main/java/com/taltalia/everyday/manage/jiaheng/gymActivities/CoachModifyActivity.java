/*
 * Lets a gym manager edit one coach, picked by the "cid" intent extra, by changing the name,
 * phone, title and description through edit dialogs, and by replacing the head photo or the coach
 * image. Each text edit goes to CoachRepository.modifyCoach under a field key such as "name" or
 * "info". Photos go through the permission check, the image picker, the crop screen, in-place
 * compression and then an upload. The pickSource field marks which photo is being replaced from
 * the first click to the upload, and it survives recreation through the saved state. After any
 * successful change, refreshView reloads the coach and DataManager reloads its coach list.
 */
package com.taltalia.everyday.manage.jiaheng.gymActivities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.Coach;
import com.taltalia.everyday.manage.jiaheng.api.CoachRepository;
import com.taltalia.everyday.manage.jiaheng.api.RecordListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.dialog.EditDialog;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.storage.DataManager;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CoachModifyActivity extends CommonActionBarActivity {
    private Coach coach;
    private int coachId;
    /**
     * Path of the cropped and compressed coach image, set by compressImage and read by
     * uploadImage.
     */
    private Uri imageUri;
    /**
     * Path of the cropped and compressed head photo, set by compressImage and read by uploadImage.
     */
    private Uri headUri;
    /**
     * Which photo is being replaced: 1 for the head, 2 for the coach image, 0 before any photo
     * click. It sets the crop ratio, the target size and the upload call.
     */
    private int pickSource;

    /**
     * Each row opens a dialog filled with the coach's current value, together with the key that
     * names the field to modify on the server.
     */
    private void bindInfoClicks() {
        RelativeLayout nameArea = (RelativeLayout) findViewById(R.id.coach_modify_name_area);
        if (nameArea != null) {
            nameArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditDialog(R.string.text_name, coach.getName(), "name");
                }
            });
        }

        RelativeLayout phoneArea = (RelativeLayout) findViewById(R.id.coach_modify_phone_area);
        if (phoneArea != null) {
            phoneArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing true turns on phone input and caps the length at 20 instead of 40.
                    showEditDialogWithMode(R.string.text_phone, coach.getPhone(), "phone", true);
                }
            });
        }

        RelativeLayout titleArea = (RelativeLayout) findViewById(R.id.coach_modify_title_area);
        if (titleArea != null) {
            titleArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditDialog(R.string.coach_title_title, coach.getTitle(), "title");
                }
            });
        }

        RelativeLayout descArea = (RelativeLayout) findViewById(R.id.coach_modify_description_area);
        if (descArea != null) {
            descArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Here the description gets its own range of 4 to 200 characters rather than
                    // the default range of 1 to 40.
                    showEditDialogWithLimits(R.string.coach_desc_title, coach.getInfo(), "info", false, 4, 200);
                }
            });
        }
    }

    private void bindPhotoClicks() {
        RelativeLayout headArea = (RelativeLayout) findViewById(R.id.coach_modify_head_area);
        if (headArea != null) {
            headArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This is set before the picker opens, because the head-or-image choice is
                    // only read again when the activity results arrive.
                    pickSource = 1;
                    openCamera();
                }
            });
        }

        RelativeLayout imgArea = (RelativeLayout) findViewById(R.id.coach_modify_img_area);
        if (imgArea != null) {
            imgArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickSource = 2;
                    openCamera();
                }
            });
        }
    }

    /**
     * Reloads the coach from the repository instead of trusting the cached field, so edits saved
     * by a callback are shown. It closes the screen if the coach can no longer be found.
     */
    private void refreshView() {
        coach = CoachRepository.getInstance().getCoach(coachId, this);
        if (coach == null) {
            finish();
            return;
        }

        BitmapLoader loader = BitmapLoader.getInstance();

        ImageView img = (ImageView) findViewById(R.id.coach_modify_img_img);
        loader.displayImage(coach.getImagePath(), coach.getImageUri(), this, img);

        ImageView head = (ImageView) findViewById(R.id.coach_modify_head_img);
        loader.displayImage(coach.getHeadPath(), coach.getHeadUri(), this, head);

        TextView title = (TextView) findViewById(R.id.coach_modify_title_value);
        title.setText(coach.getTitle());

        TextView name = (TextView) findViewById(R.id.coach_modify_name_value);
        name.setText(coach.getName());

        TextView desc = (TextView) findViewById(R.id.coach_modify_description_value);
        desc.setText(coach.getInfo());

        TextView phone = (TextView) findViewById(R.id.coach_modify_phone_value);
        phone.setText(coach.getPhone());
    }

    /**
     * Default text edit: multi-line and limited to 1 to 40 characters.
     */
    private void showEditDialog(int dialogTitle, String value, String key) {
        showEditDialogWithMode(dialogTitle, value, key, false);
    }

    private void showEditDialogWithMode(int dialogTitle, String value, String key, Boolean singleLine) {
        // For example, the phone row passes true and gets 1 to 20 characters, while the name and
        // title rows pass false and get 1 to 40.
        int limit = singleLine ? 20 : 40;
        showEditDialogWithLimits(dialogTitle, value, key, singleLine, 1, limit);
    }

    /**
     * Shows the dialog, then sets it up. On confirm it sends only a changed value, using key as
     * the field name, and keeps the dialog open until the server answers.
     */
    private void showEditDialogWithLimits(int dialogTitle, final String value, final String key, Boolean singleLine, int minLength, int maxLength) {
        final EditDialog dialog = new EditDialog(this);
        dialog.show();
        dialog.setTitle(dialogTitle);
        if (singleLine) {
            dialog.setPhoneInput();
        }
        dialog.setInputRange(minLength, maxLength);
        dialog.setText(value);
        dialog.setOnConfirmListener(new EditDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                String newValue = dialog.getText();
                // Nothing changed, so there is nothing to send
                if (newValue.equals(value)) {
                    dialog.dismiss();
                } else {
                    // Stays busy while the request runs, so the edit cannot be confirmed twice.
                    dialog.setBusy(true);
                    CoachRepository.getInstance().modifyCoach(coachId, key, newValue, getBaseContext(), new RecordListCallback() {
                        @Override
                        public void onError(ResponseStatus status) {
                            AppUtils.showError(CoachModifyActivity.this, status);
                            // Clears the busy state so the user can correct the value and try
                            // again while the dialog is still open.
                            dialog.setBusy(false);
                        }

                        @Override
                        public void onSuccess(ArrayList<Coach> data) {
                            refreshView();
                            // Also refreshes the coach list that DataManager holds, so other
                            // screens pick up the new value.
                            DataManager.getInstance(getBaseContext()).reloadCoaches(getBaseContext());
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_modify);
        setTitle(R.string.coach_modify_text);
        // The coach id comes from the caller under "cid" and falls back to 0 when the extra is
        // missing.
        coachId = getIntent().getIntExtra("cid", 0);
        coach = CoachRepository.getInstance().getCoach(coachId, this);
        if (coach == null) {
            finish();
        }
        bindInfoClicks();
        bindPhotoClicks();
        // A recreation while the picker or camera is open keeps the photo being picked.
        pickSource = savedInstanceState != null ? savedInstanceState.getInt("cur_selecting") : 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps pickSource across recreation while the picker or crop screen is in front.
        outState.putInt("cur_selecting", pickSource);
    }

    private void openCamera() {
        if (ActivityCompat.checkSelfPermission((Context) this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request code 1 must match the case in onRequestPermissionsResult, which starts
            // the picker once permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            CropImage.startPickImageActivity(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If the user refuses, nothing is opened and pickSource keeps its value until the
                // next photo click.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CropImage.startPickImageActivity(this);
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and crops are ignored, so the current photos stay as they are.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // image picked: crop it, 16:9 for the coach image, square for the head image
                case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                    Uri source = CropImage.getPickImageResultUri(this, data);
                    // The crop ratio defaults to square for the head photo and becomes 16:9 only
                    // when the coach image is being replaced.
                    int width = 1;
                    int height = 1;
                    if (pickSource == 2) {
                        width = 16;
                        height = 9;
                    }
                    // The ratio is fixed, so the crop box cannot be resized away from the shape
                    // chosen above.
                    CropImage.activity(source).setAspectRatio(width, height).setFixAspectRatio(true).setGuidelines(CropImageView.Guidelines.ON).start(this);
                    return;

                // cropping finished
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImage.ActivityResult image = CropImage.getActivityResult(data);
                    Uri imageUri = image.getUri();
                    // Compression has to run first: it rewrites the cropped file and stores its
                    // URI in imageUri or headUri, which uploadImage then reads.
                    compressImage(imageUri);
                    uploadImage();
                    return;
            }
        }
    }

    // Scales the cropped image down and writes it back to the same file as JPEG
    private void compressImage(Uri uri) {
        // The size stays at 0 unless pickSource is 1 or 2.
        int imageWidth = 0;
        int imageHeight = 0;
        Context context = getBaseContext();
        if (pickSource == 2) {
            imageUri = uri;
            imageWidth = (int) AppUtils.dpToPx(480.0F, context);
            // The cast applies before the arithmetic, so the height is the integer pixel width
            // times 9 divided by 16. For example, 960 px gives 960 * 9 / 16 = 540.
            imageHeight = (int) AppUtils.dpToPx(480.0F, context) * 9 / 16;
        } else if (pickSource == 1) {
            headUri = uri;
            imageHeight = (int) AppUtils.dpToPx(360.0F, context);
            // The head photo is square: 360dp on each side, converted to pixels.
            imageWidth = imageHeight;
        }

        FileOutputStream out = null;
        try {
            ContentResolver cr = getContentResolver();
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
            Bitmap small = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false);
            // Writes over the crop output at the same path, so the uploaded file is the scaled
            // JPEG at quality 90.
            out = new FileOutputStream(uri.getPath());
            small.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads the file that compressImage prepared, choosing the coach-image or head upload by
     * pickSource. On success it reloads the view and the shared coach list. On error it only shows
     * the error.
     */
    private void uploadImage() {
        if (pickSource == 2) {
            CoachRepository.getInstance().uploadCoachImage(coachId, new File(imageUri.getPath()), getBaseContext(), new RecordListCallback() {
                @Override
                public void onError(ResponseStatus status) {
                    AppUtils.showError(CoachModifyActivity.this, status);
                }

                @Override
                public void onSuccess(ArrayList<Coach> data) {
                    refreshView();
                    DataManager.getInstance(getBaseContext()).reloadCoaches(getBaseContext());
                }
            });
        } else if (pickSource == 1) {
            CoachRepository.getInstance().uploadCoachHead(coachId, new File(headUri.getPath()), getBaseContext(), new RecordListCallback() {
                @Override
                public void onError(ResponseStatus status) {
                    AppUtils.showError(CoachModifyActivity.this, status);
                }

                @Override
                public void onSuccess(ArrayList<Coach> data) {
                    refreshView();
                    DataManager.getInstance(getBaseContext()).reloadCoaches(getBaseContext());
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume also shows changes made while another screen was in front.
        refreshView();
    }
}
