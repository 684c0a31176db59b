/*
 * Checks the detector rules without a device: where labels are loaded from, how SSD outputs become
 * recognitions, how a bitmap is packed into byte or float input, how thread-count changes are
 * tracked, and how a preview is captured at a scaled size and cropped. Robolectric supplies the
 * application context, and native graphics mode gives real Bitmap pixel values to compare.
 * MainActivityTest also uses labelsOf to read a detector's labels.
 */
package kr.co.dalvenor.android.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.TextureView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.dalvenor.android.capture.BitmapCapture;
import kr.co.dalvenor.android.config.InterpreterConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetectorRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the private labels field declared on SsdDetector, so the recognizer passed in must be
     * an SsdDetector or Field.get throws IllegalArgumentException.
     */
    public static List labelsOf(Recognizer recognizer) throws Exception {
        Field labels = SsdDetector.class.getDeclaredField("labels");
        labels.setAccessible(true);
        return (List) labels.get(recognizer);
    }

    @Test
    public void labelsFallBackToLabelmapWhenTheResourceIsNotFound() throws Exception {
        DetectorConfig config = new DetectorConfig("detect.tflite", "labelmap.txt");
        // A labelsResId of 0 names no resource, so the labels must come from the labelmap.txt
        // asset, compared line by line with that file on disk.
        config.labelsResId = 0;

        TfliteInterpreter tflite = new TfliteInterpreter(context, config);

        assertEquals(Files.readAllLines(Paths.get("src/main/assets/labelmap.txt")),
                labelsOf(tflite.recognizer));
    }

    @Test
    public void ssdKeepsScoresFromPoint6OnTheirOwnRowsWithShiftedLabelsAndPixelBoxes() {
        // An input size of 300 turns box fractions into pixels, and the first label is a
        // placeholder, so class c is titled with label c + 1.
        SsdDetector ssd = new SsdDetector(300, 3, Arrays.asList("???", "person", "bicycle", "car"));
        // Output 0 holds boxes as [top, left, bottom, right] fractions, 1 the class indexes, 2 the
        // scores and 3 the detection count, which is set to 3 here.
        Map outputs = ssd.getOutputMap();
        float[][] locations = ((float[][][]) outputs.get(0))[0];
        float[] classes = ((float[][]) outputs.get(1))[0];
        float[] scores = ((float[][]) outputs.get(2))[0];
        ((float[]) outputs.get(3))[0] = 3;
        // Row 0, at 0.59, falls just under the 0.6 cut and is dropped, while row 2, at exactly
        // 0.6, is kept.
        scores[0] = 0.59f;
        scores[1] = 0.876f;
        classes[1] = 2;
        locations[1] = new float[]{0.1f, 0.2f, 0.5f, 0.6f};
        scores[2] = 0.6f;
        classes[2] = 0;
        locations[2] = new float[]{0f, 0.5f, 1f, 1f};

        List<Recognition> results = ssd.getRecognitions();

        // Row 1 has class 2, so its title is "car"; 0.876 becomes 87 with the fraction dropped;
        // and [0.1, 0.2, 0.5, 0.6] × 300 gives left 60, top 30, right 180, bottom 150. Row 2 has
        // class 0, so its title is "person", and its box becomes (150, 0, 300, 300).
        assertEquals(2, results.size());
        assertEquals("car", results.get(0).title);
        assertEquals(87, results.get(0).confidence);
        assertEquals(new RectF(60, 30, 180, 150), results.get(0).location);
        assertEquals("person", results.get(1).title);
        assertEquals(60, results.get(1).confidence);
        assertEquals(new RectF(150, 0, 300, 300), results.get(1).location);
    }

    @Test
    public void inputBuffersPackRgbBytesOrCentredFloats() throws Exception {
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        pixel.setPixel(0, 0, Color.rgb(0x10, 0x80, 0xFF));
        DetectorConfig config = new DetectorConfig("detect.tflite", "labelmap.txt");
        // A 1x1 input holds one pixel: three bytes, or three floats filling 12 bytes.
        config.inputSize = 1;

        TfliteInterpreter bytes = new TfliteInterpreter(context, config);
        bytes.recognizeImage(pixel);
        ByteBuffer input = bytes.inputBuffer.getBuffer();
        // The position stands just past the written data, so 3 shows that exactly one triple was
        // put, in R, G, B order.
        assertEquals(3, input.position());
        assertEquals(0x10, input.get(0));
        assertEquals((byte) 0x80, input.get(1));
        assertEquals((byte) 0xFF, input.get(2));

        // A bit depth of 32 selects the float buffer, where each channel becomes (v - 128) / 128:
        // 0x10 = 16 gives -0.875, 0x80 gives 0 and 0xFF gives 127/128.
        config.bitDepth = 32;
        TfliteInterpreter floats = new TfliteInterpreter(context, config);
        assertTrue(floats.inputBuffer instanceof FloatInputBuffer);
        floats.recognizeImage(pixel);
        input = floats.inputBuffer.getBuffer();
        assertEquals(12, input.position());
        assertEquals(-0.875f, input.getFloat(0), 0);
        assertEquals(0f, input.getFloat(4), 0);
        assertEquals(127 / 128f, input.getFloat(8), 0);
    }

    @Test
    public void setNumThreadsLeavesNoPendingChangeForTheAppliedCount() {
        InterpreterConfig config = new InterpreterConfig();
        // Asking for the count the interpreter already uses must flag no change; a different count
        // flags one and is stored.
        config.appliedThreads = 4;

        config.setNumThreads(4);
        assertFalse(config.threadsChanged);

        config.setNumThreads(2);
        assertTrue(config.threadsChanged);
        assertEquals(2, config.numThreads);
    }

    @Test
    public void captureScalesTheShorterSideTo300AndCropsTheTopLeft() {
        // A null preview gives null. A 500 square asks for 300x300. For 1080x1920 the shorter
        // side, 1080, scales to 300, so the height is 1920 × 300 / 1080 = 533.3 and 300x533 is
        // asked; landscape is the mirror case.
        assertNull(BitmapCapture.captureBitmap(null, 300, 300));

        Preview square = new Preview(context, 500, 500);
        assertEquals(300, BitmapCapture.captureBitmap(square, 300, 300).getWidth());
        assertEquals(Arrays.asList("300x300"), square.asked);

        Preview portrait = new Preview(context, 1080, 1920);
        Bitmap frame = BitmapCapture.captureBitmap(portrait, 300, 300);
        assertEquals(Arrays.asList("300x533"), portrait.asked);
        assertEquals(300, frame.getWidth());
        assertEquals(300, frame.getHeight());
        // The crop keeps the top-left corner, so frame pixel (299, 299) is the capture's (299,
        // 299), whose red and green are both 299 mod 256.
        assertEquals(Color.rgb(299 % 256, 299 % 256, 0), frame.getPixel(299, 299));

        Preview landscape = new Preview(context, 1920, 1080);
        frame = BitmapCapture.captureBitmap(landscape, 300, 300);
        assertEquals(Arrays.asList("533x300"), landscape.asked);
        assertEquals(Color.rgb(299 % 256, 299 % 256, 0), frame.getPixel(299, 299));
    }

    /** A laid-out preview whose frame pixel (x, y) has red x and green y (mod 256). */
    static final class Preview extends TextureView {
        /**
         * Records each size asked of getBitmap, in call order.
         */
        final List<String> asked = new ArrayList<>();

        Preview(Context context, int width, int height) {
            super(context);
            // Layout gives the view the width and height that capture reads to choose the scaled
            // size.
            layout(0, 0, width, height);
        }

        @Override
        public Bitmap getBitmap(int width, int height) {
            asked.add(width + "x" + height);
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                // Pixel index i lies at x = i % width and y = i / width.
                pixels[i] = Color.rgb(i % width % 256, i / width % 256, 0);
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
    }
}
