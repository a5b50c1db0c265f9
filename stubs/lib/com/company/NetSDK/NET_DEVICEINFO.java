// Stand-in for the club NVR's device SDK (NetSDK, not served): the device description a login fills in (the stand-in leaves it empty).
package com.company.NetSDK;

public class NET_DEVICEINFO {
}
