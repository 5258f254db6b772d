/*
 * Loads images at reduced size and turns them upright from their Exif orientation. decodeScaled
 * gets the bounds, through readBounds when no options are given, picks a power-of-two sample size
 * and decodes. It then passes the bitmap to applyExifRotation, which, for JPEG extensions only,
 * reads Exif and rotates through rotateByExif and buildOrientationMatrix.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.IOException;

/**
 * イメージファイル操作関連のクラスです。
 * 
 */
public abstract class ImageHelper {

    public static final String TAG = AppLog.formatTag("ImageHelper");

    /**
     * 指定されたサイズを元に、縮小した画像ファイルを読み込みます。
     * 
     * @param referenceSize 参照サイズ
     * @param filePath ファイルパス
     * @param options BitmapFactory.Options
     * @return Bitmap
     */
    public static Bitmap decodeScaled(int referenceSize, String filePath, BitmapFactory.Options options) {
        // Options from readBounds carry the source width and height. null means the file could not
        // be decoded, and null is returned.
        if (options == null) {
            options = readBounds(filePath);
        }
        if (options == null)
            return null;

        int width, height;

        int w = options.outWidth;
        int h = options.outHeight;

        float ratio;
        // The longer side becomes referenceSize and the ratio is kept, with at least 1 pixel on
        // the shorter side. A square image takes the else branch. For 4000x3000 and 1000, the
        // target is 1000x750.
        if (w > h) {
            ratio = (float) h / w;
            width = referenceSize;
            height = Math.max(1, (int) (width * ratio));
        } else {
            ratio = (float) w / h;
            height = referenceSize;
            width = Math.max(1, (int) (height * ratio));
        }

        float sw = (float) options.outWidth / width;
        float sh = (float) options.outHeight / height;

        float sampleRatio = 0f;

        AppLog.logInfo(TAG, String.format("w=>%d h=>%d", width, height));
        AppLog.logInfo(TAG, String.format("sw=>%f sh=>%f", sw, sh));

        // RGB_565 uses 2 bytes per pixel instead of 4.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        sampleRatio = Math.max(sw, sh);
        int ceil = (int) Math.ceil(sampleRatio);

        // inJustDecodeBounds must be cleared in both branches: options from readBounds have it
        // set, and decodeFile would otherwise return no bitmap.
        if (ceil < 1) {
            options.inPurgeable = true;
            options.inJustDecodeBounds = false;
        } else {

            options.inJustDecodeBounds = false;
            // Leaves inSampleSize at the largest power of two not above ceil. For 4000x3000 at
            // 1000, sw = sh = 4, giving 4. A ratio of 5 also gives 4, so the decode is somewhat
            // larger than the target. An image smaller than the target has ceil 1, so nothing is
            // skipped.
            for (int i = 1; i <= ceil; i *= 2) {
                options.inSampleSize = i;
            }

            options.inPurgeable = true;
            options.inScaled = true;
        }
        // Rotation comes after decoding, so the sample size is worked out on the unrotated
        // dimensions.
        return applyExifRotation(filePath, BitmapFactory.decodeFile(filePath, options));
    }
    
    /**
     * Exif情報の回転角度を取得しBitmapを回転させます。
     * 
     * @param source Bitmap
     * @param info ExifInterface
     * @return 回転後のBitmap
     */
    public static Bitmap rotateByExif(Bitmap source, ExifInterface info) {
        if (info == null) {
            AppLog.logError(TAG, "exifInterface is null!");
            return source;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix m = new Matrix();

        // The matrix starts as identity and is changed in place. createBitmap then produces a new
        // bitmap sized for the rotation, while w and h describe the source region.
        buildOrientationMatrix(info, m);
        // Bitmapのソースを回転処理してBitmapを取得する
        return Bitmap.createBitmap(source, 0, 0, w, h, m, true);
    }
    
    public static Bitmap applyExifRotation(String filepath, Bitmap bmp) {
        if (TextUtils.isEmpty(filepath)) {
            AppLog.logError(TAG, "path empty!");
            return bmp;
        }

        if (null == bmp) {
            AppLog.logError(TAG, "bmp is null!");
            return null;
        }

        String ext = FileHelper.getExtension(filepath);
        // Only jpe, jpeg and jpg, compared exactly as getExtension returns them, are rotated.
        // Other formats come back unchanged.
        if (!"jpe".equals(ext) && !"jpeg".equals(ext) && !"jpg".equals(ext)) {
            AppLog.logInfo(TAG, "invalid ext => " + ext);
            return bmp;
        }
        
        try {
            return rotateByExif(bmp, new ExifInterface(filepath));
        } catch (IOException e) {
            AppLog.logWarnWithError(TAG, "", e);
            return bmp;
        }
    }
    
    /**
     * A bounds-only decode allocates no pixels and fills only outWidth and outHeight. Non-positive
     * values mean a missing or undecodable file, and null is returned.
     */
    public static BitmapFactory.Options readBounds(String filePath) {
        final BitmapFactory.Options optsDecode = new BitmapFactory.Options();
        optsDecode.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, optsDecode);

        if (optsDecode.outWidth <= 0 || optsDecode.outHeight <= 0) {
            return null;
        }
        return optsDecode;
    }
    
    /**
     * {@link android.graphics.Matrix Matrix}オブジェクトを
     * {@link ExifInterface#TAG_ORIENTATION orientation}の値に応じて回転させます。
     * 
     * @param exif ExifInterface
     * @param mtx Matrix
     * @return Matrix
     */
    public static Matrix buildOrientationMatrix(ExifInterface exif, Matrix mtx) {

        // A missing tag reads as 0, which falls to the default branch and leaves the matrix
        // unchanged. post operations apply after what the matrix already holds, so TRANSPOSE is a
        // 90 degree turn followed by a horizontal mirror.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        AppLog.logInfo(TAG, "orientation => " + orientation);
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return mtx;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                mtx.postScale(-1, 1);
                return mtx;
            case ExifInterface.ORIENTATION_ROTATE_180:
                mtx.postRotate(180);
                return mtx;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                mtx.postScale(1, -1);
                return mtx;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                mtx.postRotate(90);
                mtx.postScale(-1, 1);
                return mtx;
            case ExifInterface.ORIENTATION_ROTATE_90:
                mtx.postRotate(90);
                return mtx;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                mtx.postRotate(-90);
                mtx.postScale(-1, 1);
                return mtx;
            case ExifInterface.ORIENTATION_ROTATE_270:
                mtx.postRotate(-90);
                return mtx;
            default:
                return mtx;
        }
    }
}
