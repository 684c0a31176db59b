/*
 * Runs on the UI thread to show a new result bitmap and the status text built by ActivityDetector.
 * The new bitmap is set on the image view before the previous one in lastBitmap is recycled, so
 * the view is not left holding the recycled bitmap. Any exception is logged and sent to
 * Crashlytics rather than thrown.
 */
package kr.co.dalvenor.android.tflite.objectdetector;

import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;

final class ResultUpdater implements Runnable {
    final Bitmap bitmap;
    final MainActivity activity;

    ResultUpdater(MainActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            if (bitmap != null) {
                activity.imageView.setImageBitmap(bitmap);
                if (activity.lastBitmap != null) activity.lastBitmap.recycle();
                activity.lastBitmap = bitmap;
            }
            // The text is updated even when no bitmap came with the result.
            activity.infoView.setText(activity.statusBuilder);
        } catch (final Exception e) {
            activity.logger.error(e.getMessage(), e);
            Crashlytics.logException(e);
        }
    }
}
