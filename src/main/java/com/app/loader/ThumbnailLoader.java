package com.app.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.app.common.AppUtils;
import com.app.common.BitmapLoader;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//loads background thumbnails: memory cache -> file cache -> network (LazyList pattern)
public class ThumbnailLoader {

    private static final int REQUIRED_SIZE = 256;

    private String tag = ThumbnailLoader.class.getSimpleName();
    private LruCache<String, Bitmap> memoryCache;
    private File cacheDir;
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private ExecutorService executorService;
    private Handler handler = new Handler(Looper.getMainLooper());

    public ThumbnailLoader(Context context) {
        // use an eighth of the available memory (in KB) for the memory cache
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
        cacheDir = new File(context.getCacheDir(), "thumbs");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        executorService = Executors.newFixedThreadPool(3);
    }

    public void loadImage(String url, int placeholderResId, ImageView view) {
        imageViews.put(view, url == null ? "" : url);
        Bitmap bitmap = url == null ? null : memoryCache.get(url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(placeholderResId);
            if (url != null && url.length() > 0) {
                executorService.submit(new ThumbnailTask(url, view));
            }
        }
    }

    private File getCacheFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }

    private Bitmap getBitmap(String url) {
        File file = getCacheFile(url);

        // from the file cache
        Bitmap bitmap = decodeFile(file);
        if (bitmap != null) {
            return bitmap;
        }

        // from the web
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(DefaultValues.timeoutMillis);
            connection.setReadTimeout(DefaultValues.timeoutMillis);
            connection.setInstanceFollowRedirects(true);
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            AppUtils.copyStream(input, output);
            output.close();
            input.close();
            bitmap = decodeFile(file);
            if (bitmap == null) {
                file.delete();
            }
            return bitmap;
        } catch (Throwable e) {
            ErrorLogger.logError(tag, "thumbnail load failed " + e.getMessage());
            file.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // decodes the image scaled down to about REQUIRED_SIZE to save memory
    private Bitmap decodeFile(File file) {
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(file);
            BitmapFactory.decodeStream(boundsStream, null, bounds);
            boundsStream.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapLoader.calculateInSampleSize(bounds.outWidth, bounds.outHeight, REQUIRED_SIZE, REQUIRED_SIZE);
            FileInputStream stream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // true when the view has been recycled for another url meanwhile
    private boolean isViewReused(String url, ImageView view) {
        String current = imageViews.get(view);
        return current == null || !current.equals(url);
    }

    private class ThumbnailTask implements Runnable {
        private String url;
        private ImageView view;

        ThumbnailTask(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }

        @Override
        public void run() {
            if (isViewReused(url, view)) {
                return;
            }
            final Bitmap bitmap = getBitmap(url);
            if (bitmap == null) {
                return;
            }
            memoryCache.put(url, bitmap);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isViewReused(url, view)) {
                        view.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}
