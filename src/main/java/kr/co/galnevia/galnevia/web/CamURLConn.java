/*
 * Sends a bodiless POST to a URL with 2-second timeouts and returns the HTTP status, never reading
 * the response body. After a 200 or 302, getInputStreamToString returns an empty string; on a
 * fresh instance with any other outcome it returns null.
 */
package kr.co.galnevia.galnevia.web;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Url Connect
 */
public class CamURLConn
{
	public static int NETWORK_FAIL_EXCEPTION = 404;

	HttpURLConnection mUrlConn = null;

	private String mChangeInputStream = null;

	// URL로 POST 요청을 보내고 응답 코드를 반환한다. 실패하면 -1을 반환한다.
	public int CamURLConn(URL url)
	{
		int resultCode = -1;
		try
		{
			mUrlConn = (HttpURLConnection) url.openConnection();
			// Both values are in milliseconds; a timeout surfaces as an exception and so as -1.
			mUrlConn.setConnectTimeout(2000);
			mUrlConn.setReadTimeout(2000);
			mUrlConn.setDoInput(true);
			mUrlConn.setRequestMethod("POST");

			mUrlConn.connect();
			resultCode = mUrlConn.getResponseCode();

			if (resultCode == HttpURLConnection.HTTP_OK || resultCode == HttpURLConnection.HTTP_MOVED_TEMP)
			{
				mChangeInputStream = "";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			resultCode = -1;
		}
		finally
		{
			if (mUrlConn != null)
				mUrlConn.disconnect();

			mUrlConn = null;
		}
		return resultCode;
	}

	public String getInputStreamToString()
	{
		return mChangeInputStream;
	}

	public interface NetworkListener
	{
		void onResult(int resultCode, String response, int reqCode);
	}
}
