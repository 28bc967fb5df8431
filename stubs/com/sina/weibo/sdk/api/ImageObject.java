package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the Weibo SDK's image object, which is not served: it keeps the JPEG bytes of the
 * image and the thumbnail at once, as the caller recycles each bitmap right after.
 */
public class ImageObject {
    public byte[] imageData;
    public byte[] thumbData;

    public void setImageObject(Bitmap bitmap) {
        imageData = toBytes(bitmap);
    }

    public void setThumbImage(Bitmap bitmap) {
        thumbData = toBytes(bitmap);
    }

    private static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}
