// Stand-in for the club NVR's device SDK (NetSDK, not served): receives the data of a real (live) play.
package com.company.NetSDK;

public interface CB_fRealDataCallBackEx {
    void invoke(long lRealHandle, int dwDataType, byte[] pBuffer, int dwBufSize, int param);
}
