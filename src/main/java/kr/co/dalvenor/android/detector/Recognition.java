package kr.co.dalvenor.android.detector;

import android.graphics.RectF;

/**
 * The id is the slot in the detector's pool. The fields are overwritten in place on each
 * inference.
 */
public final class Recognition
{

    /*=======================================================
     = 변수 (public)
     =======================================================*/
    private int id;
    public String title;     // recognition title or classification title
    /**
     * Whole percent, truncated from the score.
     */
    public byte confidence;  // 0 ~ 100
    public RectF location;   // bounded box for recognition or detection

    /*=======================================================
     = 생성자 및 getter, setter
     =======================================================*/
    public Recognition(
            final int id,
            final String title,
            final RectF location) {

        this.id = id;
        this.title = title;
        this.confidence = 0;
        this.location = location;
    }

}
