// Stand-in for the club NVR's player SDK (PlaySDK, not served): its callback types.
package com.company.PlaySDK;

public class IPlaySDKCallBack {
    /** Called for each shown frame; nStamp is the played time in ms. */
    public interface fDisplayCBFun {
        void invoke(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int nStamp, int nType, long pUserData);
    }

    public interface fDemuxCBFun {
        void invoke(int nPort, byte[] pOrgBuffer, int nOrgLen, byte[] pBuffer, int nLen, DEMUX_INFO stInfo, long pUserData);
    }

    public static class DEMUX_INFO {
    }
}
