// Stand-in for the club NVR's device SDK (NetSDK, not served): receives the data of a playback; a return of 0 asks for the same data again.
package com.company.NetSDK;

public interface CB_fDataCallBack {
    int invoke(long lPlayHandle, int dwDataType, byte[] buffer, int dwBufSize);
}
