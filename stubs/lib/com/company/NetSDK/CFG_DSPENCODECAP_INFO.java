// Stand-in for the club NVR's device SDK (NetSDK, not served): an encode capability record (only created by the app).
package com.company.NetSDK;

public class CFG_DSPENCODECAP_INFO {
}
