package com.talranex.model;

/** The video settings a camera reports for CWJSONGetVideo and takes back with CWJSONSetVideo. */
public class CWJSONSetVideo {
    public int DayToNightModel;
    public int HlcStrength;
    public int DefogStrength;
}
