/*
 * Shows bitmaps in ImageViews from three tiers: an in-memory LRU cache, a file whose path is the
 * given key, and a download of the URL that is then saved to that file. Paths map to integer ids
 * in keyIndex, and the LRU cache is keyed by the id's decimal string, both guarded by lock.
 * AsyncTasks decode and cache off the UI thread, then set the view on it.
 */
package com.taltalia.everyday.manage.jiaheng.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.taltalia.everyday.manage.jiaheng.api.BytesCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.UploadManager;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BitmapLoader {
  /**
   * Maps each image path to a unique id of at least 1; ids are never removed, even when the LRU
   * cache evicts the bitmap.
   */
  private HashMap<String, Integer> keyIndex;
  private static final Integer defaultKey = 0;
  private LruCache<String, Bitmap> memoryCache;

  private static BitmapLoader instance;

  private BitmapLoader() { }

  /**
   * Decodes in two passes: the first reads only the image bounds, which calculateInSampleSize uses
   * to pick a down-sampling factor for the second, full decode.
   */
  private Bitmap decodeFileSampled(String path, int width, int height) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);

    options.inSampleSize = AppUtils.calculateInSampleSize(options, width, height);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(path, options);
  }

  private Bitmap decodeBytesSampled(byte[] imageBytes, int width, int height){
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

    options.inSampleSize = AppUtils.calculateInSampleSize(options, width, height);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
  }

  public static BitmapLoader getInstance() {
    if (instance == null) {
      instance = new BitmapLoader();
    }

    if(instance.memoryCache == null) {
      instance.initMemoryCache();
      instance.keyIndex = new HashMap<>();
    }

    return instance;
  }

  private void saveToFile(final String key, final byte[] imageBytes) {
    // The key is used directly as the output file path; write errors are only logged, and callers
    // go on decoding the bytes anyway.
    File file = new File(key);
    FileOutputStream os = null;
    try {
      os = new FileOutputStream(file);
      os.write(imageBytes);
    } catch (FileNotFoundException e) {
      Log.d("RUNNING_BM", "file path： " + key);
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (os != null)
        try {
          os.close();
        } catch (IOException e) {
          Log.d("RUNNING_BM", "save downloaded image failed");
        }
    }
  }

  private final int compressQuality = 90;
  private final Object lock = new Object();

  private Integer getKeyFor(final String imagePath) {
    Integer key = defaultKey;
    synchronized (lock) {
      if (keyIndex.containsKey(imagePath))
        key = keyIndex.get(imagePath);
      else {
        // Starting from defaultKey 0, the loop picks the first unused id above it, so with 1 and 2
        // taken a new path gets 3; key++ rebinds only the local Integer, leaving defaultKey at 0.
        key++;
        while (keyIndex.containsValue(key)) {
          key++;
        }
        keyIndex.put(imagePath, key);
      }
    }
    return key;
  }

  private void initMemoryCache() {
    final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);

    // Capacity is in kilobytes, an eighth of the maximum heap: with a 64 MB heap, 65536 KB / 8
    // gives 8192 KB, and sizeOf weighs entries in KB to match.
    final int cacheSize = maxMemory / 8;

    Log.d("RUNNING_BM", String.format("cache size is: %d", cacheSize));

    memoryCache = new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        return sizeOfBitmap(key, bitmap);
      }

      protected int sizeOfBitmap(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
      }
    };
  }

  public Bitmap getBitmap(final String path) {
    if (path == null || path.isEmpty())
      return null;
    // An unknown path falls back to id 0, which getKeyFor never hands out, so the lookup misses
    // and returns null.
    Integer key = defaultKey;
    synchronized (lock) {
      if (keyIndex.containsKey(path))
        key = keyIndex.get(path);
    }
    return memoryCache.get(Integer.toString(key));
  }

  /**
   * A null bitmap (bytes or a file that do not decode) is not cached.
   */
  public void putBitmap(final String path, Bitmap newValue) {
    if (newValue == null)
      return;
    // getKeyFor returns the path's existing key, or gives it a new one, under the lock.
    final Integer key = getKeyFor(path);
    memoryCache.put(Integer.toString(key), newValue);
  }

  class FileBitmapTask extends AsyncTask<String, Void, Bitmap> {
    protected String key = null;
    /**
     * A weak reference, so a pending task does not keep the view alive; if the view is gone when
     * decoding ends, the bitmap is only cached.
     */
    protected final WeakReference<ImageView> imageRef;
    protected int reqWidth;
    protected int reqHeight;
    public FileBitmapTask(final ImageView imageView, int width, int height)
    {
      this.imageRef = new WeakReference<>(imageView);
      reqWidth = width;
      reqHeight = height;
    }

    protected Bitmap decodeInBackground(String... params) {
      this.key = params[0];
      Bitmap result = null;
      result = decodeFileSampled(key, reqWidth, reqHeight);
      putBitmap(key, result);
      return result;
    }

    protected void onBitmapLoaded(Bitmap result) {
      if(result != null) {
        final ImageView imageView = this.imageRef.get();
        if (imageView != null) {
          // Only the task paths make the view visible; a memory-cache hit in displayImage sets the
          // bitmap without changing visibility.
          imageView.setVisibility(View.VISIBLE);
          imageView.setImageBitmap(result);
        }
      }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
      return decodeInBackground(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      onBitmapLoaded(result);
    }
  }

  private class BytesBitmapTask extends FileBitmapTask {
    protected byte[] bytes;
    public BytesBitmapTask(final ImageView imageView, byte[] imageBytes, int width, int height) {
      super(imageView, width, height);
      bytes = imageBytes;
    }

    @Override
    protected Bitmap decodeInBackground(String... params) {
      this.key = params[0];
      Bitmap result = null;
      // Writing the bytes to the key's file first lets the next displayImage for that key take the
      // file branch instead of downloading.
      saveToFile(key, bytes);
      result = decodeBytesSampled(bytes, reqWidth, reqHeight);
      putBitmap(key, result);
      return result;
    }
  }

  public void displayImage(String key, final String url, Context context, final ImageView imageView) {
    displayImage(key, url, context, imageView, 0, 0);
  }

  public void displayImage(final String key, final String url, final Context context, final ImageView imageView, final int width, final int height) {
    Bitmap cachedBitmap = getBitmap(key);
    /* if exist in memory cache */
    if(cachedBitmap != null) {
      imageView.setImageBitmap(cachedBitmap);
    }/* if exist in file cache */
    else if(key != null && url != null && !url.isEmpty()) {
      File cacheFile = new File(key);
      boolean fileExist = cacheFile.exists();
      if (fileExist) {
        new FileBitmapTask(imageView, width, height).execute(key);
      }/* download file */
      else {
        UploadManager.getInstance().downloadImage(url, key, context, new BytesCallback() {
          @Override
          public void onError(ResponseStatus status) {

          }

          @Override
          public void onSuccess(byte[] bytes) {
            new BytesBitmapTask(imageView, bytes, width, height).execute(key);
          }
        });
      }
    }
  }

}
