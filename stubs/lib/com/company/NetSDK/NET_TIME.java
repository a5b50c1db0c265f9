// Stand-in for the club NVR's device SDK (NetSDK, not served): a date and time (month 1-12).
package com.company.NetSDK;

public class NET_TIME {
    public long dwYear;
    public long dwMonth;
    public long dwDay;
    public long dwHour;
    public long dwMinute;
    public long dwSecond;
}
