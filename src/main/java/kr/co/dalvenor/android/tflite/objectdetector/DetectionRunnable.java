/*
 * Runs one detection pass under the loop's lock, then posts itself back to the loop's handler. It
 * therefore repeats for as long as that handler's looper keeps running.
 */
package kr.co.dalvenor.android.tflite.objectdetector;

import android.graphics.Bitmap;

import java.util.List;

import kr.co.dalvenor.android.detector.Recognition;

final class DetectionRunnable implements Runnable {
    final DetectionLoop detector;

    DetectionRunnable(DetectionLoop detectionLoop) {
        detector = detectionLoop;
    }

    @Override
    public void run() {
        // The lock pairs with MainActivity's writes of running, so the flag is read under the same
        // monitor it is written under.
        synchronized (detector.lock){
            if(detector.running && detector.isRunning()){
                Bitmap bitmap = detector.captureBitmap(detector.modelAssets.inputSize);
                if(bitmap != null){
                    List<Recognition> results = detector.detector.recognizeImage(bitmap);
                    // Makes a mutable ARGB_8888 copy before recycling the capture. The copy goes
                    // to the UI, where ResultUpdater recycles it once a newer bitmap replaces it.
                    Bitmap resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    bitmap.recycle();
                    detector.publishResult(resultBitmap, results, detector.detector.lastInferenceMs);
                }
            }
        }
        // Paces passes to about one per second. For example, 300 ms of inference gives a next run
        // 700 ms later, and anything over 1000 ms re-posts at once. When no pass ran, the previous
        // inference time sets the delay.
        if(detector.detector.lastInferenceMs > 1000){
            detector.handler.post(detector.loop);
        } else {
            detector.handler.postDelayed(detector.loop,
                    1000 - detector.detector.lastInferenceMs);
        }
    }
}
