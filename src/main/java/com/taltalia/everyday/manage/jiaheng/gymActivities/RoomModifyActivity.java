/*
 * Edits an existing room, identified by the "gym_room_id" extra, one property at a time. Tapping
 * the name opens an EditDialog: unchanged text just closes it, and changed text is sent through
 * modifyRoom under the field "name". Tapping the picture runs the same flow as adding a room: a
 * permission check, then the chooser, then a 4:3 crop. saveScaledImage then rewrites the cropped
 * file and uploadImage sends it. The room field is loaded in onCreate and reloaded on each
 * onResume and after each successful change, so the name dialog always starts from the most recent
 * load.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.GymManager;
import com.taltalia.everyday.manage.jiaheng.api.GymRoom;
import com.taltalia.everyday.manage.jiaheng.api.ItemListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.dialog.EditDialog;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RoomModifyActivity extends CommonActionBarActivity {

    private int roomId;
    /**
     * Read when the name area is clicked, to prefill the dialog with the current name.
     */
    private GymRoom room;

    /**
     * Set by saveScaledImage and read right after by uploadImage.
     */
    private Uri imageUri;

    /**
     * field names the room property modifyRoom changes, and comparing with defaultText skips the
     * request when nothing changed. While the request runs the dialog is busy; success reloads the
     * screen and dismisses it, and an error clears the busy state so the user can edit again or
     * cancel.
     */
    private void showEditDialog(int titleResId, final String defaultText, final String field) {
        final EditDialog dialog = new EditDialog(this);
        dialog.show();
        dialog.setTitle(titleResId);
        dialog.setText(defaultText);
        dialog.setOnConfirmListener(new EditDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                String newName = dialog.getText();
                if (newName.equals(defaultText)) {
                    dialog.dismiss();
                } else {
                    dialog.setBusy(true);
                    GymManager.getInstance().modifyRoom(roomId, field,
                            newName, getBaseContext(), new ItemListCallback() {
                        @Override
                        public void onSuccess(ArrayList<GymRoom> responseData) {
                            loadRoomData();
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(ResponseStatus responseStatus) {
                            AppUtils.showError(RoomModifyActivity.this, responseStatus);
                            dialog.setBusy(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Width is 360 dp in pixels and height is 3/4 of that after the int cast; for example, a width
     * of 1080 px gives a height of 810 px, keeping the 4:3 crop ratio. The scaled JPEG replaces
     * the cropped file at the same path. No preview is set here; the picture refreshes through
     * loadRoomData after the upload.
     */
    private void saveScaledImage(Uri uri) {
        Context context = getBaseContext();
        imageUri = uri;

        int width = (int) AppUtils.dpToPx(360f, context);
        int height = (int) AppUtils.dpToPx(360f, context) * 3 / 4;

        FileOutputStream fOut = null;
        try {
            Bitmap inputBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(inputBitmap, width, height, false);
            fOut = new FileOutputStream(uri.getPath());
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The name click reads room when tapped, not when bound, so it picks up later reloads.
     */
    private void bindClickListeners() {
        RelativeLayout nameArea = (RelativeLayout) findViewById(R.id.gym_room_modify_name_area);
        if (nameArea != null) {
            nameArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(R.string.gym_room_name_title, room.getName(), "name");
                }
            });
        }

        RelativeLayout imgArea = (RelativeLayout) findViewById(R.id.gym_room_modify_img_area);
        if (imgArea != null) {
            imgArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImagePicker();
                }
            });
        }
    }

    /**
     * Replaces room with a fresh load, then refreshes the name text and the picture.
     */
    private void loadRoomData() {
        room = GymManager.getInstance().loadRoom(roomId, this);
        TextView nameText = (TextView) findViewById(R.id.gym_room_modify_name_value);
        if (nameText != null) {
            nameText.setText(room.getName());
        }

        ImageView imageView = (ImageView) findViewById(R.id.gym_room_modify_img_img);
        if (imageView != null) {
            BitmapLoader.getInstance().displayImage(room.getImagePath(), room.getImg(), this, imageView);
        }
    }

    private void openImagePicker() {
        if (ActivityCompat.checkSelfPermission((Context) this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            CropImage.startPickImageActivity(this);
        }
    }

    /**
     * Sends the file at imageUri's path, which saveScaledImage has just rewritten. Success reloads
     * the screen; an error only shows the message, as no progress indicator is used here.
     */
    private void uploadImage() {
        GymManager.getInstance().uploadRoomPicture(roomId, new File(imageUri.getPath()),
                getBaseContext(), new ItemListCallback() {
            @Override
            public void onSuccess(ArrayList<GymRoom> responseData) {
                loadRoomData();
            }

            @Override
            public void onError(ResponseStatus responseStatus) {
                AppUtils.showError(RoomModifyActivity.this, responseStatus);
            }
        });
    }

    /**
     * Same two-pass flow as adding a room, except that the crop result is first rewritten to the
     * scaled size and then uploaded, in that order.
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
                    uploadImage();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_modify);
        setTitle(R.string.gym_room_modify_text);

        roomId = getIntent().getIntExtra("gym_room_id", 0);
        // Loading here means room is non-null before any click can reach showEditDialog; onResume
        // loads it again.
        room = GymManager.getInstance().loadRoom(roomId, this);

        bindClickListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 1 matches the request in openImagePicker; only a granted first result opens the
        // chooser.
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

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the screen, including after the chooser and crop screens
        // close.
        loadRoomData();
    }
}
