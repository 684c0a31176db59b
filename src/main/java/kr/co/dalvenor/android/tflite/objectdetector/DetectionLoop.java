/*
 * Base class for the periodic detection loop. It builds a TfliteInterpreter from the shared model
 * config and holds the thread, handler, lock and running flag. MainActivity creates these in
 * onResume and tears them down in onPause. On each tick DetectionRunnable reads these fields and
 * calls the three abstract hooks: capture a frame, publish results and check the camera state.
 */
package kr.co.dalvenor.android.tflite.objectdetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.util.List;

import kr.co.dalvenor.android.detector.DetectorConfig;
import kr.co.dalvenor.android.detector.Recognition;
import kr.co.dalvenor.android.detector.TfliteInterpreter;
import kr.co.dalvenor.android.tflite.model.DetectorHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DetectionLoop {

    private final Logger logger = LoggerFactory.getLogger(DetectionLoop.class);
    /**
     * 분류작업용 thread
     */
    HandlerThread thread;

    /**
     * 분류작업을 위한 {@link Handler}
     */
    Handler handler;

    /**
     * Running 여부동기화용 객체
     */
    final Object lock = new Object();

    /**
     * 구현체에서 이 필드를 확인해서 현재 분류작업이 활성상태인지 판단하고 처리한다.
     */
    boolean running = false;

    /**
     * 분류작업을 수행할 {@linkplain Runnable}
     */
    Runnable loop = new DetectionRunnable(this);

    /**
     * The config comes from the DetectorHolder singleton, so the labelsResId write in the
     * constructor changes that shared object.
     */
    DetectorConfig modelAssets = DetectorHolder.getInstance().modelAssets;

    /**
     * {@linkplain TfliteInterpreter} 구현체
     */
    TfliteInterpreter detector;

    public DetectionLoop(Context context) throws IOException {
        // Set before the interpreter is built, so TfliteInterpreter receives a config that already
        // carries the label array resource.
        modelAssets.labelsResId = R.array.string_array_lables;
        detector = new TfliteInterpreter(context, modelAssets);
    }

    public abstract Bitmap captureBitmap(int inputSize);

    public abstract void publishResult(Bitmap bitmap, List<Recognition> results, long inferenceMs);

    public abstract boolean isRunning();

}
