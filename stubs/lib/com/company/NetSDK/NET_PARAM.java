// Stand-in for the club NVR's device SDK (NetSDK, not served): network parameters (ms).
package com.company.NetSDK;

public class NET_PARAM {
    public int nWaittime;
    public int nSearchRecordTime;
}
