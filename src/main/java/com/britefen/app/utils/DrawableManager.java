/*
 * One shared instance holds two maps. bitmapMap is the image cache, filled by worker threads.
 * requestedUrls records the latest URL each view asked for and is used only on the UI thread. A
 * request checks the cache, otherwise starts a thread that runs fetchBitmap and posts the result
 * to the main looper. That posted step sets the image only if the view still wants that URL.
 */
package com.britefen.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from URLs off the UI thread and keeps every decoded image in memory, keyed by its
 * URL, for the life of the process.
 */
public class DrawableManager {
    private static DrawableManager drawableManager;

    /**
     * Synchronized because worker threads write to it while the UI thread reads it. Entries are
     * never removed.
     */
    private final Map<String, Bitmap> bitmapMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * The URL last asked for each view. A row view reused for another URL keeps only the image of
     * its latest request, whichever download finishes first.
     */
    private final Map<ImageView, String> requestedUrls = new WeakHashMap<ImageView, String>();
    /**
     * Bound to the main looper, so posted work runs on the UI thread, where views may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One instance per process. The context is not kept: images come from their URLs alone.
     */
    public static DrawableManager getInstance(Context context) {
        if (drawableManager == null) {
            drawableManager = new DrawableManager();
        }
        return drawableManager;
    }

    /**
     * Sets the cached image at once, or downloads it on a worker thread and sets it on the UI
     * thread. A failed download is only logged and leaves the view as it is. Call on the UI thread.
     */
    public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
        // The URL is recorded before the cache check, so even a cache hit replaces an older
        // request that is still downloading.
        requestedUrls.put(imageView, urlString);
        Bitmap cached = bitmapMap.get(urlString);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        // Each uncached request gets its own thread. Two requests for the same URL before either
        // finishes both download it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetchBitmap(urlString);
                if (bitmap != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the image if the view was reused for another URL while this
                            // one was downloading.
                            if (urlString.equals(requestedUrls.get(imageView))) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns null when the URL cannot be read or is not an image.
     */
    private Bitmap fetchBitmap(String urlString) {
        // Checked again on the worker thread, because another download may have filled the cache
        // since the caller's check.
        Bitmap cached = bitmapMap.get(urlString);
        if (cached != null) {
            return cached;
        }
        try {
            InputStream is = new URL(urlString).openStream();
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                // The stream is closed in a finally block, so it is closed even when decoding
                // throws.
                is.close();
            }
            // decodeStream returns null for data it cannot read as an image.
            if (bitmap == null) {
                Log.w("DrawableManager", "not an image: " + urlString);
                return null;
            }
            bitmapMap.put(urlString, bitmap);
            return bitmap;
        } catch (Exception e) {
            Log.e("DrawableManager", "failed to fetch " + urlString, e);
            return null;
        }
    }
}
