/*
 * Builds the paints that ResultOverlayView uses for detections. Boxes get a 2 dp outline paint
 * with round caps and joins; its red colour is replaced per box when the overlay draws. Labels get
 * a TextPaints pair sized at 18 dp. Both sizes are converted from dp to pixels with the device's
 * display metrics, so they keep the same physical size across screen densities.
 */
package kr.co.dalvenor.android.tflite.objectdetector;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

import kr.co.dalvenor.android.tflite.paint.TextPaints;

public final class OverlayStyle {

    final Paint boxPaint;
    final TextPaints labelPaints;

    public OverlayStyle(Context context) {
        boxPaint = new Paint();
        boxPaint.setColor(Color.RED);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()));
        boxPaint.setStrokeCap(Paint.Cap.ROUND);
        boxPaint.setStrokeJoin(Paint.Join.ROUND);
        boxPaint.setStrokeMiter(100);

        labelPaints = new TextPaints(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                18, context.getResources().getDisplayMetrics()));
    }
}
