package kr.co.galnevia.galnevia.web;

import java.net.URL;
import java.util.Map;

/**
 * Starts the request from the constructor. onResult runs on a worker thread with an empty body,
 * and with request code -1 because nothing here sets it.
 */
public class CamParam
{
	private String mUrl;
	private CamURLConn.NetworkListener mListener;
	private int mReqCode = -1;
	private Map<String, Object> mParams;

	public CamParam(String url, CamURLConn.NetworkListener listener)
	{
		mUrl = url;
		mListener = listener;

		new DatabaseDownThread().start();
	}

	private class DatabaseDownThread extends Thread
	{
		@Override
		public void run()
		{
			CamURLConn conn = new CamURLConn();
			boolean reported = false;
			try
			{
				int resultCode = conn.CamURLConn(new URL(mUrl));
				reported = true;
				mListener.onResult(resultCode, "", mReqCode);
			}
			catch (Exception e)
			{
				if (e != null)
					e.printStackTrace();
				// A malformed URL ends here and is reported as 404. An exception from the listener
				// is only printed, so the listener is not called a second time.
				if (!reported)
					mListener.onResult(KbiURLConn.NETWORK_FAIL_EXCEPTION, e != null ? e.getMessage() : "", mReqCode);
			}
			super.run();
		}
	}
}
