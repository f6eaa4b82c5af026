/*
 * Loads bitmaps on a pool of three threads and delivers them on the main thread, into an ImageView
 * or to a listener. A fetch tries the memory cache, then for remote urls a file in the graphics
 * cache directory named from the url, then a download through the shared HTTP client; every
 * decoded bitmap goes into the memory cache. The view-to-url map and the generation counter drop
 * late results, for views by comparing urls and for listeners after cancel().
 */
package team.anterra.player.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import team.anterra.player.StorageFiles;

/**
 * Loads images from a URL or a local file on a background thread, into an ImageView or for a
 * listener. Images are kept in memory and, for URLs, in the graphics cache directory. An ImageView
 * keeps what the caller put in it until its image arrives; a view asked for another image in the
 * meantime does not get the earlier one.
 */
public class ImageLoader {

    public interface ImageLoadListener {
        void onLoadingStarted(String url, View view);

        void onLoadingComplete(String url, View view, Bitmap bitmap);

        void onLoadingFailed(String url, View view);
    }

    private static ImageLoader instance;

    private final LruCache<String, Bitmap> memoryCache;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Results are posted here, so views and listeners are only touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // last url asked for each view
    private final Map<ImageView, String> viewUrls = new WeakHashMap<>();
    // raised by cancel(): listener loads started before it are not delivered
    private int generation;

    private ImageLoader() {
        // One eighth of the maximum heap, in KB to match sizeOf: a 256 MB heap gives 32768 KB,
        // room for four 1920x1080 ARGB_8888 bitmaps of 8100 KB each.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * Synchronized so two first callers cannot create two loaders.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public static File getGraphicsCacheDir() {
        File dir = new File(StorageFiles.getCacheDir(), "graphics");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Empties the memory cache and the graphics cache directory.
     */
    public static void clear() {
        // With no instance yet there is no memory cache to empty and none is created; the files,
        // leftover .tmp ones included, are deleted either way.
        if (instance != null) {
            instance.memoryCache.evictAll();
        }
        File[] files = getGraphicsCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public void evict(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Both copies go, so the next load of this url downloads it again.
        memoryCache.remove(url);
        cacheFile(url).delete();
    }

    /**
     * Pending loadImage results are dropped.
     */
    public void cancel() {
        // Fetches already running still finish and still fill the memory cache; only delivery to
        // their listeners is skipped.
        generation++;
    }

    public void load(final String url, final ImageView view) {
        // Recorded before the empty check, so an earlier pending load for this view finds a
        // different url and is discarded, even when the new url is empty.
        viewUrls.put(view, url);
        // cards without an image url keep what they show
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null bitmap means the fetch failed and the view keeps what it shows; a
                        // different url means the view now wants another image.
                        if (bitmap != null && url.equals(viewUrls.get(view))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void loadImage(final String url, final ImageLoadListener listener) {
        // Called synchronously, and with a null view, as are all listener callbacks.
        listener.onLoadingStarted(url, null);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            listener.onLoadingComplete(url, null, cached);
            return;
        }
        // Compared on delivery: a cancel() in between drops the result without calling either
        // complete or failed.
        final int started = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (started != generation) {
                            return;
                        }
                        if (bitmap != null) {
                            listener.onLoadingComplete(url, null, bitmap);
                        } else {
                            listener.onLoadingFailed(url, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on a worker thread. A path or file: url is read directly; other urls go through the
     * cache file.
     */
    private Bitmap fetch(String url) {
        Bitmap bitmap = null;
        try {
            if (url.startsWith("/") || url.startsWith("file://")) {
                bitmap = BitmapFactory.decodeFile(url.startsWith("file://") ? url.substring(7) : url);
            } else {
                File file = cacheFile(url);
                // An existing file is taken as complete, which download ensures by writing under a
                // temporary name first.
                if (!file.exists()) {
                    download(url, file);
                }
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // A file that does not decode is removed so the next request downloads it again.
                if (bitmap == null) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            Log.w("ANT:ImageLoader", "load " + url + ": " + e);
        }
        if (bitmap != null) {
            memoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    private void download(String url, File file) throws Exception {
        Request request = new Request.Builder().url(url).build();
        Response response = SourceLoader.getHttpClient().newCall(request).execute();
        try {
            // On an error status nothing is written, so the decode in fetch finds no file and
            // returns null.
            if (!response.isSuccessful()) {
                return;
            }
            // Writing to a .tmp file and renaming it at the end keeps a half-written download from
            // appearing under the cache name.
            File temp = new File(file.getPath() + ".tmp");
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            temp.renameTo(file);
        } finally {
            response.close();
        }
    }

    private static File cacheFile(String url) {
        // The name depends only on the url, through String.hashCode and its length, so one url
        // maps to the same file on every run.
        return new File(getGraphicsCacheDir(), Integer.toHexString(url.hashCode()) + "_" + url.length());
    }
}
