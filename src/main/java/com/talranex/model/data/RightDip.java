package com.talranex.model.data;

/**
 * One entry of the resolution list (the right-hand list of the camera screen): the label shown,
 * whether it is the selected one, whether it can be chosen, its size, frame rate and the camera's
 * id (or position) for it.
 */
public class RightDip {
    public String mName;
    public boolean mIsRadio;
    public boolean mIsEnable;
    public int w;
    public int h;
    public int f;
    public int i;

    public RightDip(String name, boolean isRadio, boolean isEnable, int w, int h, int f, int i) {
        this.mName = name;
        this.mIsRadio = isRadio;
        this.mIsEnable = isEnable;
        this.w = w;
        this.h = h;
        this.f = f;
        this.i = i;
    }

    @Override
    public String toString() {
        return "RightDip{" + mName + " " + w + "x" + h + "@" + f + " id " + i + (mIsRadio ? " selected" : "") + "}";
    }
}
