/*
 * Drives MainActivity under Robolectric through create, layout, resume, pause and destroy,
 * checking the view wiring, the detection loop, the status text, overlay drawing, the camera
 * permission flow and the release of resources. A picture file named by the camera.frame property
 * becomes the camera frame. The Interpreter here reports one box around the pixels that differ
 * from the top-left pixel, so a red rectangle on white gives a known detection. The loop runs on a
 * HandlerThread owned by activity.detector: tests idle that thread's looper to run a pass, then
 * the main looper to apply the result it posted.
 */
package kr.co.dalvenor.android.tflite.objectdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.dalvenor.android.config.InterpreterConfig;
import kr.co.dalvenor.android.detector.ByteInputBuffer;
import kr.co.dalvenor.android.detector.DetectorConfig;
import kr.co.dalvenor.android.detector.DetectorRulesTest;
import kr.co.dalvenor.android.detector.ImageBuffer;
import kr.co.dalvenor.android.detector.Recognition;
import kr.co.dalvenor.android.detector.Recognizer;
import kr.co.dalvenor.android.detector.TfliteInterpreter;
import kr.co.dalvenor.android.tflite.model.DetectorHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * The preview returns no frame while this property is unset, so clearing it keeps later tests
     * from reading this test's picture.
     */
    @After
    public void clearFrame() {
        System.clearProperty("camera.frame");
    }

    private static void grantCamera() {
        // Grants CAMERA to the application; a test calls this before building the activity when
        // resume must open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void startShowsViewsAndBuildsTheDetector() throws Exception {
        // Only create runs here, so the views and the detector exist but no worker thread has been
        // started.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        // The toolbar is the action bar: it shows the activity's title.
        assertEquals(activity.getString(R.string.app_name),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertSame(activity.cameraView, activity.findViewById(R.id.camera));
        assertSame(activity.cameraView, activity.textureView.getParent());
        assertSame(activity.findViewById(R.id.result_overlay), activity.overlayView);
        assertSame(activity.findViewById(R.id.targetImageView), activity.imageView);
        assertSame(activity.findViewById(R.id.infoTextView), activity.infoView);

        // The default configuration packs byte input, and the labels come from the string array
        // resource, whose first entry is the placeholder that the class shift skips.
        TfliteInterpreter tflite = activity.detector.detector;
        assertTrue(tflite.inputBuffer instanceof ByteInputBuffer);
        assertEquals(R.array.string_array_lables, activity.detector.modelAssets.labelsResId);
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.string_array_lables)),
                DetectorRulesTest.labelsOf(tflite.recognizer));
        assertEquals("???", ((List) DetectorRulesTest.labelsOf(tflite.recognizer)).get(0));
    }

    @Test
    public void loopPassDetectsTheRectangleAndShowsTheFrame() throws Exception {
        // A 320x414 picture with a rectangle at (80, 100)-(200, 220), on a white ground.
        Bitmap picture = Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888);
        // The top-left pixel is white, so the detected box is exactly the red rectangle; red fills
        // that box completely, giving a score of 1, above the cut.
        picture.eraseColor(Color.WHITE);
        new Canvas(picture).drawRect(80, 100, 200, 220, paint(Color.RED));
        // PNG at quality 100 is lossless, so the rectangle's edges survive decoding.
        File file = File.createTempFile("frame", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.frame", file.getPath());

        grantCamera();
        // Laid out before resume, so the first pass captures a preview of its real size.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().visible().resume().get();
        // Idling the worker runs the first queued pass; idling the main looper then delivers the
        // results, frame and status that the pass posted.
        Looper worker = activity.detector.thread.getLooper();
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();

        // The preview is 320 wide: the frame is the picture scaled by 300 / 320 in x and by
        // 388 / 414 in y (shorter side to 300), cropped to its top-left 300x300.
        float sx = 300f / 320, sy = 388f / 414;
        // Width 320 is the shorter side, so capture asks for a height of 414 × 300 / 320 = 388.1,
        // taken as 388. The tolerance of 2 px absorbs that rounding and the filtered scaling.
        List<Recognition> results = activity.overlayView.results;
        assertEquals(1, results.size());
        // Class 0 maps to the label that follows the placeholder.
        assertEquals("person", results.get(0).title);
        RectF box = results.get(0).location;
        assertEquals(80 * sx, box.left, 2);
        assertEquals(100 * sy, box.top, 2);
        assertEquals(200 * sx, box.right, 2);
        assertEquals(220 * sy, box.bottom, 2);
        Bitmap frame = ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
        assertEquals(300, frame.getWidth());
        assertEquals(300, frame.getHeight());
        // The shown frame is kept as lastBitmap, which the next pass recycles.
        assertSame(frame, activity.lastBitmap);
        // The paused clock gives a time of 0, which writes no status lines.
        assertEquals("", activity.infoView.getText().toString());
        // The thread count reached the interpreter on its first run.
        assertEquals(Runtime.getRuntime().availableProcessors(),
                activity.detector.detector.interpreterConfig.appliedThreads);
        // After the first run has applied the thread count, no change remains pending.
        assertFalse(activity.detector.detector.interpreterConfig.threadsChanged);

        // The next pass, a second later, replaces the frame and recycles the previous one.
        shadowOf(worker).idleFor(Duration.ofSeconds(1));
        // Advancing the worker by one second runs the repeated pass; main idle then shows its
        // frame and recycles the old one.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(frame.isRecycled());
        assertNotSame(frame, activity.lastBitmap);
    }

    @Test
    public void publishResultWritesStatusLinesForAPositiveTime() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // appliedThreads is the value printed on the Threads line.
        activity.detector.detector.interpreterConfig.appliedThreads = 4;

        // A null bitmap and an empty result list isolate the status text; because 25 ms is above
        // 0, all three lines are written.
        activity.detector.publishResult(null, new ArrayList<>(), 25);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Processing time: 25 ms\nNNAPI: disabled\nThreads: 4",
                activity.infoView.getText().toString());
    }

    @Test
    public void overlayScalesColoursAndLabelsEachBox() {
        // With a null attribute set and no layout, the overlay is drawn straight onto a canvas
        // that records calls.
        ResultOverlayView overlay = new ResultOverlayView(RuntimeEnvironment.getApplication(), null);
        Recognition titled = new Recognition(0, "person", new RectF(30, 60, 90, 150));
        titled.confidence = 87;
        Recognition untitled = new Recognition(1, "", new RectF(0, 0, 30, 30));
        untitled.confidence = 60;
        overlay.results = Arrays.asList(titled, untitled);
        // Results are in a 300 px square, so drawing onto a canvas 600 wide doubles every
        // coordinate.
        overlay.setOutputImageSize(300);

        List<String> calls = new ArrayList<>();
        // A 600x900 view: scale = 600 / 300.
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                calls.add(rect.toShortString() + " r" + rx + " #" + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                calls.add(text + " @" + x + "," + y);
            }
        };
        overlay.draw(canvas);

        // (30, 60, 90, 150) × 2 is (60, 120, 180, 300). The radii 15 and 7.5 are an eighth of the
        // scaled widths 120 and 60. Each label is drawn twice at x = left + radius and y = bottom,
        // an empty title leaves just the percentage, and the two boxes get different colours.
        assertEquals(Arrays.asList(
                "[60.0,120.0][180.0,300.0] r15.0 #ff0000ff",
                "person (87%) @75.0,300.0", "person (87%) @75.0,300.0",
                "[0.0,0.0][60.0,60.0] r7.5 #ffff0000",
                "60% @7.5,60.0", "60% @7.5,60.0"), calls);
    }

    @Test
    public void resumeWithoutPermissionAsksWithRequestCode1() {
        // Without a grant, resume asks for CAMERA with request code 1 and starts neither the
        // worker thread nor the camera; a.d() reports whether the camera device is open.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        assertNull(activity.detector.thread);
        assertFalse(activity.cameraView.a.d());
    }

    @Test
    public void afterARefusalTheDialogExplainsAndItsButtonsAskOrToast() {
        // With the rationale flag set, resume shows the explanation dialog instead of requesting
        // the permission straight away.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity activity = controller.get();

        AlertDialog dialog = shownDialog(activity);
        assertEquals(activity.getString(R.string.camera_permission_confirmation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The positive button requests the permission with code 1; idling the main looper runs
        // what the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The permission is still not granted, so pausing and resuming shows the dialog again; its
        // negative button shows the refusal toast.
        controller.pause().resume();
        shownDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.camera_permission_not_granted),
                ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog shownDialog(MainActivity activity) {
        // Idling first lets the fragment transaction commit, so the fragment tagged "dialog" can
        // be found.
        shadowOf(Looper.getMainLooper()).idle();
        PermissionDialog fragment =
                (PermissionDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void permissionAnswersToastOnRefusalThrowOnMalformedAndStartAfterGrant() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity activity = controller.get();
        String[] camera = {Manifest.permission.CAMERA};

        // A denial shows exactly one toast, and an empty results array for one permission throws a
        // RuntimeException.
        activity.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.camera_permission_not_granted),
                ShadowToast.getTextOfLatestToast());
        try {
            activity.onRequestPermissionsResult(1, camera, new int[0]);
            fail();
        } catch (RuntimeException expected) {
            // one permission and one result are expected
        }

        // The grant is recorded before the result arrives, so after pause and resume the camera
        // opens and the worker runs, and no further toast appears.
        grantCamera();
        activity.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, ShadowToast.shownToastCount());
        controller.pause().resume();
        assertTrue(activity.cameraView.a.d());
        assertTrue(activity.detector.thread.isAlive());
        // Pausing stops the worker thread so that it does not outlive the test.
        controller.pause();
    }

    @Test
    public void pauseStopsCameraAndWorkerAndResumeStartsThemAgain() {
        grantCamera();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity activity = controller.get();
        // Kept to show that resume creates a fresh thread rather than reusing this one.
        HandlerThread first = activity.detector.thread;
        assertTrue(activity.cameraView.a.d());

        // Pause closes the camera, ends the thread and clears thread, handler and running.
        controller.pause();
        assertFalse(activity.cameraView.a.d());
        assertFalse(first.isAlive());
        assertNull(activity.detector.thread);
        assertNull(activity.detector.handler);
        assertFalse(activity.detector.running);

        controller.resume();
        assertTrue(activity.cameraView.a.d());
        assertNotSame(first, activity.detector.thread);
        assertTrue(activity.detector.thread.isAlive());
        assertTrue(activity.detector.running);
        controller.pause();
    }

    @Test
    public void aModelThatFailsToLoadLeavesThePreviewRunningWithoutDetection() {
        grantCamera();
        // DetectorHolder.getInstance() returns one shared config, so the path changed here must be
        // restored in finally for the tests that follow.
        DetectorConfig assets = DetectorHolder.getInstance().modelAssets;
        String modelPath = assets.modelPath;
        assets.modelPath = "missing.tflite";
        try {
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).create().start().resume();
            // The model fails to load, so detector stays null, yet the camera still opens on
            // resume and closes on pause.
            assertNull(controller.get().detector);
            assertTrue(controller.get().cameraView.a.d());
            controller.pause();
            assertFalse(controller.get().cameraView.a.d());
            controller.stop().destroy();
        } finally {
            assets.modelPath = modelPath;
        }
    }

    @Test
    public void destroyReleasesEachPartOnItsOwn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        TfliteInterpreter tflite = activity.detector.detector;
        InterpreterConfig config = tflite.interpreterConfig;
        List<String> released = new ArrayList<>();
        // A release that fails stops neither the clearing of its field nor the next step.
        tflite.inputBuffer = new ImageBuffer() {
            public ByteBuffer getBuffer() { return null; }
            public void loadBitmap(Bitmap bitmap) { }
            public void release() { released.add("input"); throw new IllegalStateException(); }
        };
        tflite.recognizer = new Recognizer() {
            public Map<Integer, Object> getOutputMap() { return null; }
            public List<Recognition> getRecognitions() { return null; }
            public void close() { released.add("output"); }
        };

        activity.onDestroy();

        // After destroy, the interpreter and its config are cleared, and the input release ran
        // before the recognizer was closed.
        assertNull(config.interpreter);
        assertNull(tflite.interpreterConfig);
        assertEquals(Arrays.asList("input", "output"), released);
        assertNull(tflite.inputBuffer);
        assertNull(tflite.recognizer);
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }
}
