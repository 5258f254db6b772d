/*
 * Fixed-at-construction settings that LocalThumbnailLoader.display reads: the decode size, the
 * placeholder drawable and an optional processor.
 */
package app.util.thumbnail;

/**
 * How LocalThumbnailLoader shows one image: the size it decodes to, the drawable shown while it
 * loads and the processor that receives the bitmap.
 */
public class DisplayOptions {
    public final int size;
    public final int placeholderResId;
    /**
     * May be null; the loader then puts the bitmap on the view itself.
     */
    public final BitmapProcessor processor;

    public DisplayOptions(int size, int placeholderResId, BitmapProcessor processor) {
        this.size = size;
        this.placeholderResId = placeholderResId;
        this.processor = processor;
    }
}
