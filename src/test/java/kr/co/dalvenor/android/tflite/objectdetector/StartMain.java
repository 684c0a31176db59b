package kr.co.dalvenor.android.tflite.objectdetector;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import kr.co.dalvenor.android.detector.Recognition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README), not a test: runs MainActivity in Robolectric, the host, with
 * CAMERA granted, lets the detection loop make one pass on the picture named by -Dcamera.frame,
 * prints the status text and each detection, and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Laid out before resume, so the first pass captures a preview of its real size.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().visible().resume().get();
        shadowOf(activity.detector.thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("status: " + activity.infoView.getText());
        List<Recognition> results = activity.overlayView.results;
        System.out.println("detections: " + (results == null ? 0 : results.size()));
        if (results != null) {
            for (Recognition result : results) {
                System.out.println(result.title + " " + result.confidence + "% "
                        + result.location.toShortString());
            }
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
