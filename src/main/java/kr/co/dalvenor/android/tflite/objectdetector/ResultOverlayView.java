/*
 * Custom view that draws detection boxes and labels over the camera preview. The detection thread
 * stores a result list in results and calls setOutputImageSize with the model input size. draw
 * scales each box from that square input space to the view by one uniform factor, picks the box
 * colour from a fixed palette by index, and writes each label twice, outline first and fill on
 * top. The transform is recomputed only when the input size or the canvas size changes.
 */
package kr.co.dalvenor.android.tflite.objectdetector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.Locale;

import kr.co.dalvenor.android.detector.Recognition;
import kr.co.dalvenor.android.tflite.paint.TextPaints;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultOverlayView extends View {

    /**
     * 15 colours: box i uses colors[i % 15], so the 16th box in a list reuses the first colour.
     */
    private static final int[] colors = new int[]{
            Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW,
            Color.CYAN, Color.MAGENTA, Color.WHITE,
            Color.parseColor("#55FF55"), Color.parseColor("#FFA500"),
            Color.parseColor("#FF8888"), Color.parseColor("#AAAAFF"),
            Color.parseColor("#FFFFAA"), Color.parseColor("#55AAAA"),
            Color.parseColor("#AA33AA"), Color.parseColor("#0D0068")
    };

    /**
     * logger
     */
    private final Logger logger = LoggerFactory.getLogger(ResultOverlayView.class);

    private final OverlayStyle style;
    /**
     * -1 means not yet known, and updateTransform does nothing until the input size and both view
     * dimensions are set.
     */
    private int outputImageSize = -1;
    private int viewWidth = -1;
    private int viewHeight = -1;
    /**
     * Starts as identity, so boxes are drawn unscaled until both sizes are known.
     */
    private Matrix transform = new Matrix();
    List<Recognition> results = null;

    public ResultOverlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        style = new OverlayStyle(context);
    }

    private void updateTransform() {
        if (outputImageSize == -1) return;

        if (viewWidth == -1 || viewHeight == -1) return;

        // Scales by the shorter view side, with no translation. For example, a 300 input and a
        // 1080×1920 view give 3.6, so a box (10,20,110,220) maps to (36,72,396,792).
        float scale = Math.min(viewWidth, viewHeight) / ((float) outputImageSize);

        transform.reset();
        transform.postScale(scale, scale);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        // Nothing is drawn over the view until the first result list arrives.
        if (results == null) return;

        // The canvas size is compared on every draw, so a resize rebuilds the transform on the
        // next frame.
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        if(viewWidth != w || viewHeight != h) {
            viewWidth = w;
            viewHeight = h;
            updateTransform();
        }

        int i = 0;
        for (final Recognition result : results) {
            // Copies the location so mapRect does not alter the Recognition's own rectangle.
            RectF location = new RectF(result.location);

            transform.mapRect(location);

            String title;
            if (!TextUtils.isEmpty(result.title)) {
                // For example, title "cup" with confidence 87 gives "cup (87%)"; an empty title
                // gives just "87%".
                title = String.format(Locale.getDefault(), "%s (%d%%)", result.title, result.confidence);
            } else {
                title = String.format(Locale.getDefault(), "%d%%", result.confidence);
            }

            // 박스와 라벨 출력
            style.boxPaint.setColor(colors[i % colors.length]);
            // The corner radius is one eighth of the shorter side: a 360×720 box gets 45, and its
            // label starts 45 px inside the left edge, on the bottom line.
            float corner = Math.min(location.width(), location.height()) / 8.0F;
            canvas.drawRoundRect(location, corner, corner, style.boxPaint);
            TextPaints labelPaints = style.labelPaints;
            float textLeft = location.left + corner;
            float textBottom = location.bottom;
            // The outline is drawn first and the fill over it, which leaves the text with a border
            // in the outline colour.
            canvas.drawText(title, textLeft, textBottom, labelPaints.outlinePaint);
            canvas.drawText(title, textLeft, textBottom, labelPaints.fillPaint);
            i++;
        }
    }

    /**
     * An unchanged size returns early, so the per-frame call from ActivityDetector rebuilds the
     * transform only when the size changes.
     */
    public void setOutputImageSize(final int outputImageSize) {
        if (this.outputImageSize == outputImageSize) return;
        this.outputImageSize = outputImageSize;
        updateTransform();
    }

}
