/*
 * A form for creating a notice with a title, link, text and an optional 16:9 image. Tapping the
 * image asks for camera permission when needed, then starts the cropper's picker. The cropped file
 * is scaled, shown, and overwritten as a JPEG, and its Uri is kept in imageUri. Confirm requires a
 * title, creates the notice, and only then uploads the image against the new notice's id. The
 * screen closes with RESULT_OK once the notice exists, whether or not the image upload succeeds.
 */
package com.taltalia.everyday.manage.jiaheng;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.taltalia.everyday.manage.jiaheng.api.Announcement;
import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.NoticeManager;
import com.taltalia.everyday.manage.jiaheng.api.ReportListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.StringCallback;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AddNoticeActivity extends CommonActionBarActivity {
	
	private EditText titleInput;
	private EditText linkInput;
	private EditText infoInput;
	private ImageView imageView;
	private Button cancelButton;
	private Button confirmButton;
	
	/**
	 * Null until a crop finishes. It is assigned before scaling, so it is set even if scaling or
	 * saving throws.
	 */
	private Uri imageUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_notice);
		initUi();
		initListeners();
	}
	
	private void initUi() {
		setTitleBar();
		findInputViews();
		findImageView();
		findButtons();
	}
	
	private void initListeners() {
		setImageClickListener();
		setCancelListener();
		setConfirmListener();
	}
	
	private void setTitleBar() {
		setTitle(R.string.text_add_notice);
	}
	
	private void findInputViews() {
		titleInput = (EditText)findViewById(R.id.et_add_notice_title);
		linkInput = (EditText)findViewById(R.id.et_add_notice_link);
		infoInput = (EditText)findViewById(R.id.et_add_notice_info);
	}
	
	private void findImageView() {
		imageView = (ImageView)findViewById(R.id.iv_add_notice_image);
	}
	
	private void findButtons() {
		cancelButton = (Button)findViewById(R.id.btn_add_notice_cancel);
		confirmButton = (Button)findViewById(R.id.btn_add_notice_confirm);
	}
	
	private void setImageClickListener() {
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 is matched in onRequestPermissionsResult, which starts the picker
				// only when the permission is granted. A denial does nothing.
				if (ActivityCompat.checkSelfPermission(AddNoticeActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(AddNoticeActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
				} else {
					CropImage.startPickImageActivity(AddNoticeActivity.this);
				}
			}
		});
	}
	
	private void setCancelListener() {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void setConfirmListener() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = getTitleText();
				final String link = getLinkText();
				String info = getInfoText();
				AdminManager adminManager = AdminManager.getInstance();
				int gid = adminManager.getGid(getBaseContext());
				// Only the title is required; the link and the text may be empty strings.
				if (title.isEmpty()) {
					AppUtils.showToast(getBaseContext(), R.string.text_please_input_notice_title);
					return;
				}
				setProgressVisible(true);
				NoticeManager.getInstance().addNotice(title, info, link, gid, getBaseContext(), new ReportListCallback() {
					@Override
					public void onSuccess(ArrayList<Announcement> result) {
						// No image was chosen, so the screen can close as soon as the notice
						// exists.
						if (AddNoticeActivity.this.imageUri == null || AddNoticeActivity.this.imageUri.getPath().isEmpty()) {
							setProgressVisible(false);
							AppUtils.showToast(getBaseContext(), R.string.text_add_notice_success);
							setResult(RESULT_OK);
							finish();
							return;
						}
						File imageFile = new File(AddNoticeActivity.this.imageUri.getPath());
						// The image upload needs the server id, so it waits until the notice is
						// created and takes the id from the first announcement returned.
						NoticeManager.getInstance().addNoticeImage(result.get(0).getId(),
								imageFile,
								getBaseContext(),
								new StringCallback() {
							@Override
							public void onSuccess(String result) {
								setProgressVisible(false);
								AppUtils.showToast(getBaseContext(), R.string.text_add_notice_success);
								setResult(RESULT_OK);
								finish();
							}
							
							@Override
							public void onError(ResponseStatus status) {
								setProgressVisible(false);
								AppUtils.showToast(getBaseContext(), R.string.text_notice_image_uploading_fail);
								AppUtils.showError(AddNoticeActivity.this, status);
								// The notice itself was added, so the list is still refreshed.
								setResult(RESULT_OK);
								finish();
							}
						});
					}
					
					@Override
					public void onError(ResponseStatus status) {
						setProgressVisible(false);
						// On failure the screen stays open, so the typed input is kept for another
						// try.
						AppUtils.showToast(getBaseContext(), R.string.text_add_notice_fail);
						AppUtils.showError(AddNoticeActivity.this, status);
					}
				});
				
			}
		});
	}
	
	/**
	 * Returns an empty string when the view was not found, which the title check then treats as
	 * missing.
	 */
	private String getTitleText() {
		return titleInput != null ? titleInput.getText().toString() : "";
	}
	
	private String getLinkText() {
		return linkInput != null ? linkInput.getText().toString() : "";
	}
	
	private String getInfoText() {
		return infoInput != null ? infoInput.getText().toString() : "";
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press outside the focused EditText's on-screen bounds, drops focus and hides the
		// keyboard. The event is still passed on, so the tap reaches its target.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			if (view instanceof EditText) {
				Rect rect = new Rect();
				view.getGlobalVisibleRect(rect);
				if (!rect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
					view.clearFocus();
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// The picked image is sent to the cropper with a fixed 16:9 ratio, and the crop
				// comes back as its own request.
				case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE: {
					Uri imageUri = CropImage.getPickImageResultUri(this, data);
					CropImage.activity(imageUri)
							.setAspectRatio(16, 9)
							.setFixAspectRatio(true)
							.setGuidelines(CropImageView.Guidelines.ON)
							.start(this);
				} break;
				case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
					saveScaledImage(CropImage.getActivityResult(data).getUri());
				} break;
			}
		}
	}
	
	/**
	 * Receives the cropper's output Uri and rewrites that same file, so the later upload sends the
	 * scaled JPEG.
	 */
	private void saveScaledImage(Uri imageUri) {
		this.imageUri = imageUri;
		if (imageView == null) return;
		FileOutputStream fileOutputStream = null;
		try {
			Context appContext = getApplicationContext();
			// 图片宽 360dp, 高 202dp
			float imageWidth = 360;
			float imageHeight = 202;
			// Converts the fixed dp size to pixels for this screen's density. 360 by 202 is close
			// to the 16:9 crop ratio (about 1.78), so scaling barely distorts the image.
			int imageWidthPx = (int)AppUtils.dpToPx(imageWidth, appContext);
			int imageHeightPx = (int)AppUtils.dpToPx(imageHeight, appContext);
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
			// 按照设置好的大小缩放图片
			Bitmap scaledImage = Bitmap.createScaledBitmap(bitmap, imageWidthPx, imageHeightPx, false);
			imageView.setImageBitmap(scaledImage);
			// Overwrites the crop file in place at JPEG quality 90. If any step above throws, the
			// file at imageUri stays as the cropper left it.
			fileOutputStream = new FileOutputStream(imageUri.getPath());
			// 压缩并存入本地, jpg 格式, 压缩百分比, file stream
			scaledImage.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
		} catch (FileNotFoundException exception) {
			exception.printStackTrace();
		} catch (IOException exception) {
			exception.printStackTrace();
		} finally {
			// Closed in finally so the stream is released whether compress succeeded or an
			// exception was caught.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					CropImage.startPickImageActivity(this);
				}
			} break;
		}
	}
}
