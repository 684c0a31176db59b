/*
 * Contract for a model's output holders and their decoding into recognitions.
 */
package kr.co.dalvenor.android.detector;

import java.util.List;
import java.util.Map;

public interface Recognizer {

    Map<Integer, Object> getOutputMap();
    List<Recognition> getRecognitions();
    void close();

}
