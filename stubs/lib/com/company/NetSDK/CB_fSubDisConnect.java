// Stand-in for the club NVR's device SDK (NetSDK, not served): called when a sub-connection drops (the stand-in never drops one).
package com.company.NetSDK;

public interface CB_fSubDisConnect {
    void invoke(int emInterfaceType, boolean bOnline, long lOperateHandle, long lLoginID);
}
