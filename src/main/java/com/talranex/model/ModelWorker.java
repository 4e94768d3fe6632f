package com.talranex.model;

/** Work done off the main thread for a model. */
public class ModelWorker {
    /** Turns the raw bytes a model received into the object it hands on. */
    public interface AsyncWorker {
        Object doInBackground(byte[] bytes);
    }
}
