/*
 * Hosts the camera preview and the detection loop. onCreate finds the views and builds an
 * ActivityDetector. onResume checks the camera permission, calls into the camera view, then starts
 * a HandlerThread, its Handler and the first loop post. onPause quits and joins that thread and
 * clears running. onDestroy closes the interpreter, input buffer and recognizer. Its
 * package-private fields are read across threads by ActivityDetector, CaptureTask and
 * ResultUpdater.
 */
package kr.co.dalvenor.android.tflite.objectdetector;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.cameraview.CameraView;

import java.io.IOException;

import kr.co.dalvenor.android.config.InterpreterConfig;
import kr.co.dalvenor.android.detector.TfliteInterpreter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainActivity extends AppCompatActivity {

    /**
     * logger
     */
    final Logger logger = LoggerFactory.getLogger(MainActivity.class);

    /**
     * View
     */
    TextView infoView;
    ImageView imageView;
    CameraView cameraView;
    /**
     * Null when the model failed to load, which is why onResume, onPause and onDestroy each check
     * it before use.
     */
    DetectionLoop detector;
    TextureView textureView;
    ResultOverlayView overlayView;

    /**
     * Bitmap 리소스 모니터링용
     */
    Bitmap lastBitmap = null;

    /**
     * Info 출력용
     */
    StringBuilder statusBuilder = new StringBuilder();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        cameraView = findViewById(R.id.camera);
        try {
            // Looked up inside the camera view; ActivityDetector and CaptureTask capture frames
            // from this view.
            textureView = cameraView.findViewById(R.id.texture_view);
            overlayView = findViewById(R.id.result_overlay);
            imageView = findViewById(R.id.targetImageView);
            infoView = findViewById(R.id.infoTextView);
            // Builds the model interpreter. An IOException here is logged and reported instead of
            // ending the activity; detector then stays null.
            detector = new ActivityDetector(this, this);
        } catch (final IOException e) {
            logger.error(e.getMessage(), e);
            Crashlytics.logException(e);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // 모델 리소스 해제
        if (detector == null) {
            return;
        }
        // Releases three resources in independent blocks. Each block catches its own exception and
        // nulls its field in finally, so a failing close does not skip the later ones, and a field
        // that is already null is passed over.
        TfliteInterpreter tflite = detector.detector;
        if (tflite.interpreterConfig != null) {
            try {
                InterpreterConfig config = tflite.interpreterConfig;
                if (config.interpreter != null) {
                    // The inner finally always clears config.interpreter, and the outer finally
                    // always drops interpreterConfig, even when the close throws.
                    try {
                        config.interpreter.close();
                    } catch (Exception e) {
                        config.logger.warn(e.getMessage(), e);
                    } finally {
                        config.interpreter = null;
                    }
                }
            } catch (Exception e) {
                tflite.logger.warn(e.getMessage(), e);
            } finally {
                tflite.interpreterConfig = null;
            }
        }
        if (tflite.inputBuffer != null) {
            try {
                tflite.inputBuffer.release();
            } catch (Exception e) {
                tflite.logger.warn(e.getMessage(), e);
            } finally {
                tflite.inputBuffer = null;
            }
        }
        if (tflite.recognizer != null) {
            try {
                tflite.recognizer.close();
            } catch (Exception e) {
                tflite.logger.warn(e.getMessage(), e);
            } finally {
                tflite.recognizer = null;
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Without CAMERA permission, shows the rationale dialog when Android says one is due,
        // otherwise requests directly. Either way this resume starts neither preview nor
        // detection, and a later onResume repeats the check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                PermissionDialog.newInstance(new String[]{Manifest.permission.CAMERA})
                        .show(getSupportFragmentManager(), "dialog");
            } else {
                // Request code 1 matches the code PermissionDialog puts in its bundle and the only
                // code onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
            return;
        }

        cameraView.a();
        // Without a model (it failed to load in onCreate) the preview runs with no detection.
        if (detector == null) {
            return;
        }

        // A fresh thread and handler are built on each resume, because onPause quits and discards
        // them. running is set under the lock before the first post, so the first pass sees it
        // true.
        detector.thread = new HandlerThread("ObjectDetectorManager");
        detector.thread.start();
        detector.handler = new Handler(detector.thread.getLooper());
        synchronized (detector.lock) {
            detector.running = true;
        }
        detector.handler.post(detector.loop);
    }

    @Override
    public final void onPause() {
        cameraView.a.b();

        if (detector != null && detector.thread != null) {
            // quitSafely, from API 18, still runs messages already due before the looper stops;
            // quit drops pending messages. A pass in progress finishes first, since the looper
            // stops only between messages, and join waits for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                detector.thread.getLooper().quitSafely();
            } else {
                detector.thread.getLooper().quit();
            }
            try {
                detector.thread.join();
                detector.thread = null;
                detector.handler = null;
                // running is cleared only after the thread has ended. If join is interrupted, the
                // thread, handler and flag keep their values.
                synchronized (detector.lock) {
                    detector.running = false;
                }
            } catch (final InterruptedException e) {
                // 인터럽트 시 무시
            }
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                 @NonNull int[] grantResults) {
        // Only request code 1 is handled. The length check expects exactly the single CAMERA
        // permission that was asked for, and a denial only shows a toast.
        if (requestCode == 1) {
            if (permissions.length != 1 || grantResults.length != 1) {
                throw new RuntimeException("Error on requesting camera permission.");
            }
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.camera_permission_not_granted,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
