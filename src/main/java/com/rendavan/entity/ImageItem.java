/*
 * Gallery image whose thumbnail is decoded lazily from imagePath and cached on the first getBitmap
 * call.
 */
package com.rendavan.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 相册中的一张图片：imagePath 为文件路径，getBitmap 按需解码一张缩略图
 */
public class ImageItem {

    private static final int THUMB_SIZE = 256;

    public String imagePath;
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        // A failed decode leaves bitmap null, so each later call tries again.
        if (bitmap == null && imagePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            int sample = 1;
            // Doubles the sample while both sides stay at least THUMB_SIZE. For 2000x1500:
            // 1000x750 passes, 500x375 passes, and 250 fails, so the sample is 4 and the result is
            // 500x375.
            while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
        }
        return bitmap;
    }
}
