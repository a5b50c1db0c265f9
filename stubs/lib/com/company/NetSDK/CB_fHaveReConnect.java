// Stand-in for the club NVR's device SDK (NetSDK, not served): called when a dropped login is connected again (the stand-in never drops one).
package com.company.NetSDK;

public interface CB_fHaveReConnect {
    void invoke(long loginHandle, String deviceIp, int devicePort);
}
