package com.talranex.common.camera;

import android.os.Handler;

/**
 * The camera of a PC (EBD_PC_uvc type): a USB camera served by a PC program that answers the same
 * CGI commands as the network cameras, so MJCamera's commands drive it unchanged.
 */
public class PCCamera extends MJCamera {
    public PCCamera(String ip, Handler handler) {
        super(ip, handler);
    }
}
