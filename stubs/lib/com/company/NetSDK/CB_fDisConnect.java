// Stand-in for the club NVR's device SDK (NetSDK, not served): called when a login's connection drops (the stand-in never drops one).
package com.company.NetSDK;

public interface CB_fDisConnect {
    void invoke(long loginHandle, String deviceIp, int devicePort);
}
