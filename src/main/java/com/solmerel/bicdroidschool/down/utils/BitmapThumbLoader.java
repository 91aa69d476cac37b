package com.solmerel.bicdroidschool.down.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Shows video thumbnails in list rows. Thumbnails are made off the main thread and kept in a small
 * memory cache; a result is set only if the view's tag still holds the path, so a recycled row
 * never shows another row's picture.
 */
public class BitmapThumbLoader {
    private static LruCache<String, Bitmap> sCache;

    public BitmapThumbLoader(Context context) {
        if (sCache == null) {
            // An eighth of the heap at most, counted in KB.
            int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            sCache = new LruCache<String, Bitmap>(maxKb) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * The caller sets imageView's tag to path first; a view whose tag differs is left alone.
     */
    public void showThumbByAsyncTack(String path, ImageView imageView) {
        Bitmap cached = sCache.get(path);
        if (cached != null) {
            if (path.equals(imageView.getTag())) imageView.setImageBitmap(cached);
            return;
        }
        new ThumbTask(path, imageView).execute();
    }

    private static class ThumbTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mPath;
        private final ImageView mImageView;

        ThumbTask(String path, ImageView imageView) {
            mPath = path;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                bitmap = ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (bitmap != null) sCache.put(mPath, bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && mPath.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
