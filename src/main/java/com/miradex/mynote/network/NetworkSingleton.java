/*
 * Holds one process-wide Volley RequestQueue and ImageLoader, created lazily by getInstance. Every
 * request passes through LocalUriStack. file: and content: URLs are read through the
 * ContentResolver and answered as a headerless 200 response. Every other URL goes to the normal
 * HTTP stack. As a result, one queue and one bitmap cache serve both local pictures and web
 * pictures. Raw responses are cached on disk in the "volley" folder under the app's cache dir.
 * Decoded bitmaps stay in an in-memory LRU cache keyed by URL.
 */
package com.miradex.mynote.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * One request queue and image loader per process. file:// and content:// URLs are read through the
 * ContentResolver, every other URL goes to Volley's HTTP stack.
 */
public class NetworkSingleton {
    private static NetworkSingleton mInstance;
    private final Context context;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private NetworkSingleton(Context context) {
        // Keeping the application context means the process-wide instance does not hold a caller's
        // activity.
        this.context = context.getApplicationContext();
        requestQueue = new RequestQueue(new DiskBasedCache(new File(this.context.getCacheDir(), "volley")),
                new BasicNetwork(new LocalUriStack()));
        // start() launches the cache and network dispatcher threads. Requests added before it
        // would wait unprocessed.
        requestQueue.start();
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // An eighth of the heap, counted in kilobytes
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
                    (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Size is counted in kilobytes to match the limit's unit, so a bitmap under 1
                    // KB counts as 0.
                    return bitmap.getByteCount() / 1024;
                }
            };

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized NetworkSingleton getInstance(Context context) {
        // Because of synchronized, concurrent first calls create only one queue. The context from
        // the first call is kept and later ones are ignored.
        if (mInstance == null) {
            mInstance = new NetworkSingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        requestQueue.add(req);
    }

    private class LocalUriStack extends HurlStack {
        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            String url = request.getUrl();
            // The check is a case-sensitive prefix test. http, https and anything else go to
            // HurlStack unchanged.
            if (!url.startsWith("file:") && !url.startsWith("content:")) {
                return super.executeRequest(request, additionalHeaders);
            }
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(url));
            // ContentResolver.openInputStream can return null. That case becomes a
            // FileNotFoundException so the request fails instead of hitting a null pointer.
            if (in == null) {
                throw new FileNotFoundException(url);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The whole file is held in memory. Status 200 with no headers makes the read a
                // plain success response.
                return new HttpResponse(200, Collections.<Header>emptyList(), out.toByteArray());
            } finally {
                // The finally block closes the stream even when a read throws.
                in.close();
            }
        }
    }
}
