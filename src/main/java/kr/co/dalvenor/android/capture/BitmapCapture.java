/*
 * Grabs the camera preview shown in a TextureView as a Bitmap sized for a detection model's input.
 * captureBitmap is static and needs no instance: it asks the view to render at a size that keeps
 * the preview's aspect ratio, then cuts the top-left target-sized region out of that. getInstance
 * lazily builds one shared BitmapCapture with double-checked locking.
 */
package kr.co.dalvenor.android.capture;

import android.graphics.Bitmap;
import android.view.TextureView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BitmapCapture
{

    /*=======================================================
     = 변수
     =======================================================*/
    private final Logger logger;

    private static BitmapCapture instance;

    /*=======================================================
     = 메소드
     =======================================================*/
    /**
     * Android camera's preview texture view to bitmap
     *
     * @param previewView TextureView
     * @param targetWidth Input width of image detection model
     * @param targetHeight Input height of image detection model
     * @return Cut and resized bitmap
     */
    public static Bitmap captureBitmap(final TextureView previewView, final int targetWidth, final int targetHeight) {
        // A missing view gives null, as does a view that yields no bitmap below, so callers must
        // handle null.
        if ( previewView == null ) {
            return null;
        }

        // Calculate ratio
        final int previewWidth = previewView.getWidth();
        final int previewHeight = previewView.getHeight();

        // A square preview is scaled straight to the target size with no crop.
        if ( previewWidth == previewHeight ) {
            return previewView.getBitmap(targetWidth, targetHeight);
        }

        // Needs resize
        final int thumbnailWidth;
        final int thumbnailHeight;

        // The short side is scaled to its target and the long side grows by the preview's ratio.
        // For example, a 1080x1920 preview with a 300x300 target renders at 300x533.
        if ( previewHeight > previewWidth ) {
            thumbnailHeight = Math.round(targetHeight * ((float)previewHeight / previewWidth));
            thumbnailWidth = targetWidth;
        }
        else {
            thumbnailWidth = Math.round(targetWidth * ((float)previewWidth / previewHeight));
            thumbnailHeight = targetHeight;
        }

        // Rendering at the scaled size and then cropping keeps the top-left target area and drops
        // the extra rows or columns (233 rows in the 1080x1920 example).
        final Bitmap thumbnail = previewView.getBitmap(thumbnailWidth, thumbnailHeight);
        if ( thumbnail == null ) {
            return null;
        }

        // Crops pixels if needed
        final Bitmap cropped = Bitmap.createBitmap(thumbnail, 0, 0, targetWidth, targetHeight);
        // The thumbnail is recycled only after the crop has been taken from it.
        thumbnail.recycle();

        return cropped;
    }

    /*=======================================================
     = 생성자 및 getter, setter
     =======================================================*/
    private BitmapCapture() {
        logger = LoggerFactory.getLogger(BitmapCapture.class);
    }

    public static BitmapCapture getInstance() {
        if ( instance == null ) {
            synchronized (BitmapCapture.class){
                if ( instance == null ) {
                    instance = new BitmapCapture();
                }
            }
        }
        return instance;
    }

}
