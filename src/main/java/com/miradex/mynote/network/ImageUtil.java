/*
 * Turns bitmaps into JPEG bytes under a limit. bmpToByteArrayInSize lowers quality and then
 * dimensions to fit a byte cap. getLocalBitmap reads a local image in two decode passes,
 * subsampling by powers of two and then scaling exactly to the bounds. Both recycle the
 * intermediate bitmaps they create.
 */
package com.miradex.mynote.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    /**
     * JPEG bytes of the bitmap, no more than maxBytes: the quality is lowered first, then the
     * bitmap is scaled down until the bytes fit.
     */
    public static byte[] bmpToByteArrayInSize(Bitmap bmp, int maxBytes, boolean recycle) {
        // current is the bitmap being tried. It is the caller's bmp only in the first round, which
        // is why the loop never recycles bmp.
        Bitmap current = bmp;
        byte[] result;
        while (true) {
            result = compress(current, maxBytes);
            // The loop stops once the bytes fit, or when a side reaches 1 pixel. In that case the
            // last result is returned even though it is still too large.
            if (result.length <= maxBytes || current.getWidth() <= 1 || current.getHeight() <= 1) {
                break;
            }
            // Each round shrinks both sides to three quarters using integer division. Example:
            // 1000 x 800 becomes 750 x 600, then 562 x 450.
            Bitmap smaller = Bitmap.createScaledBitmap(current, current.getWidth() * 3 / 4,
                    current.getHeight() * 3 / 4, true);
            // The previous scaled copy is freed only after the next one exists.
            if (current != bmp) {
                current.recycle();
            }
            current = smaller;
        }
        if (current != bmp) {
            current.recycle();
        }
        // The caller's bitmap is freed only when asked.
        if (recycle) {
            bmp.recycle();
        }
        return result;
    }

    private static byte[] compress(Bitmap bmp, int maxBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Tries quality 90, 70, 50, 30 and 10 and stops at the first that fits. If none fits, the
        // quality-10 bytes are returned.
        for (int quality = 90; quality >= 10; quality -= 20) {
            // reset drops the previous attempt so the size counts only this one.
            out.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            if (out.size() <= maxBytes) {
                break;
            }
        }
        return out.toByteArray();
    }

    /**
     * JPEG bytes of a local image (file:// or content://) scaled to fit maxWidth x maxHeight, or null
     * when it cannot be read.
     */
    public static byte[] getLocalBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without loading pixels.
            options.inJustDecodeBounds = true;
            decode(context, uri, options);
            // An image that cannot be opened or decoded leaves the dimensions unset, so null is
            // returned.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while the halved image still covers both bounds, so the
            // decoded image is never smaller than the target. Example: 4000 x 3000 with bounds
            // 1000 x 1000 stops at 2, because halving again would give 1000 x 750, which falls
            // short in height.
            while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                    && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
            // The second pass opens a new stream, because decode closed the first one.
            Bitmap bitmap = decode(context, uri, options);
            if (bitmap == null) {
                return null;
            }
            // The scale never exceeds 1, so small images are not enlarged. Continuing the example,
            // 2000 x 1500 scales by 0.5 to 1000 x 750.
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(),
                    (float) maxHeight / bitmap.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // createScaledBitmap can return the same bitmap when the size is unchanged, so the
            // scaled bitmap is recycled only when it is a separate copy.
            if (scaled != bitmap) {
                scaled.recycle();
            }
            bitmap.recycle();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
