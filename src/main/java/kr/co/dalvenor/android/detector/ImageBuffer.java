/*
 * Contract for model input buffers that are filled from a bitmap and then released.
 */
package kr.co.dalvenor.android.detector;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public interface ImageBuffer
{

    ByteBuffer getBuffer();
    void loadBitmap(Bitmap bitmap);
    void release();


}
