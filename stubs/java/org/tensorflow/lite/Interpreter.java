package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Stand-in for TensorFlow Lite's Interpreter: its runtime is native code built for Android devices
 * only, and no detection model can be had here. The model buffer is not read. A run reads the
 * input as the quantized SSD model's (square uint8 RGB) and fills the four SSD outputs with one
 * detection: the box around the pixels that differ from the top-left pixel, as [top, left,
 * bottom, right] in 0..1, class 0, and as score the share of that box those pixels fill. The count
 * is 0 when no pixel differs.
 */
public final class Interpreter {

    public Interpreter(ByteBuffer model, int numThreads) {
    }

    public void setUseNNAPI(boolean useNnapi) {
    }

    public void setNumThreads(int numThreads) {
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer input = ((ByteBuffer) inputs[0]).duplicate();
        int size = (int) Math.sqrt(input.capacity() / 3);
        int background = pixel(input, 0);
        int top = size, left = size, bottom = -1, right = -1, count = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (pixel(input, (y * size + x) * 3) != background) {
                    top = Math.min(top, y);
                    left = Math.min(left, x);
                    bottom = Math.max(bottom, y);
                    right = Math.max(right, x);
                    count++;
                }
            }
        }
        float[] box = ((float[][][]) outputs.get(0))[0][0];
        float[] scores = ((float[][]) outputs.get(2))[0];
        ((float[][]) outputs.get(1))[0][0] = 0;
        ((float[]) outputs.get(3))[0] = count == 0 ? 0 : 1;
        if (count == 0) {
            return;
        }
        box[0] = (float) top / size;
        box[1] = (float) left / size;
        box[2] = (float) (bottom + 1) / size;
        box[3] = (float) (right + 1) / size;
        scores[0] = (float) count / ((bottom - top + 1) * (right - left + 1));
    }

    public void close() {
    }

    private static int pixel(ByteBuffer input, int offset) {
        return ((input.get(offset) & 0xFF) << 16) | ((input.get(offset + 1) & 0xFF) << 8)
                | (input.get(offset + 2) & 0xFF);
    }
}
