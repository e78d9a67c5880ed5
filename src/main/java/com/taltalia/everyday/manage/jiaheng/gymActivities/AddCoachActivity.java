/*
 * Collects a new coach's name, phone, title, description, a square head photo and a 16:9 picture,
 * then sends them through CoachRepository.addCoach. Tapping a photo area records the target in
 * pickMode, asks for camera permission if needed, and then runs the image chooser. The chosen
 * image goes to the cropper with the target's aspect ratio, and the cropped result is scaled,
 * shown and rewritten as JPEG to its own file. Form text, picked Uris and pickMode survive
 * recreation through the saved-state bundle, and a successful submit finishes with RESULT_OK.
 */
package com.taltalia.everyday.manage.jiaheng.gymActivities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.Coach;
import com.taltalia.everyday.manage.jiaheng.api.CoachRepository;
import com.taltalia.everyday.manage.jiaheng.api.RecordListCallback;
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

public class AddCoachActivity extends CommonActionBarActivity {

    private static final int REQUEST_CAMERA_CODE = 1;
    /**
     * Values of pickMode. The value 0, set in onCreate, selects neither target, and the crop step
     * then treats it like the square head case.
     */
    private static final int TARGET_COACH_HEAD = 1;
    private static final int TARGET_COACH_IMG = 2;

    /**
     * Holds which image the current pick-and-crop run will fill. It must be set before
     * openImagePicker, because onActivityResult reads it both to choose the crop ratio and to
     * apply the result.
     */
    private int pickMode;

    private InputField nameField;
    private InputField titleField;
    private InputField phoneField;
    private InputField descField;

    private ImageView headView;
    private ImageView imgView;

    /**
     * Uris of the cropped files. Their paths are what submit sends, and their strings are kept
     * across recreation.
     */
    private Uri headUri;
    private Uri imgUri;

    /**
     * These are filled by validateInput as it reads each field, so submit depends on validateInput
     * having run first.
     */
    private String coachName;
    private String coachTitle;
    private String coachPhone;
    private String coachDesc;

    /**
     * Stores the cropped Uri for the current target and picks the display size: 480 dp wide at
     * 16:9 for the picture, 360 dp square for the head. If pickMode matches neither target,
     * nothing is stored or scaled.
     */
    private void applyPickedImage(final Uri uri) {
        ImageView view = null;
        int width = 0, height = 0;

        Context context = getApplicationContext();

        if (pickMode == TARGET_COACH_IMG){
            imgUri = uri;
            view = imgView;

            width = (int) AppUtils.dpToPx(480, context);
            // The int cast happens before the multiply, so a pixel width of 960 gives a height of
            // 960 * 9 / 16 = 540.
            height = (int) AppUtils.dpToPx(480, context) * 9 / 16;
        }
        else if (pickMode == TARGET_COACH_HEAD){
            headUri = uri;
            view = headView;

            width = height = (int) AppUtils.dpToPx(360, context); // 1:1
        }

        if (view != null) scaleAndSave(uri, view, width, height);
    }

