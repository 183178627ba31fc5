package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes asset images in the background and keeps them in a memory cache shared by the app.
 */
public class ImageLoader {
    private static ImageLoader instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> cache;

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Returns the cached image of the asset, or null after starting the task that decodes it.
     */
    public BitmapDrawable loadDrawable(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            task.execute(this);
        }
        return drawable;
    }

    /** Decodes the asset and caches it; null when it cannot be read. Runs off the main thread. */
    BitmapDrawable decode(String assetPath) {
        InputStream input = null;
        try {
            input = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            cache.put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Nothing to do.
                }
            }
        }
    }
}
