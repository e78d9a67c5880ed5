/*
 * Collects a room name and a picture, then creates a new room through GymManager. Tapping the
 * image area checks the CAMERA permission, opens the pick chooser, crops the picked image to 4:3
 * and passes the crop result to saveScaledImage, which shows a preview and sets imageUri.
 * Confirming runs submitRoom, which calls validateInput first; that call also fills roomName, so
 * the new GymRoom is built from fields set by validation and by the crop result. The screen closes
 * only after a successful add, so on an error the user can retry.
 */
package com.taltalia.everyday.manage.jiaheng.gymActivities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.GymManager;
import com.taltalia.everyday.manage.jiaheng.api.GymRoom;
import com.taltalia.everyday.manage.jiaheng.api.ItemListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.dialog.InputField;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RoomAddActivity extends CommonActionBarActivity {

    private InputField nameInput;
    private ImageView previewImage;
    /**
     * Set only when a crop finishes and null until then; validateInput rejects a null value.
     */
    private Uri imageUri;
    /**
     * Written by validateInput just before submitRoom reads it.
     */
    private String roomName;

    /**
     * imageUri is set before any decoding, so it stays set even if reading or writing the bitmap
     * fails below; with no preview view, nothing else happens.
     */
    private void saveScaledImage(Uri uri) {
        imageUri = uri;
        if (previewImage != null) {
            FileOutputStream fOut = null;
            try {
                Context context = getApplicationContext();
                Bitmap inputBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                // 360 by 270 dp is the same 4:3 ratio the crop step enforces, so the image is
                // resized without distortion; false turns off filtering while scaling.
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(inputBitmap,
                        (int) AppUtils.dpToPx(360f, context),
                        (int) AppUtils.dpToPx(270f, context), false);
                previewImage.setImageBitmap(resizedBitmap);
                // Overwrites the cropped file at quality 90, so the path later put into the
                // GymRoom points at the scaled copy.
                fOut = new FileOutputStream(uri.getPath());
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the stream even when compress fails; fOut stays null
                // if the file could not be opened.
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * InputField pairs the name entry with its cancel area inside the content root. A tap on the
     * image area asks for CAMERA with request code 1, which onRequestPermissionsResult matches, or
     * opens the chooser at once if the permission is already held.
     */
    private void initViews() {
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        nameInput = new InputField(R.id.gym_room_add_name_value, R.id.gym_room_add_name_cancel_area, rootView);
        previewImage = (ImageView) findViewById(R.id.gym_room_add_img_img);
        RelativeLayout btnImg = (RelativeLayout) findViewById(R.id.gym_room_add_img_area);
        if (btnImg != null) {
            btnImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ActivityCompat.checkSelfPermission((Context) RoomAddActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(RoomAddActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        CropImage.startPickImageActivity(RoomAddActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Cancel closes the screen without saving; confirm hands off to submitRoom.
     */
    private void bindButtons() {
        Button cancelBtn = (Button) findViewById(R.id.btn_gym_room_add_cancel);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        Button confirmBtn = (Button) findViewById(R.id.btn_gym_room_add_confirm);
        if (confirmBtn != null) {
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitRoom();
                }
            });
        }
    }

    /**
     * A non-zero code from validateInput is a string resource shown as a toast. Otherwise imageUri
     * is non-null here, since validation returns 0 only when it is set. Progress stays up while
     * the add runs; success hides it and closes the screen, and an error hides it and shows the
     * message so the user can try again.
     */
    private void submitRoom() {
        int errorCode = validateInput();
        if (errorCode != 0) {
            AppUtils.showToast(this, errorCode);
        } else {
            setProgressVisible(true);
            GymRoom room = new GymRoom(0, roomName, null, null, imageUri.getPath());
            GymManager.getInstance().addRoom(room, getBaseContext(), new ItemListCallback() {
                @Override
                public void onSuccess(ArrayList<GymRoom> responseData) {
                    setProgressVisible(false);
                    finish();
                }

                @Override
                public void onError(ResponseStatus responseStatus) {
                    setProgressVisible(false);
                    AppUtils.showError(RoomAddActivity.this, responseStatus);
                }
            });
        }
    }

    /**
     * Returns 0 when valid, or the string resource of the first failed check, name before image;
     * for example, an empty name gives name_should_not_empty even when no image is chosen.
     * roomName is only updated when the name is not empty.
     */
    private int validateInput() {
        int errorCode = 0;
        if (nameInput.isEmpty()) {
            errorCode = R.string.name_should_not_empty;
        } else {
            roomName = nameInput.getText();
            if (imageUri == null) {
                errorCode = R.string.image_should_not_empty;
            }
        }
        return errorCode;
    }

    /**
     * On each ACTION_DOWN whose raw screen point lies outside the focused EditText's visible
     * rectangle, the field loses focus and the soft keyboard is hidden; the event is still passed
     * on, so the tap reaches its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Image selection takes two passes: a chooser result starts the crop screen with a fixed 4:3
     * ratio, and the crop result comes back here under its own request code and goes to
     * saveScaledImage; cancelled results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE: // image picked, start cropping
                    CropImage.activity(CropImage.getPickImageResultUri(this, data)).setAspectRatio(4, 3).setFixAspectRatio(true)
                            .setGuidelines(CropImageView.Guidelines.ON).start(this);
                    break;
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: // cropping finished
                    saveScaledImage(CropImage.getActivityResult(data).getUri());
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_add);
        setTitle(R.string.text_add_gym_room);
        setBackText(R.string.gym_room);

        // Starts with no image, so every new room needs a fresh crop before it can be submitted.
        imageUri = null;
        initViews();
        bindButtons();
    }

    /**
     * Code 1 matches the request in initViews; the chooser opens only when the first result is a
     * grant, and a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CropImage.startPickImageActivity(this);
                }
                break;
            }
        }
    }


}
