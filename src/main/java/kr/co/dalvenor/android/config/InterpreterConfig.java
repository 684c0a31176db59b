package kr.co.dalvenor.android.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tensorflow.lite.Interpreter;

// Tensorflow interpreter config information
public class InterpreterConfig
{

    /*=======================================================
     = 변수
     =======================================================*/
    public final Logger logger;
    /**
     * Null means recognizeImage skips inference and returns no detections.
     */
    public Interpreter interpreter;

    // if it's true, nnapi status has been changed
    public boolean nnapiChanged;
    // if it's true, nnapi status has been applied
    public boolean nnapiApplied;
    // if it's true, interpreter will use NNAPI
    public boolean useNnapi;

    // if it's true, thread count has been changed
    public boolean threadsChanged;
    // applied thread count
    public int appliedThreads;
    // requested thread count
    public int numThreads;

    /*=======================================================
     = 메소드
     =======================================================*/
    /**
     * Requests a thread count; it is applied on the next run of the interpreter.
     *
     * @param threads thread count
     */
    public final void setNumThreads(int threads) {
        // Asking for the count already applied withdraws any pending change. The value is only
        // recorded here; recognizeImage applies it and clears threadsChanged.
        if ( appliedThreads == threads ) {
            threadsChanged = false;
            return;
        }

        numThreads = threads;
        threadsChanged = true;
    }

    /*=======================================================
     = 생성자 및 getter, setter
     =======================================================*/
    public InterpreterConfig() {
        this.logger = LoggerFactory.getLogger(InterpreterConfig.class);

        this.interpreter = null;
        this.nnapiChanged = false;
        this.nnapiApplied = false;
        this.useNnapi = false;
        this.threadsChanged = false;
        // -1 means no count has been applied or requested yet, so any first request counts as a
        // change.
        this.appliedThreads = -1;
        this.numThreads = -1;
    }

}
