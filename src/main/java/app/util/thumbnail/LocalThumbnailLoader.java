/*
 * Singleton that shows the placeholder at once, decodes the file on a pool of three threads and
 * posts the result back through a main-looper Handler. display creates the pool through
 * initExecutors, so callers need not call initExecutors first. decode reads only the image bounds,
 * picks a sample size from them, then reads the file again with pixels.
 */
package app.util.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes local image files (file uris) in the background, scaled down to the size the options
 * ask for. The view shows the placeholder meanwhile; the bitmap then goes through the options'
 * processor on the main thread.
 */
public class LocalThumbnailLoader {

    private static final LocalThumbnailLoader INSTANCE = new LocalThumbnailLoader();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created on first use and kept afterwards; initExecutors' lock keeps two callers from each
     * making a pool.
     */
    private ExecutorService executor;

    public static LocalThumbnailLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void initExecutors() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
    }

    public void display(final String uri, final ImageView imageView, final DisplayOptions options) {
        imageView.setImageResource(options.placeholderResId);
        initExecutors();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(toPath(uri), options.size);
                // An undecodable file leaves the placeholder on the view.
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The processor's returned bitmap is not used; the processor alone decides
                        // what the view shows.
                        if (options.processor != null) {
                            options.processor.process(bitmap, uri, imageView);
                        } else {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static String toPath(String uri) {
        return uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
    }

    /**
     * The largest power-of-two reduction that keeps both sides at least size pixels. Null when
     * the file cannot be decoded.
     */
    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Doubles while one more halving still leaves both sides at or above size. For 4000x3000
        // and size 500: 2000x1500 passes, 1000x750 passes, 500x375 fails, so sampleSize is 4 and
        // the decode is 1000x750.
        while (bounds.outWidth / (sampleSize * 2) >= size && bounds.outHeight / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
