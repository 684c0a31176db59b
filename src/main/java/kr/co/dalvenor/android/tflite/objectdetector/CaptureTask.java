/*
 * Runnable that ActivityDetector posts to the UI thread on pre-Lollipop devices. It captures a
 * size-by-size bitmap from the activity's TextureView into out[0], then releases the latch that
 * the detection thread is waiting on.
 */
package kr.co.dalvenor.android.tflite.objectdetector;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;

import kr.co.dalvenor.android.capture.BitmapCapture;

final class CaptureTask implements Runnable {
    final Bitmap[] out;
    final int size;
    final CountDownLatch latch;
    final ActivityDetector owner;

    CaptureTask(ActivityDetector owner, Bitmap[] bitmaps, int inputSize, CountDownLatch latch) {
        this.owner = owner;
        this.out = bitmaps;
        this.size = inputSize;
        this.latch = latch;
    }

    @Override
    public void run() {
        out[0] = BitmapCapture.captureBitmap(owner.activity.textureView, size, size);
        latch.countDown();
    }
}
