/*
 * Stand-in for the daniulive player SDK's event callback (a proprietary native player SDK, not
 * served). Events arrive with the ids UcamPresenter.DNEventHandler handles (0x1000001 and on).
 */
package com.eventhandle;

public interface NTSmartEventCallbackV2 {
    void onNTSmartEventCallbackV2(long handle, int id, long param1, long param2, String strparam1, String strparam2, Object objparam);
}
