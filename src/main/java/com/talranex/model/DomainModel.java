package com.talranex.model;

/**
 * The app's service models by id: 1 = SysSetModel, 2 = SyshttpModel. (Minimal form with the
 * members BaseActivity and the camera screen call; the camera-command issue brings the full one.)
 */
public class DomainModel {
    private static final DomainModel sInstance = new DomainModel();
    private final SysSetModel sysSetModel = new SysSetModel();
    private final SyshttpModel syshttpModel = new SyshttpModel();

    public static DomainModel getInstance() {
        return sInstance;
    }

    /** The model of that id, or null for an unknown id. */
    public Object getServiceModel(int id) {
        switch (id) {
            case 1:
                return sysSetModel;
            case 2:
                return syshttpModel;
            default:
                return null;
        }
    }
}
