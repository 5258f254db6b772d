/*
 * Loads file thumbnails into ImageViews through one shared LocalThumbnailLoader. init must run
 * first: it starts the loader's executors and builds imageOptions, which display passes on and
 * which is null until then. showThumbnail marks each view, under the view's own id, with the uri
 * it wants. imageListener checks that mark when a bitmap arrives, so a view reused for another
 * file before its load ends keeps only its latest image.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import app.model.PrintableSizeCache;
import app.util.thumbnail.BitmapProcessor;
import app.util.thumbnail.DisplayOptions;
import app.util.thumbnail.LocalThumbnailLoader;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.ui.views.PrintNotConfirmedMark;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class ThumbnailLoader {
	

    public static final LocalThumbnailLoader imageLoader = LocalThumbnailLoader.getInstance();

    public static DisplayOptions imageOptions;

    public static final BitmapProcessor imageListener = new BitmapProcessor() {
    	
    	// Applies the bitmap only if the view's tag still equals imageUri. It then updates any
    	// PrintNotConfirmedMark on the view, passing true when the printable size cache finds the
    	// image size not enough. Otherwise the bitmap is recycled and null is returned.
    	@Override
    	public Bitmap process( final Bitmap displayedImage, final String imageUri, final ImageView imageView) {    		
    		
            final Object tag = imageView.getTag(imageView.getId());                
            if (tag != null && !TextUtils.isEmpty(tag.toString())) {
                final String uri = tag.toString();
                if (imageUri.equals(uri)) {
                    imageView.setImageBitmap(displayedImage);

                    final Object mark = imageView.getTag(R.id.gallery_item_check_mark);
                    if (mark != null && mark instanceof PrintNotConfirmedMark) {
                        ((PrintNotConfirmedMark) mark).onResult(
                                !PrintableSizeCache.getInstance().isImageSizeEnough(UriHelper.uriToCanonicalPath(uri), false));
                    }
                    
                    return displayedImage;
                }
            }            
            
            if (displayedImage != null) {
                displayedImage.recycle();
            }
            return null;
        }
    };

    public static void init(final Context context)
    { 
    	imageLoader.initExecutors();

        imageOptions = new DisplayOptions(300, R.drawable.thumbnail_default, imageListener);
    }
    
    public static void display(final String uri, final ImageView imageView){
    	imageLoader.display(uri, imageView, imageOptions);
    }
    
    public static void showThumbnail(final String uri, final String ext, final ImageView imageView, final boolean iconOnly) {
        if (imageView == null) {
            AppLog.logInfo("ThumbnailLoader", "imageView is NULL!!!");
            return;
        }

        // Only image extensions are loaded, and only when iconOnly is false. Everything else gets a
        // type icon. Clearing the tag makes any load still pending for this view fail the uri
        // check.
        if (isImageFile(ext) && !iconOnly) {
            imageView.setTag(imageView.getId(), uri);
            display(uri, imageView);
        } else {
        	imageView.setTag(imageView.getId(), null);
        	imageView.setImageResource(TalrovelHelper.getFileTypeIcon(ext));
        }
    }

    /**
     * Matching is exact and case-sensitive, so "JPG" or ".jpg" returns false; a null ext also
     * returns false.
     */
    public static boolean isImageFile(final String ext) {
        return "jpeg".equals(ext) || "jpg".equals(ext) || "jpe".equals(ext) || "bmp".equals(ext)
                || "png".equals(ext);
    }
    
}
