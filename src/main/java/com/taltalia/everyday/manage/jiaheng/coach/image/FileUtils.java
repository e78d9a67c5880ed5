/*
 * Maps image keys to files in an "img" folder under the app's internal files directory, and copies
 * files. Keys and URL paths are flattened into a single file name by replacing slashes with
 * underscores.
 */
package com.taltalia.everyday.manage.jiaheng.coach.image;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils
{
  public static String getImageDirectory(Context context) {
    File dir = new File(context.getFilesDir() + File.separator + "img");
    // The directory is created only when missing, and its path is returned even if mkdirs fails.
    if(!dir.isDirectory())
      createImageDirectory(context);
    return dir.getAbsolutePath();
  }

  private static void createImageDirectory(Context context) {
    new File(context.getFilesDir() + File.separator + "img").mkdirs();
  }

  public static String getImagePath(Context context, String key) {
    return getImageDirectory(context)+File.separator+key.replace("/", "_");
  }

  /**
   * An existing file at destFilePath is overwritten.
   */
  public static void copyFile(File srcFile, String destFilePath)
    throws IOException {
    FileInputStream fis = new FileInputStream(srcFile);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(new File(destFilePath));

      byte[] buf = new byte[1024];
      int length=0;
      // read returns -1 at end of stream, which ends the loop.
      while((length=fis.read(buf))>0)
      {
        fos.write(buf, 0, length);
      }
    } finally {
      fis.close();
      if (fos != null)
        fos.close();
    }
  }

  public static String getImagePathFromUri(Context context, String imageUrl) {
    String imagePath = "";
    if(imageUrl != null && !imageUrl.isEmpty()) {
      Log.d("FILE_UTILS", "uri is: " + imageUrl);
      String path = Uri.parse(imageUrl).getPath();
      // Drops the path's leading slash, so a URL whose path is /a/b.png maps to img/a_b.png; a
      // null or empty URL gives "".
      String key = path.substring(1);
      Log.d("FILE_UTILS", "key is: " + key);
      imagePath = getImagePath(context, key);
    }
    return imagePath;
  }
}
