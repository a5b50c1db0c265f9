// Stand-in for the club NVR's device SDK (Dahua-style NetSDK, not served): an encode capability record (only created by the app).
package com.company.NetSDK;

public class CFG_DSPENCODECAP_INFO {
}
