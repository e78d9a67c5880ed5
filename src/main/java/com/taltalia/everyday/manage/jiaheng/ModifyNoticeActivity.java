/*
 * Edits an announcement received as a Serializable extra, showing its title, link (detail), info
 * and image. Tapping a text row opens ModifyNoticeDetailActivity with request code 101, 102 or
 * 103; the notice that comes back replaces the held one and refreshes its row. Tapping the image
 * area checks camera permission, then opens the image chooser and then a crop screen fixed at
 * 16:9. The cropped image is scaled, written back over its file, shown, and uploaded with
 * NoticeManager. The notice field is shared by every step, so each detail edit starts from the
 * latest returned copy.
 */
package com.taltalia.everyday.manage.jiaheng;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.Announcement;
import com.taltalia.everyday.manage.jiaheng.api.NoticeManager;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.StringCallback;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ModifyNoticeActivity extends CommonActionBarActivity {

    /**
     * The LinearLayout rows are the click targets, and the TextViews inside them show the values.
     */
    private LinearLayout titleLayout;
    private TextView titleView;
    private LinearLayout linkLayout;
    private TextView linkView;
    private LinearLayout infoLayout;
    private TextView infoView;
    private RelativeLayout imageArea;
    private ImageView imageView;

    /**
     * The current notice: read from the intent, replaced after each detail edit, and passed on to
     * the next edit.
     */
    private Announcement notice;
    /**
     * Set by saveScaledImage and read by uploadImage, so a crop result must be saved before it is
     * uploaded.
     */
    private Uri imageUri;

    /**
     * Loads the picked bitmap, scales it to 360 by 202 dp, shows it, and rewrites the file at
     * uri.getPath() as JPEG at quality 90. Exceptions are only printed, and the stream is closed
     * in finally either way.
     */
    private void saveScaledImage(Uri uri) {
        // The uri is stored even when imageView is null, so uploadImage still has a path.
        this.imageUri = uri;
        if (imageView != null) {
            Bitmap bitmap;
            FileOutputStream fileOutputStream = null;
            try {
                Context context = getApplicationContext();
                int widthPx = (int) AppUtils.dpToPx(360, context);
                int heightPx = (int) AppUtils.dpToPx(202, context);
                // 宽高比为 16:9
                bitmap = Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), uri), widthPx, heightPx, false);
                imageView.setImageBitmap(bitmap);
                // Writes the scaled JPEG over the cropped file, so the upload sends the scaled
                // image and not the full crop.
                fileOutputStream = new FileOutputStream(uri.getPath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void showTitle(Announcement notice) {
        // The title view is hidden when there is no notice or its title is empty.
        if (notice != null && !notice.getTitle().isEmpty()) {
            titleView.setText(notice.getTitle());
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    private void initData() {
        readNotice();
    }

    private void showLink(Announcement notice) {
        // The link row shows the notice's detail value.
        if (notice != null && !notice.getDetail().isEmpty()) {
            linkView.setText(notice.getDetail());
            linkView.setVisibility(View.VISIBLE);
        } else {
            linkView.setVisibility(View.GONE);
        }
    }

    /**
     * Each find method also renders its part from notice, so readNotice must run first, as
     * onCreate does through initData.
     */
    private void initViews() {
        setupTitle();
        findTitleViews();
        findLinkViews();
        findInfoViews();
        findImageViews();
    }

    private void showInfo(Announcement notice) {
        if (notice != null && !notice.getInfo().isEmpty()) {
            infoView.setText(notice.getInfo());
            infoView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.GONE);
        }
    }

    private void bindListeners() {
        bindTitleClick();
        bindLinkClick();
        bindInfoClick();
        bindImageClick();
    }

    private void readNotice() {
        // Yields null when the extra is missing; every show method and loadImage then hide their
        // views.
        notice = (Announcement) getIntent().getSerializableExtra("send_notice_data");
    }

    private void setupTitle() {
        setTitle(R.string.text_modify_modify);
    }

    private void findTitleViews() {
        titleLayout = (LinearLayout) findViewById(R.id.ll_modify_notice_title);
        titleView = (TextView) findViewById(R.id.tv_modify_notice_title);
        showTitle(notice);
    }

    private void findLinkViews() {
        linkLayout = (LinearLayout) findViewById(R.id.ll_modify_notice_link);
        linkView = (TextView) findViewById(R.id.tv_modify_notice_link);
        showLink(notice);
    }

    private void findInfoViews() {
        infoLayout = (LinearLayout) findViewById(R.id.ll_modify_notice_info);
        infoView = (TextView) findViewById(R.id.tv_modify_notice_info);
        showInfo(notice);
    }

    private void findImageViews() {
        imageArea = (RelativeLayout) findViewById(R.id.rl_modify_notice_image_area);
        imageView = (ImageView) findViewById(R.id.iv_modify_notice_image);
        loadImage();
    }

    private void bindTitleClick() {
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent noticeIntent = new Intent(getBaseContext(), ModifyNoticeDetailActivity.class);
                noticeIntent.putExtra("send_modify_detail_name", R.string.text_notice_title);
                noticeIntent.putExtra("send_modify_detail_content", notice);
                // The whole notice goes to the detail screen, and request code 101 lets
                // onActivityResult refresh only the title.
                startActivityForResult(noticeIntent, 101);
            }
        });
    }

    private void bindLinkClick() {
        linkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent noticeIntent = new Intent(getBaseContext(), ModifyNoticeDetailActivity.class);
                noticeIntent.putExtra("send_modify_detail_name", R.string.text_notice_link);
                noticeIntent.putExtra("send_modify_detail_content", notice);
                startActivityForResult(noticeIntent, 102);
            }
        });
    }

    private void bindInfoClick() {
        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent noticeIntent = new Intent(getBaseContext(), ModifyNoticeDetailActivity.class);
                noticeIntent.putExtra("send_modify_detail_name", R.string.text_notice_info);
                noticeIntent.putExtra("send_modify_detail_content", notice);
                startActivityForResult(noticeIntent, 103);
            }
        });
    }

    private void bindImageClick() {
        imageArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If permission is missing, a request is made with code 1, and
                // onRequestPermissionsResult opens the picker once it is granted. If permission is
                // already held, the picker opens at once.
                if (ActivityCompat.checkSelfPermission((Context) ModifyNoticeActivity.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 申请权限
                    ActivityCompat.requestPermissions(ModifyNoticeActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    CropImage.startPickImageActivity(ModifyNoticeActivity.this);
                }
            }
        });
    }

    private void loadImage() {
        // With no notice or an empty image URL the image view is hidden. Otherwise BitmapLoader is
        // given both the local path and the URL to display.
        if (notice == null || notice.getImageUrl().isEmpty()) {
            imageView.setVisibility(View.GONE);
        } else {
            BitmapLoader.getInstance().displayImage(notice.getLocalImagePath(), notice.getImageUrl(), this, imageView);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows progress, then reports failure right away if the path is empty; otherwise it posts the
     * file under the notice id. Both callbacks hide the progress.
     */
    private void uploadImage() {
        File image = new File(imageUri.getPath());
        setProgressVisible(true);

        if (imageUri == null || imageUri.getPath().isEmpty()) {
            setProgressVisible(false);
            AppUtils.showToast(getBaseContext(), R.string.text_modify_notice_image_fail);
        } else {
            NoticeManager.getInstance().addNoticeImage(notice.getId(), image, this,
                    new StringCallback() {
                        @Override
                        public void onError(ResponseStatus status) {
                            setProgressVisible(false);
                            AppUtils.showToast(getBaseContext(), R.string.text_modify_notice_image_fail);
                            AppUtils.showError(ModifyNoticeActivity.this, status);
                        }

                        @Override
                        public void onSuccess(String response) {
                            setProgressVisible(false);
                            AppUtils.showToast(getBaseContext(), R.string.text_modify_notice_image_success);
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Image flow is pick, then crop, then save and upload; codes 101 to 103 receive edited
        // notices. A result other than RESULT_OK is ignored in every case.
        switch (requestCode) {
            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The crop screen gets the chosen image with a fixed 16:9 ratio, and its
                    // result returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(CropImage.getPickImageResultUri(this, data))
                            .setAspectRatio(16, 9)
                            .setFixAspectRatio(true)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(this);
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Uri uri = CropImage.getActivityResult(data).getUri();
                    // saveScaledImage runs first because it sets imageUri and rewrites the file
                    // that uploadImage then sends.
                    saveScaledImage(uri);
                    uploadImage();
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    // The returned notice is kept, so the next edit sends this field's new value.
                    Announcement modifyNotice = (Announcement) data.getSerializableExtra("result_modify_notice");
                    notice = modifyNotice;
                    showTitle(modifyNotice);
                }
                break;
            case 102:
                if (resultCode == RESULT_OK) {
                    // Same handling as the title case, but for the link row.
                    Announcement modifyNotice = (Announcement) data.getSerializableExtra("result_modify_notice");
                    notice = modifyNotice;
                    showLink(modifyNotice);
                }
                break;
            case 103:
                if (resultCode == RESULT_OK) {
                    // Same handling as the title case, but for the info row.
                    Announcement modifyNotice = (Announcement) data.getSerializableExtra("result_modify_notice");
                    notice = modifyNotice;
                    showInfo(modifyNotice);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_notice);

        // The notice must be read before initViews renders it, and the views must exist before
        // bindListeners attaches click handlers to them.
        initData();
        initViews();
        bindListeners();
    }

    /**
     * 回调函数的参数
     * 如果是多个权限一起申请，那么grantResults[0]就是第一个权限的申请结果，grantResults[1]就是第二个权限的申请结果。
     * 判断grantResults的长度和其每一项的值来决定是否有需要的权限，以及权限的申请结果是用户同意还是拒绝授权。
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the camera request in bindImageClick; a denial or an empty result does
        // nothing, so the picker stays closed.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限申请成功
                    CropImage.startPickImageActivity(this);
                }
                break;
            default:
                break;
        }
    }
}
