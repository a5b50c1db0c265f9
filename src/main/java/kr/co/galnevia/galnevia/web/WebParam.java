package kr.co.galnevia.galnevia.web;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the request from the constructor on a worker thread. onResult gets the status, the body
 * (null unless 200 or 302) and reqCode.
 */
public class WebParam
{
	private String mUrl;
	private KbiURLConn.NetworkListener mListener;
	private int mReqCode = -1;
	private Map<String, Object> mParams;

	public WebParam(String url, HashMap<String, Object> map, KbiURLConn.NetworkListener listener, int reqCode)
	{
		mUrl = url;
		mParams = map;
		mListener = listener;
		mReqCode = reqCode;

		new DatabaseDownThread().start();
	}

	private class DatabaseDownThread extends Thread
	{
		@Override
		public void run()
		{
			KbiURLConn conn = new KbiURLConn();
			boolean reported = false;
			try
			{
				int resultCode = conn.KbiUrlConn(new URL(mUrl), mParams);
				String result = conn.getInputStreamToString();
				reported = true;
				mListener.onResult(resultCode, result, mReqCode);
			}
			catch (Exception e)
			{
				if (e != null)
					e.printStackTrace();
				// A malformed URL or a non-IO exception from the request ends here as 404 with the
				// exception message. An exception from the listener is only printed, so the listener
				// is not called a second time.
				if (!reported)
					mListener.onResult(KbiURLConn.NETWORK_FAIL_EXCEPTION, e != null ? e.getMessage() : "", mReqCode);
			}
			super.run();
		}
	}

}
