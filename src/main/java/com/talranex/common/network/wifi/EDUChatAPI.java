package com.talranex.common.network.wifi;

/**
 * Plain stand-in for the classroom chat (EDU builds only): this flavor (kopa_wifi_lab) has no
 * classroom, so no chat message is ever new.
 */
public class EDUChatAPI {
    private static final EDUChatAPI sInstance = new EDUChatAPI();

    public static EDUChatAPI getInstance() {
        return sInstance;
    }

    public boolean getHasNewMessage() {
        return false;
    }
}
