/*
 * INTERIM placeholder, not a library stand-in: CHCamera.kt reads UcamPresenter.showFullResolution,
 * and the first commit's src/main/java/com/talranex/presenter/UcamPresenter.java is not in the
 * build yet (tools/not-in-build.txt). Delete this file when that one enters the build.
 */
package com.talranex.presenter;

public class UcamPresenter {
    /** Once set, the resolution list shows every resolution the camera offers. */
    public static boolean showFullResolution = false;
}
