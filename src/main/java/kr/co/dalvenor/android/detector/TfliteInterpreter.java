/*
 * Loads a TensorFlow Lite detection model from the app's assets and runs it on bitmaps. The
 * constructor maps the model file, builds the Interpreter, loads the labels, and picks the byte or
 * float input buffer from the config's bit depth, pairing it with an SsdDetector. recognizeImage
 * copies the bitmap into the input buffer and applies any pending NNAPI or thread-count change
 * from the shared InterpreterConfig. It then runs the model into the detector's output arrays and
 * decodes them.
 */
package kr.co.dalvenor.android.detector;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.dalvenor.android.config.InterpreterConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tensorflow.lite.Interpreter;

public class TfliteInterpreter
{

    /*=======================================================
     = 변수
     =======================================================*/
    public final Logger logger;
    private DetectorConfig config;

    public InterpreterConfig interpreterConfig;
    public ImageBuffer inputBuffer;
    public Recognizer recognizer;

    public long lastInferenceMs;

    /*=======================================================
     = 메소드
     =======================================================*/
    public final List<Recognition> recognizeImage(Bitmap bitmap) {
        // A null bitmap yields null rather than an empty list.
        if ( bitmap == null ) {
            return null;
        }

        inputBuffer.loadBitmap(bitmap);
        // Timing starts after the bitmap conversion, so lastInferenceMs covers only the setting
        // changes and the model run.
        long startMs = SystemClock.uptimeMillis();

        final InterpreterConfig options = interpreterConfig;
        final ByteBuffer input = inputBuffer.getBuffer();
        // The output map must be fetched before each run, because it replaces the arrays that
        // getRecognitions later reads.
        final Map<Integer, Object> outputs = recognizer.getOutputMap();
        // With no interpreter nothing runs and the fresh outputs stay zero, so a detection count
        // of 0 yields an empty list.
        if ( options.interpreter != null ) {
            // Apply pending NNAPI change
            if ( options.nnapiChanged ) {
                try {
                    options.interpreter.setUseNNAPI(options.useNnapi);
                    options.nnapiApplied = options.useNnapi;
                }
                catch (Exception ex) {
                    options.logger.warn(ex.getMessage(), ex);
                }
                // The flag is cleared even when applying fails, so a failed change is not retried
                // and nnapiApplied keeps its old value.
                options.nnapiChanged = false;
            }
            // Apply pending thread count change
            if ( options.threadsChanged ) {
                try {
                    options.interpreter.setNumThreads(options.numThreads);
                    options.appliedThreads = options.numThreads;
                }
                catch (Exception ex) {
                    options.logger.warn(ex.getMessage(), ex);
                }
                // In the same way, a failed thread change is dropped and appliedThreads stays
                // unchanged.
                options.threadsChanged = false;
            }
            options.interpreter.runForMultipleInputsOutputs(new Object[] { input }, outputs);
        }
        this.lastInferenceMs = SystemClock.uptimeMillis() - startMs;

        return recognizer.getRecognitions();
    }

    /*=======================================================
     = 생성자 및 getter, setter
     =======================================================*/
    public TfliteInterpreter(final Context context, final DetectorConfig config) throws IOException {
        logger = LoggerFactory.getLogger(TfliteInterpreter.class);
        this.config = config;

        interpreterConfig = new InterpreterConfig();
        // appliedThreads is still -1 here, so this only records the processor count as pending,
        // and the first recognizeImage applies it.
        interpreterConfig.setNumThreads(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        ? Runtime.getRuntime().availableProcessors()
                        : 1);

        // Model file
        final AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(config.modelPath);
        // The model is memory-mapped read-only at the asset's offset and length inside the
        // package; openFd requires the asset to be stored uncompressed.
        final FileChannel fileChannel =
                new FileInputStream(assetFileDescriptor.getFileDescriptor()).getChannel();
        final MappedByteBuffer modelFile =
                fileChannel.map(
                        FileChannel.MapMode.READ_ONLY,
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getDeclaredLength());
        // The mapping stays valid after its channel and descriptor are closed.
        fileChannel.close();
        assetFileDescriptor.close();

        // Interpreter
        interpreterConfig.interpreter = new Interpreter(
                modelFile,
                interpreterConfig.appliedThreads);

        // Label
        List<String> labels = null;
        try {
            // Labels come from a string-array resource first. When labelsResId does not resolve,
            // the asset file at labelsPath is read instead.
            labels = Arrays.asList(context.getResources().getStringArray(config.labelsResId));
        }
        catch ( Resources.NotFoundException ex ) {
            labels = readLabels(context);
        }

        // A bit depth other than 8 or 32 leaves inputBuffer and recognizer null.
        if ( config.bitDepth == 8 ) {
            inputBuffer = new ByteInputBuffer(config);
            recognizer = new SsdDetector(config.inputSize, config.numDetections, labels);
        }
        else if ( config.bitDepth == 32 ) {
            inputBuffer = new FloatInputBuffer(config);
            recognizer = new SsdDetector(config.inputSize, config.numDetections, labels);
        }
    }

    private List<String> readLabels(Context context) throws IOException {
        List<String> labels = new ArrayList<>();

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(config.labelsPath)));
        String line = null;
        // Each line of the label file becomes one label in file order, blank lines included.
        while((line = reader.readLine()) != null) {
            labels.add(line);
        }

        reader.close();
        return labels;
    }

}
