package com.talranex.model;

import java.util.List;

/**
 * One datagram of the device search on UDP, as JSON through Gson: a peer's search or image list,
 * and this phone's reply or its leaving (DeviceSearchResponder).
 */
public class DeviceSearchCMD {
    public static final String ACTION_SEARCH = "search";
    public static final String ACTION_SEARCH_REPLY = "search_reply";
    public static final String DOWNLOAD_IMAGE_LIST = "download_image_list";
    public static final String REMOVE_DEVICE = "remove_device";

    public String action;
    /** The camera the peer is connected to; a phone answers only for its own camera. */
    public String cameraIP;
    /** This phone, in replies. */
    public DeviceData device;
    /** Names of the images to fetch from baseUrl. */
    public List<String> downloadList;
    public String baseUrl;

    public DeviceSearchCMD(String action, String cameraIP, DeviceData device) {
        this.action = action;
        this.cameraIP = cameraIP;
        this.device = device;
    }
}
