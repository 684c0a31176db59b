/*
 * Lazily creates one shared holder whose modelAssets names the model file and the label file.
 * DetectionLoop reads this config and sets labelsResId on it, so loops built from the holder work
 * on the same config object.
 */
package kr.co.dalvenor.android.tflite.model;

import kr.co.dalvenor.android.detector.DetectorConfig;

public final class DetectorHolder {

    public final DetectorConfig modelAssets = new DetectorConfig("detect.tflite", "labelmap.txt");

    private static DetectorHolder instance;

    private DetectorHolder() {
    }

    public static DetectorHolder getInstance() {
        if (instance == null) synchronized (DetectorHolder.class) {
            if (instance == null) instance = new DetectorHolder();
        }
        return instance;
    }

}
