/*
 * Keeps one login to the recorder through the vendor network SDK in static state shared by every
 * caller. getInstance initializes the SDK and logs in on first use or after logout. The
 * auto-reconnect callback keeps the stored handle current, and cleanup logs out and shuts the SDK
 * down.
 */
package kr.co.galnevia.galnevia.movieinndown;

import android.util.Log;

import com.company.NetSDK.CB_fDisConnect;
import com.company.NetSDK.CB_fHaveReConnect;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;
import com.company.NetSDK.NET_PARAM;

public final class NetSDKLib {
	public static final int TIMEOUT_5S  = 5*1000;
	public static final int TIMEOUT_10S = 10*1000;
	public static final int TIMEOUT_30S = 30*1000;

	private static boolean mbInit               = false;
	private static long mLoginHandle            = 0;
	private static int mErrorCode               = 0;
	private static NetSDKLib mInstance          = null;

	public static NetSDKLib getInstance(String id, String pw, String ip, int port) {
		// A new login happens only when there is no instance or no login handle; otherwise the
		// existing session is returned and the arguments are ignored.
		if(mInstance == null || mLoginHandle == 0) {
			mInstance = new NetSDKLib();
			init();
			INetSDK.SetConnectTime(4000, 2);
			mLoginHandle = INetSDK.LoginEx(ip, port, id, pw, 20, null, new NET_DEVICEINFO(), 0);
		}

		return mInstance;
	}

	private NetSDKLib() {
	}

	public long getHandle() {
		return mLoginHandle;
	}

	/**
	 * The libraries load on every call; the rest runs once, and mbInit is reset if Init fails so a
	 * later call tries again.
	 */
	public static synchronized void init() {
		INetSDK.LoadLibrarys();

		if(mbInit)
			return;

		mbInit = true;

		final CB_fDisConnect disConnect = new CB_fDisConnect() {
			@Override
			public void invoke(long loginHandle, String deviceIp, int devicePort) {
			}
		};

		if(!INetSDK.Init(disConnect)) {
			mbInit = false;
			return;
		}

		INetSDK.SetAutoReconnect(new CB_fHaveReConnect() {
			@Override
			public void invoke(long loginHandle, String deviceIp, int devicePort) {
				// After a reconnect the new login handle replaces the stored one, so getHandle
				// returns it.
				NetSDKLib.mLoginHandle = loginHandle;
			}
		});

		final NET_PARAM structure = new NET_PARAM();
		structure.nWaittime = TIMEOUT_30S;
		structure.nSearchRecordTime = TIMEOUT_30S;
		INetSDK.SetNetworkParam(structure);
	}

	public synchronized void cleanup() {
		if(mLoginHandle != 0) {
			logout();
		}
		if(mbInit) {
			INetSDK.Cleanup();
			mbInit = false;
		}
	}

	public boolean logout() {
		// The handle is cleared only when logout succeeds, so a failed logout leaves it for
		// another try.
		if(mLoginHandle == 0)
			return true;

		boolean bRet = INetSDK.Logout(mLoginHandle);
		if(bRet) {
			mLoginHandle = 0;
			Log.e("kbi", "=======================NVR LOGOUT====================");
		}
		return bRet;
	}

}
