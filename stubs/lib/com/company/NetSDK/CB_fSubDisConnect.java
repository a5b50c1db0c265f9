// Stand-in for the club NVR's device SDK (Dahua-style NetSDK, not served): called when a sub-connection drops (the stand-in never drops one).
package com.company.NetSDK;

public interface CB_fSubDisConnect {
    void invoke(int emInterfaceType, boolean bOnline, long lOperateHandle, long lLoginID);
}