    /**
     * Decodes the image behind the Uri and stretches it to exactly width by height without
     * filtering, then shows it. It then overwrites the same path with a JPEG at quality 90, so the
     * file that submit later sends holds the scaled version. IO errors are only printed, and the
     * view and file stay as far as the steps got.
     */
    private void scaleAndSave(Uri uri, ImageView view, int width, int height) {
        FileOutputStream fos = null;
        try{

            Context context = getApplicationContext();
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            view.setImageBitmap(bitmap);

            // uri.getPath() is used as a plain file path, so this write only works when the Uri
            // names a local file.
            fos = new FileOutputStream(uri.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (FileNotFoundException e) { e.printStackTrace();
        } catch (IOException e) { e.printStackTrace();
        } finally {

            // Closing happens in finally so the stream is released whether or not compress
            // succeeded.
            if (fos != null) try { fos.close(); } catch (IOException e) {e.printStackTrace();}
        }
    }

    private void bindButtons(){
        Button cancel = (Button) findViewById(R.id.btn_coach_add_cancel);
        if (cancel != null) cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button submit = (Button) findViewById(R.id.btn_coach_add_confirm);
        if (submit != null) submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check valid
                submit();
            }
        });
    }

    /**
     * Stops at the first invalid text field and shows its message. A missing head or picture only
     * shows a notice, and the coach is still sent with an empty path for that image. On success
     * the progress indicator is left on because the activity finishes with RESULT_OK, which the
     * coach list uses to reload.
     */
    private void submit(){
        int errorRes = validateInput();
        if (errorRes != 0) { AppUtils.showToast(this, errorRes); return; }

        String headPath = "";
        if (headUri == null){
            AppUtils.showToast(this, R.string.head_is_empty);
        }
        else{
            headPath = headUri.getPath();
        }

        String imgPath = "";
        if (imgUri == null){
            AppUtils.showToast(this, R.string.img_is_empty);
        }
        else{
            imgPath = imgUri.getPath();
        }

        Coach coach = new Coach(0, coachName, coachPhone,
                coachTitle, coachDesc, null, imgPath, null,
                headPath, false);

        setProgressVisible(true);
        CoachRepository.getInstance().addCoach(coach, this, new RecordListCallback() {
            @Override
            public void onError(ResponseStatus status) {
                setProgressVisible(false);
                AppUtils.showError(AddCoachActivity.this, status);
            }

            @Override
            public void onSuccess(ArrayList<Coach> coaches) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Checks the fields in the order name, phone, title, description and returns the string
     * resource of the first failure, or 0 when all pass. Each value is copied into its coach field
     * before its check, so fields after a failure keep their earlier values. A phone is accepted
     * only with exactly 11 characters, so a 10-character entry is rejected.
     */
    private int validateInput(){
        // name
        coachName = nameField.getText();
        if (nameField.isEmpty()) return R.string.name_should_not_empty;

        // tel
        coachPhone = phoneField.getText();
        if (phoneField.isEmpty() || coachPhone.length() != 11) return R.string.text_please_right_phone_number;

        // title
        coachTitle = titleField.getText();
        if (titleField.isEmpty()) return R.string.title_should_not_empty;

        // desc
        coachDesc = descField.getText();
        if (descField.isEmpty()) return R.string.desc_should_not_empty;

        return 0;
    }

    private void bindViews() {

        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        nameField = new InputField(R.id.coach_add_name_value, R.id.coach_add_name_cancel_area, content);
        phoneField = new InputField(R.id.coach_add_tel_value, R.id.coach_add_tel_cancel_area, content);

        titleField = new InputField(R.id.coach_add_title_value, R.id.coach_add_title_cancel_area, content);
        // The description field gets 0 in place of a clear-area id, unlike the other three fields.
        descField = new InputField(R.id.coach_add_desc_value, 0, content);

        headView = (ImageView) findViewById(R.id.coach_add_head_img);
        RelativeLayout headLayout = (RelativeLayout) findViewById(R.id.coach_add_head_area);
        if (headLayout != null) headLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMode = TARGET_COACH_HEAD;
                openImagePicker();
            }
        });

        imgView = (ImageView)findViewById(R.id.coach_add_img_img);
        RelativeLayout imgLayout = (RelativeLayout) findViewById(R.id.coach_add_img_area);
        if (imgLayout != null) imgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMode = TARGET_COACH_IMG;
                openImagePicker();
            }
        });
    }

    /**
     * Without camera permission, the picker waits for onRequestPermissionsResult. With it, the
     * chooser starts at once and answers in onActivityResult.
     */
    private void openImagePicker(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_CODE);
        else
            CropImage.startPickImageActivity(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {// 点击在非EditText上，收起键盘

                Rect r = new Rect();
                view.getGlobalVisibleRect(r);// 获取EditText的Rect
                if (!r.contains((int) event.getRawX(), (int) event.getRawY())) {
                    view.clearFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode){
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    applyPickedImage(result.getUri());
                break;

            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                Uri imageUri = CropImage.getPickImageResultUri(this, data);
                int width, height;
                if (pickMode == TARGET_COACH_IMG){
                    width = 16;
                    height = 9;
                }
                else{ // head img
                    width = 1;
                    height = 1;
                }
                CropImage.activity(imageUri).setAspectRatio(width, height).setFixAspectRatio(true).setGuidelines(CropImageView.Guidelines.ON).start(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_coach);
        setTitle(R.string.add_coach);
        setBackText(R.string.coach_list_text);

        bindViews();
        bindButtons();

        pickMode = 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_CAMERA_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) CropImage.startPickImageActivity(this);
                break;

            default:
                break;
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d("ADD_COACH", "restore old input");
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            nameField.setText(savedInstanceState.getString("coach_name"));
            titleField.setText(savedInstanceState.getString("coach_title"));
            phoneField.setText(savedInstanceState.getString("coach_phone"));
            descField.setText(savedInstanceState.getString("coach_desc"));
            pickMode = savedInstanceState.getInt("cur_selecting");

            String temp = savedInstanceState.getString("coach_head");
            if (temp != null && !temp.isEmpty()) {
                headUri = Uri.parse(temp);

                int size = (int) AppUtils.dpToPx(360, getBaseContext());
                scaleAndSave(headUri, headView, size, size); // square
            }

            temp = savedInstanceState.getString("coach_img");
            if (temp != null && !temp.isEmpty()) {
                imgUri = Uri.parse(temp);

                int width = (int) AppUtils.dpToPx(480, getBaseContext());
                int height = (int) AppUtils.dpToPx(480, getBaseContext()) * 9 / 16;
                scaleAndSave(imgUri, imgView, width, height);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("ADD_COACH", "save current input");
        super.onSaveInstanceState(outState);

        outState.putString("coach_name", nameField.getText());
        outState.putString("coach_phone", phoneField.getText());
        outState.putString("coach_title", titleField.getText());
        outState.putString("coach_desc", descField.getText());
        if (headUri != null) outState.putString("coach_head", headUri.toString());
        if (imgUri != null) outState.putString("coach_img", imgUri.toString());

        outState.putInt("cur_selecting", pickMode);
    }
}
