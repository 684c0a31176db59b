package kr.co.dalvenor.android.config;

// Tensorflow interpreter config information
public class ModelConfig
{

    /*=======================================================
     = 변수 (public)
     =======================================================*/
    // Model file path
    public String modelPath;
    // Input bit depth
    public int bitDepth;
    // Label file location
    public String labelsPath;
    /**
     * Labels are read from this resource first. labelsPath is read only when the resource is not
     * found; the default 0 leads to that fallback.
     */
    public int labelsResId;

    /*=======================================================
     = 생성자 및 getter, setter
     =======================================================*/
    public ModelConfig(final String modelPath, final String labelsPath) {
        this.modelPath = modelPath;
        // Only 8 (byte input) and 32 (float input) give a working detector.
        this.bitDepth = 8;
        this.labelsPath = labelsPath;
    }

}
