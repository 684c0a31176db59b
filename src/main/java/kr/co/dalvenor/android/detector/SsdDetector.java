/*
 * Decodes the four outputs of an SSD-style detection model into Recognition objects. Each run
 * follows a fixed order: getOutputMap allocates fresh output arrays and hands them out by output
 * index, the interpreter fills them, and getRecognitions reads those same arrays. Recognitions
 * come from a pool built once in the constructor, one per detection slot. The returned list is
 * reused too, so each call overwrites the objects and the list from the call before.
 */
package kr.co.dalvenor.android.detector;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsdDetector implements Recognizer
{

    /*=======================================================
     = 변수 (private)
     =======================================================*/
    private final Logger logger;

    private final int numDetections;
    private int imageSize;
    private float[][][] locations;
    private float[][] classes;
    private float[][] scores;
    private float[] detectionCount;
    private List<String> labels;
    private List<Recognition> recognitionPool;
    private List<Recognition> results;

    /*=======================================================
     = 메소드 (interface implement)
     =======================================================*/
    @Override
    public final Map<Integer, Object> getOutputMap() {
        /*
         * Box Locations [1, NUM_DETECTIONS, 4]
         * Classes Number Per Box [1, NUM_DETECTIONS]
         * Score Number Per Box [1, NUM_DETECTIONS]
         */
        this.locations = new float[1][numDetections][4];
        this.classes = new float[1][numDetections];
        this.scores = new float[1][numDetections];
        this.detectionCount = new float[1];

        // Keys match the model's output indices. The arrays are replaced on every call, so the
        // fields point at whatever the latest run fills.
        Map<Integer, Object> output = new HashMap<>();
        output.put(0, this.locations); // each output is keyed by its index
        output.put(1, this.classes);
        output.put(2, this.scores);
        output.put(3, this.detectionCount);

        return output;
    }

    @Override
    public final List<Recognition> getRecognitions() {
        results.clear();
        // The model's reported count bounds the loop and must not exceed numDetections, the size
        // of the arrays and the pool.
        for (int index = 0; index < (int) detectionCount[0]; index++ ) {
            // skip detections below the score threshold
            final float score = scores[0][index];
            // Detections scoring under 0.6 are skipped, and their pool slot keeps its old values.
            if ( score < 0.6f ) {
                continue;
            }

            final Recognition object = recognitionPool.get(index);
            // Box rows hold top, left, bottom, right as fractions of the image, while RectF takes
            // left, top, right, bottom. For example, [0.1, 0.2, 0.5, 0.6] at imageSize 300 becomes
            // (60, 30, 180, 150).
            object.location.set(
                    locations[0][index][1] * imageSize,
                    locations[0][index][0] * imageSize,
                    locations[0][index][3] * imageSize,
                    locations[0][index][2] * imageSize);
            // Class ids are offset by one into the label list, so class 0 reads the second label.
            object.title = labels.get((int)classes[0][index] + 1);
            // A score of 0.87 becomes confidence 87 after truncation.
            object.confidence = (byte) (score * 100.0f);

            results.add(object);
        }

        return results;
    }

    @Override
    public final void close() {
        // Drops the pool, the result list and the output arrays. getRecognitions depends on the
        // result list, so call it only before close.
        if ( recognitionPool != null ) {
            try {
                recognitionPool.clear();
            }
            catch (Exception ex ) {
                logger.warn(ex.getMessage(), ex);
            }
            finally {
                recognitionPool = null;
            }
        }

        if ( results != null ) {
            try {
                results.clear();
            }
            catch (Exception ex) {
                logger.warn(ex.getMessage(), ex);
            }
            finally {
                results = null;
            }
        }

        if ( locations != null ) {
            locations = null;
        }
        if ( classes != null ) {
            classes = null;
        }
        if ( scores != null ) {
            scores = null;
        }
        if ( detectionCount != null ) {
            detectionCount = null;
        }
    }


    /*=======================================================
     = 생성자 및 getter, setter
     =======================================================*/
    protected SsdDetector(final int imageSize, final int numDetections, final List<String> labels) {
        logger = LoggerFactory.getLogger(SsdDetector.class);

        this.imageSize = imageSize;
        this.numDetections = numDetections;

        this.labels = labels;

        locations = new float[1][this.numDetections][4];
        classes = new float[1][this.numDetections];
        scores = new float[1][this.numDetections];
        detectionCount = new float[1];

        recognitionPool = new ArrayList<>(this.numDetections);
        results = new ArrayList<>(this.numDetections);

        for ( int index = 0; index < this.numDetections; ++index ) {
            recognitionPool.add(new Recognition(index, "", new RectF()));
        }
    }

}
