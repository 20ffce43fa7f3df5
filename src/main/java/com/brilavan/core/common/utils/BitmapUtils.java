/*
 * Turns bitmaps into thumbnails within WeChat's size limits: one method shrinks the pixel
 * dimensions, the other shrinks the JPEG encoding.
 */
package com.brilavan.core.common.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    /**
     * 微信缩略图边长上限（像素）
     */
    public static final int THUMB_SIZE = 150;
    /**
     * 微信缩略图数据上限（32K）
     */
    public static final int THUMB_MAX_BYTES = 32 * 1024;

    /**
     * 等比缩放为长边不超过THUMB_SIZE的缩略图
     */
    public static Bitmap bmpCompress(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Never enlarges: 300x200 gives scale 0.5 and a 150x100 result, while 100x80 keeps scale
        // 1. Each side is clamped to at least 1 pixel, so very thin images still yield a valid
        // bitmap.
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(width, height));
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * 压缩为JPEG数据，逐步降低质量直到不超过THUMB_MAX_BYTES
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        // Steps quality down by 10 and stops at 10, so the result can still exceed THUMB_MAX_BYTES
        // when even quality 10 is too large.
        while (output.size() > THUMB_MAX_BYTES && quality > 10) {
            quality -= 10;
            output.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        if (needRecycle) {
            // Recycled only after encoding; with needRecycle true the caller must not touch the
            // bitmap again.
            bitmap.recycle();
        }
        return output.toByteArray();
    }
}
