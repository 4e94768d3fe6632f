package com.talranex.common.network.wifi;

/**
 * Plain stand-in for the classroom (EDU) service, which this flavor (kopa_wifi_lab) does not have:
 * no push address, no camera push, no classroom camera name; EDUDataStruct carries a classroom
 * lock command (video parameters, hands-up, live), none of which this flavor receives.
 */
public class EDUApi {
    public static String pushURLString() {
        return "";
    }

    public static String pushURLSuffixString() {
        return "";
    }

    public static String getCameraName() {
        return "";
    }

    public static void startCameraPush() {
    }

    public static void stopCameraPush() {
    }

    public static class EDUDataStruct {
        private boolean lockVideoParamterCMD;
        private boolean lockVideoParameter;
        private boolean lockHandsUpParamterCMD;
        private boolean lockHandsUp;
        private boolean lockLiveParamterCMD;
        private boolean allowLive = true;

        public boolean isLockVideoParamterCMD() {
            return lockVideoParamterCMD;
        }

        public boolean isLockVideoParameter() {
            return lockVideoParameter;
        }

        public boolean isLockHandsUpParamterCMD() {
            return lockHandsUpParamterCMD;
        }

        public boolean isLockHandsUp() {
            return lockHandsUp;
        }

        public boolean isLockLiveParamterCMD() {
            return lockLiveParamterCMD;
        }

        public boolean isAllowLive() {
            return allowLive;
        }
    }
}
