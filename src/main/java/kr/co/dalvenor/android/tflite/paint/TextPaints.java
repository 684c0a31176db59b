/*
 * Pair of text paints for outlined labels. One is a white fill paint; the other is black and fills
 * and strokes at one eighth of the text size, for example 6 px for 48 px text. Drawing
 * outlinePaint first and fillPaint over it gives white text with a black border. Both paints are
 * fully opaque with anti-aliasing off.
 */
package kr.co.dalvenor.android.tflite.paint;

import android.graphics.Color;
import android.graphics.Paint;

public final class TextPaints {

    /**
     * Text 출력용 {@link Paint}
     */
    public final Paint fillPaint;
    /**
     * Text 출력용 {@link Paint}
     */
    public final Paint outlinePaint;
    /**
     * {@link TextPaints#fillPaint}, {@link TextPaints#outlinePaint}에 셋팅된 Text size
     */
    private final float textSize;

    public TextPaints(float textSize) {
        fillPaint = new Paint();
        fillPaint.setTextSize(textSize);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(false);
        fillPaint.setAlpha(255);

        outlinePaint = new Paint();
        outlinePaint.setTextSize(textSize);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setStrokeWidth(textSize / 8);
        outlinePaint.setAntiAlias(false);
        outlinePaint.setAlpha(255);

        this.textSize = textSize;
    }

}
