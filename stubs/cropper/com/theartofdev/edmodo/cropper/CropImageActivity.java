// Stand-in for the Android Image Cropper library's CropImageActivity (2.x), which the registry does not
// serve: it crops without asking the user, to the centre of the image at the ratio asked for.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the image of CROP_IMAGE_EXTRA_SOURCE, cuts the largest centred part of the asked aspect
 * ratio (the whole image when no ratio is fixed), writes it as a JPEG file in the cache dir and
 * returns that file's Uri as the result's data with RESULT_OK.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        int aspectRatioX = intent.getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_X, 0);
        int aspectRatioY = intent.getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_Y, 0);
        try {
            InputStream in = getContentResolver().openInputStream(source);
            Bitmap image = BitmapFactory.decodeStream(in);
            in.close();
            int width = image.getWidth();
            int height = image.getHeight();
            if (aspectRatioX > 0 && aspectRatioY > 0) {
                if (width * aspectRatioY > height * aspectRatioX) {
                    width = height * aspectRatioX / aspectRatioY;
                } else {
                    height = width * aspectRatioY / aspectRatioX;
                }
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2,
                    (image.getHeight() - height) / 2, width, height);
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // The library's activity returns a parcelable result in an extra and reports a failure
            // with its own error result code. This stub sets only the data Uri, and a failure
            // leaves the result cancelled.
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            // The result stays RESULT_CANCELED.
            e.printStackTrace();
        }
        finish();
    }
}
