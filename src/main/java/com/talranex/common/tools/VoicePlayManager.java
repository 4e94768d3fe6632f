package com.talranex.common.tools;

import android.content.Context;
import android.media.MediaActionSound;

/** Plays the camera's sounds: the shutter sound of a snapshot (the system's shutter click). */
public class VoicePlayManager {
    private static VoicePlayManager sInstance;
    private final MediaActionSound sound = new MediaActionSound();

    private VoicePlayManager() {
        sound.load(MediaActionSound.SHUTTER_CLICK);
    }

    public static synchronized VoicePlayManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VoicePlayManager();
        }
        return sInstance;
    }

    public void playSnapshotSound() {
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }
}
