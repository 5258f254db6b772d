/*
 * Callback through which LocalThumbnailLoader hands each decoded bitmap, its uri and the target
 * view to the caller.
 */
package app.util.thumbnail;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Runs on the main thread with each decoded bitmap; it shows the bitmap on the view or drops it.
 */
public interface BitmapProcessor {
    Bitmap process(Bitmap displayedImage, String imageUri, ImageView imageView);
}
