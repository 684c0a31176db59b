package kr.co.dalvenor.android.detector;

import kr.co.dalvenor.android.config.ModelConfig;

// Tensorflow interpreter config information
public final class DetectorConfig extends ModelConfig
{

    /*=======================================================
     = 변수 (public)
     =======================================================*/
    public int inputSize;
    /**
     * Must match the length of the model's detection outputs. It also sizes the recognition pool.
     */
    int numDetections;

    /*=======================================================
     = 생성자 및 getter, setter
     =======================================================*/
    public DetectorConfig(String modelPath, String labelsPath) {
        super(modelPath, labelsPath);

        // Sets both buffer sizes and the scale used to turn box coordinates into pixels.
        this.inputSize = 300; // Input width and height are equal
        this.numDetections = 10;
    }

}
