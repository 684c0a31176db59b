package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * Stand-in for the camera widget library (not served) and the camera device behind it. It makes
 * its own preview, a TextureView with id texture_view. a() opens the camera; field a's b() closes
 * it and d() says whether it is open. While open, the preview's getBitmap(w, h) returns the picture
 * file named by the system property camera.frame, scaled to w x h.
 */
public class CameraView extends FrameLayout {

    public final Device a = new Device();

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Preview preview = new Preview(context);
        preview.setId(R.id.texture_view);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void a() {
        a.open = true;
    }

    /** The camera device. */
    public static final class Device {

        volatile boolean open;

        public void b() {
            open = false;
        }

        public boolean d() {
            return open;
        }
    }

    final class Preview extends TextureView {

        Preview(Context context) {
            super(context);
            // Drawn in software here: an opaque TextureView would blank the screen under it.
            setOpaque(false);
        }

        /** The current frame, or null when the camera is closed or no picture is given. */
        @Override
        public Bitmap getBitmap(int width, int height) {
            String path = System.getProperty("camera.frame");
            if (!a.d() || path == null) {
                return null;
            }
            Bitmap picture = BitmapFactory.decodeFile(path);
            if (picture == null) {
                return null;
            }
            Bitmap frame = Bitmap.createScaledBitmap(picture, width, height, true);
            if (frame != picture) {
                picture.recycle();
            }
            return frame;
        }
    }
}
