/*
 * Packs a square ARGB bitmap into a direct, native-order ByteBuffer of 8-bit RGB values for a
 * model input. The constructor sizes the buffer and a reusable pixel array from inputSize. Each
 * call to loadBitmap rewinds and overwrites them, and getBuffer hands out that same buffer.
 * release drops both, after which loadBitmap does nothing.
 */
package kr.co.dalvenor.android.detector;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteInputBuffer implements ImageBuffer
{

    /*=======================================================
     = 변수 (private)
     =======================================================*/
    private final Logger logger;

    private ByteBuffer buffer;
    private int[] pixels;

    /*=======================================================
     = 메소드 (interface implement)
     =======================================================*/
    @Override
    public final ByteBuffer getBuffer() {
        return this.buffer;
    }

    @Override
    public final void loadBitmap(final Bitmap bitmap) {
        if ( buffer == null ) {
            return;
        }

        ((Buffer) buffer).rewind();

        // The bitmap must be inputSize square: a larger one overruns the pixel array, and a
        // smaller one leaves pixels from the previous load at the array's end.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (final int pixel : pixels) {
            // Alpha is dropped and channels are written as R, G, B, so 0xFF102030 becomes the
            // bytes 0x10, 0x20, 0x30.
            buffer.put((byte) ((pixel >> 16) & 0xFF));
            buffer.put((byte) ((pixel >> 8) & 0xFF));
            buffer.put((byte) (pixel & 0xFF));
        }
    }

    @Override
    public final void release() {
        if ( buffer != null ) {
            try {
                ((Buffer) buffer).clear();
            }
            catch (Exception ex) {
                logger.warn(ex.getMessage(), ex);
            }
            finally {
                buffer = null;
            }
        }

        if ( pixels != null ) {
            pixels = null;
        }
    }

    /*=======================================================
     = 생성자 및 getter, setter
     =======================================================*/
    protected ByteInputBuffer(final DetectorConfig config) {
        logger = LoggerFactory.getLogger(ByteInputBuffer.class);

        int numBytesPerChannel = 1; // 8bit = 1byte
        // One byte per channel, so a 300-pixel input needs 300*300*3 = 270000 bytes.
        buffer = ByteBuffer.allocateDirect(1 * config.inputSize * config.inputSize * 3 * numBytesPerChannel);
        buffer.order(ByteOrder.nativeOrder());

        pixels = new int[config.inputSize * config.inputSize];
    }
}
