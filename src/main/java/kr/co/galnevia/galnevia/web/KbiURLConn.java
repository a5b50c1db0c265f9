/*
 * Sends HTTP POST requests and keeps the text of a successful reply. One overload writes params as
 * a URL-encoded body built by buildParameters; the other streams them with local files as
 * multipart form data. Both return the status code, or -1 on a caught failure. For a 200 or 302
 * reply they store the body, which getInputStreamToString returns afterwards on the same instance.
 */
package kr.co.galnevia.galnevia.web;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Url Connect
 */
public class KbiURLConn
{
	/**
	 * Reported to listeners by the request threads when the call throws before a result is
	 * delivered.
	 */
	public static int NETWORK_FAIL_EXCEPTION = 404;

	/**
	 * Set only during a request; each finally block disconnects it and resets it to null.
	 */
	HttpURLConnection mUrlConn = null;

	/**
	 * Null until a 200 or 302 reply is read; a later failing request leaves the previous text in
	 * place.
	 */
	private String mChangeInputStream = null;

	// Param을 가지고 요청한다. 응답 코드를 반환하고, 응답 본문은 getInputStreamToString()으로 얻는다.
	public int KbiUrlConn(URL url, Map<String, Object> params)
	{
		int resultCode = -1;
		try
		{
			mUrlConn = (HttpURLConnection) url.openConnection();
			// Milliseconds; the multipart overload sets no timeouts and keeps the connection's
			// defaults.
			mUrlConn.setConnectTimeout(3000);
			mUrlConn.setReadTimeout(6000);
			mUrlConn.setDoInput(true);
			mUrlConn.setRequestMethod("POST");

			if (params != null)
			{
				mUrlConn.setDoOutput(true);
				String parameters = buildParameters(params);
				OutputStream os = mUrlConn.getOutputStream();
				os.write(parameters.getBytes("UTF-8"));
				os.flush();
				os.close();
			}

			mUrlConn.connect();
			resultCode = mUrlConn.getResponseCode();

			if (resultCode == HttpURLConnection.HTTP_OK || resultCode == HttpURLConnection.HTTP_MOVED_TEMP)
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[2048];
				int readSize_byte = 0;
				// Reads chunks of up to 2048 bytes until end of stream; for example, a 5000-byte
				// body may arrive as 2048, 2048 and 904.
				while ((readSize_byte = mUrlConn.getInputStream().read(buf)) != -1)
				{
					body.write(buf, 0, readSize_byte);
				}
				// 다 받은 뒤에 UTF-8로 읽으므로 조각 경계에 걸린 글자도 깨지지 않는다.
				mChangeInputStream = body.toString("UTF-8");
			}
		}
		catch (IOException e)
		{
			// Only IOException is caught here; a runtime exception reaches the caller after the
			// finally block disconnects.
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


	/**
	 * file로 데이터 전송하는 함수
	 */
	public int KbiUrlConn(URL url, Map<String, Object> params, Map<String, Object> fileNames) throws IOException
	{
		int resultCode = -1;
		FileInputStream fis = null;

		try
		{
			// Boundary for the multipart body: each part starts with --***** and the body ends
			// with --*****--.
			String delimiter = "*****";
			mUrlConn = (HttpURLConnection) url.openConnection();
			mUrlConn.setDoInput(true);
			mUrlConn.setDoOutput(true);
			mUrlConn.setUseCaches(false);
			mUrlConn.setRequestMethod("POST");
			mUrlConn.setInstanceFollowRedirects(false);
			mUrlConn.setRequestProperty("Connection", "Keep-Alive");
			mUrlConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + delimiter);

			// regular form-data 항목 생성
			DataOutputStream dos = new DataOutputStream(mUrlConn.getOutputStream());
			String paramName;
			// A null params or fileNames map throws inside the try, and the method returns -1.
			Iterator paramsIterator = params.keySet().iterator();

			while (paramsIterator.hasNext())
			{
				paramName = String.valueOf(paramsIterator.next());
				// Each text part is the boundary line, a Content-Disposition line, a blank line,
				// then the value followed by CRLF.
				dos.writeBytes("--" + delimiter + "\r\n");
				dos.write(("Content-Disposition: form-data; name=\"" + paramName + "\"" + "\r\n").getBytes("UTF-8"));
				dos.writeBytes("\r\n");
				dos.write((params.get(paramName) + "\r\n").getBytes("UTF-8"));
			}

			// file 항목 생성
			String filePath;
			Iterator filesIterator = fileNames.keySet().iterator();
			String parmName;
			while (filesIterator.hasNext())
			{
				parmName = String.valueOf(filesIterator.next());
				filePath = String.valueOf(fileNames.get(parmName));
				fis = new FileInputStream(filePath);

				dos.writeBytes("--" + delimiter + "\r\n");
				dos.write(("Content-Disposition: form-data; name=\"" + parmName + "\";filename=\"" + filePath + "\"" + "\r\n").getBytes("UTF-8"));
				dos.writeBytes("\r\n");

				// Chunk size is the number of available bytes, capped at 1024: a 2500-byte file
				// goes out as 1024, 1024 and 452, then a zero-length read returns 0 and ends the
				// loop.
				int bufferSize = Math.min(fis.available(), 1024);
				byte[] buffer = new byte[bufferSize];

				// file 읽기
				int bytesRead = fis.read(buffer, 0, bufferSize);

				while (bytesRead > 0)
				{
					dos.write(buffer, 0, bufferSize);
					bufferSize = Math.min(fis.available(), 1024);
					bytesRead = fis.read(buffer, 0, bufferSize);
				}

				dos.writeBytes("\r\n");

				// file을 닫는다.
				fis.close();

				dos.flush();
			}
			// 마지막 항목 뒤에 종료 구분자를 한 번만 쓴다.
			dos.writeBytes("--" + delimiter + "--" + "\r\n");
			dos.flush();

			// 요청
			mUrlConn.connect();
			resultCode = mUrlConn.getResponseCode();

			if (resultCode == HttpURLConnection.HTTP_OK || resultCode == HttpURLConnection.HTTP_MOVED_TEMP)
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[2048];
				int readSize_byte = 0;
				while ((readSize_byte = mUrlConn.getInputStream().read(buf)) != -1)
				{
					body.write(buf, 0, readSize_byte);
				}
				// 다 받은 뒤에 UTF-8로 읽으므로 조각 경계에 걸린 글자도 깨지지 않는다.
				mChangeInputStream = body.toString("UTF-8");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			resultCode = -1;
		}
		finally
		{
			// 전송 중에 예외가 나도 파일을 닫는다.
			if (fis != null)
				fis.close();

			if (mUrlConn != null)
				mUrlConn.disconnect();

			mUrlConn = null;
		}

		return resultCode;
	}

	/**
	 * Joins key=value pairs with &, encoding only the values as UTF-8, so {a=1, b=x y} gives
	 * a=1&b=x+y in the map's iteration order; a null or empty map gives an empty string.
	 */
	protected String buildParameters(Map<String, Object> params) throws IOException
	{
		StringBuilder builder = new StringBuilder();
		if (params == null)
		{
			return "";
		}
		else
		{
			for (Iterator<String> i = params.keySet().iterator(); i.hasNext(); )
			{
				String key = i.next();
				builder.append(key).append("=").append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
				if (i.hasNext())
				{
					builder.append("&");
				}
			}
		}
		return builder.toString();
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
