package com.talranex.model;

/**
 * Holds the app's service models, one per id: 1 = SysSetModel (settings listeners),
 * 2 = SyshttpModel (HTTP requests whose replies go to registered handlers).
 */
public class DomainModel {
    public static final int SERVICE_SYS_SET = 1;
    public static final int SERVICE_SYS_HTTP = 2;

    private static final DomainModel sInstance = new DomainModel();

    private final SysSetModel sysSetModel = new SysSetModel();
    private final SyshttpModel syshttpModel = new SyshttpModel();

    public static DomainModel getInstance() {
        return sInstance;
    }

    /** The model of that id, or null for an unknown id. */
    public Object getServiceModel(int id) {
        switch (id) {
            case SERVICE_SYS_SET:
                return sysSetModel;
            case SERVICE_SYS_HTTP:
                return syshttpModel;
            default:
                return null;
        }
    }
}
