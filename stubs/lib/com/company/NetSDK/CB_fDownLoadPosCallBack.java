// Stand-in for the club NVR's device SDK (NetSDK, not served): receives a playback's position in seconds of the range (total, done); done is -1 at the end.
package com.company.NetSDK;

public interface CB_fDownLoadPosCallBack {
    void invoke(long lPlayHandle, int dwTotalSize, int dwDownLoadSize);
}
