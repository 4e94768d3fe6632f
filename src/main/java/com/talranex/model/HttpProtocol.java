package com.talranex.model;

import java.util.List;

/** The HTTP camera protocol's tables and parameter keys. */
public class HttpProtocol {
    public enum Parameter {
        ;
        /** The exposure times of the current camera type, set by CameraType. */
        public static List<Float> exposureTimeList;
    }
}
