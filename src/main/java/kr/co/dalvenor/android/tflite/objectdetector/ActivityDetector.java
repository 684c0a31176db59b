/*
 * Binds the detection loop to MainActivity. Frames are grabbed from the activity's TextureView at
 * the model's square input size. Results go to the overlay view and the status text, and isRunning
 * defers to the activity's camera view. On API 21 and above the capture runs directly on the
 * detection thread. Older releases hand the capture to the UI thread and block on a latch until
 * the bitmap is stored.
 */
package kr.co.dalvenor.android.tflite.objectdetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import kr.co.dalvenor.android.capture.BitmapCapture;
import kr.co.dalvenor.android.detector.Recognition;

final class ActivityDetector extends DetectionLoop {

    /**
     * inner class 참조용
     */
    final MainActivity activity;

    ActivityDetector(MainActivity activity, Context baseContext) throws IOException {
        super(baseContext);
        this.activity = activity;
    }

    @Override
    public Bitmap captureBitmap(int inputSize) {
        // Tells the overlay the input size before each capture, so its transform scales boxes from
        // input-size coordinates up to the view.
        activity.overlayView.setOutputImageSize(inputSize);

        Bitmap tempBitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tempBitmap = BitmapCapture.captureBitmap(activity.textureView, inputSize, inputSize);
        } else {
            // A one-slot array plus a latch: CaptureTask writes bitmaps[0] and then counts down,
            // so returning from await means the slot has been written.
            CountDownLatch latch = new CountDownLatch(1);
            Bitmap[] bitmaps = new Bitmap[1];
            activity.runOnUiThread(new CaptureTask(this, bitmaps, inputSize, latch));
            try {
                latch.await();
            } catch (InterruptedException e) {
                activity.logger.error(e.getMessage(), e);
                // After an interrupt the flag is restored and bitmaps[0] may still be null.
                // DetectionRunnable treats a null bitmap as no frame and skips the pass.
                Thread.currentThread().interrupt();
            }
            tempBitmap = bitmaps[0];
        }
        return tempBitmap;
    }

    @Override
    public void publishResult(Bitmap bitmap, List<Recognition> results, long inferenceMs) {
        // Clears the shared builder for each frame; ResultUpdater later shows its contents on the
        // UI thread. Lines are added only when inferenceMs is above zero, so a zero time leaves
        // the status text empty.
        activity.statusBuilder.setLength(0);
        if (inferenceMs > 0) {
            activity.statusBuilder.append(String.format(Locale.getDefault(),
                    activity.getString(R.string.status_message_processing_time), inferenceMs));
            activity.statusBuilder.append("\n");
            activity.statusBuilder.append((activity.detector.detector
                    .interpreterConfig.nnapiApplied)
                    ? activity.getString(R.string.status_message_nnapi_enable)
                    : activity.getString(R.string.status_message_nnapi_disable));
            activity.statusBuilder.append("\n");
            activity.statusBuilder.append(String.format(Locale.getDefault(),
                    activity.getString(R.string.status_message_thread_count),
                    activity.detector.detector.interpreterConfig.appliedThreads));
        }
        // The overlay gets the list by plain assignment, and postInvalidate asks for its redraw
        // from this non-UI thread.
        activity.overlayView.results = results;
        activity.overlayView.postInvalidate();

        // Showing the bitmap and the status text touches views, so it is posted to the UI thread
        // as a ResultUpdater.
        activity.runOnUiThread(new ResultUpdater(activity, bitmap));
    }

    @Override
    public boolean isRunning() {
        return activity.cameraView.a.d();
    }

}
