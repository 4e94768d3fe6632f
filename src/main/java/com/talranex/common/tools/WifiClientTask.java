package com.talranex.common.tools;

/**
 * The transfer of files to the teacher's computer in EDU builds. This flavor has no classroom, so
 * only the kinds of file (the suffix the teacher's side files them under) are here.
 */
public class WifiClientTask {
    public enum FileNameSuffix {
        HOMEWORK_PICTURE
    }
}
