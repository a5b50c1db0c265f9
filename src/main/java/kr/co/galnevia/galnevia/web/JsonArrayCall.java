/*
 * Parses a JSON array text once in the constructor, then reads fields of its first object into a
 * code, a close flag or an InfoLiveInningData. All getters share mJsonArray. If parsing failed it
 * stays null, and each getter catches the resulting exception and returns its default: -1, false,
 * or a data object.
 */
package kr.co.galnevia.galnevia.web;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import kr.co.galnevia.galnevia.web.info.InfoLiveInningData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayCall
{
	private JSONArray mJsonArray;

	public JsonArrayCall(String json)
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(json.getBytes("UTF-8"));
			BufferedReader br = new BufferedReader(new InputStreamReader(bais));
			StringBuilder sb = new StringBuilder();
			char buf[] = new char[1048576];
			int numRead = 0;

			while ((numRead = br.read(buf)) != -1)
			{
				// A full read appends the whole buffer at once, while a shorter read appends only
				// the first numRead chars, so leftover chars from an earlier read are never
				// copied.
				if (numRead == 1048576)
				{
					sb.append(buf);
				}
				else
				{
					for (int i = 0; i < numRead; i++)
						sb.append(buf[i]);
				}
			}
			// The text must be a JSON array; an object or malformed text throws here and leaves
			// mJsonArray null.
			mJsonArray = new JSONArray(sb.toString());
		}
		catch (Exception e)
		{
			Log.d("kbi", e.getMessage());
		}
	}

	public int getLuCode()
	{
		int value = -1;
		try
		{
			// Takes LUCode from the first element; an empty array, a missing key or a non-numeric
			// value gives -1.
			value = mJsonArray.getJSONObject(0).getInt("LUCode");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			value = -1;
		}
		return value;
	}

	public InfoLiveInningData getLiveInning()
	{
		InfoLiveInningData data = new InfoLiveInningData();
		try
		{
			// Keys are read in order and the first missing or mistyped one skips the rest, so the
			// returned object may hold only the fields set before it.
			JSONObject jObj = mJsonArray.getJSONObject(0);
			data.setInning(jObj.getInt("inning"));

			data.setCpCode1(jObj.getInt("CPCode1"));
			data.setInningScore1(jObj.getInt("InningScore1"));
			data.setScore1(jObj.getInt("Score1"));
			data.setCpName1(jObj.getString("CPName1"));
			data.setCpHandy1(jObj.getInt("CPHandy1"));
			data.setBallOrder1(jObj.getString("BallOrder1"));
			data.setBattingPoint1(jObj.getInt("BattingPoint1"));

			data.setCpCode2(jObj.getInt("CPCode2"));
			data.setInningScore2(jObj.getInt("InningScore2"));
			data.setScore2(jObj.getInt("Score2"));
			data.setCpName2(jObj.getString("CPName2"));
			data.setCpHandy2(jObj.getInt("CPHandy2"));
			data.setBallOrder2(jObj.getString("BallOrder2"));
			data.setBattingPoint2(jObj.getInt("BattingPoint2"));

			data.setTurn(jObj.getInt("NowTurn"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return data;
	}

	public InfoLiveInningData getNewLiveInning()
	{
		InfoLiveInningData data = new InfoLiveInningData();
		try
		{
			data.setResult(mJsonArray.getJSONObject(0).getString("result"));
			// InfoLiveInningData decides how the result string maps to true; only then are the
			// inning fields read, otherwise the object carries just the result.
			if (data.getResult())
			{
				data.setInning(mJsonArray.getJSONObject(0).getInt("inning"));

				data.setCpCode1(mJsonArray.getJSONObject(0).getInt("CPCode1"));
				data.setInningScore1(mJsonArray.getJSONObject(0).getInt("InningScore1"));
				data.setScore1(mJsonArray.getJSONObject(0).getInt("Score1"));
				data.setCpName1(mJsonArray.getJSONObject(0).getString("CPName1"));
				data.setCpHandy1(mJsonArray.getJSONObject(0).getInt("CPHandy1"));
				data.setBallOrder1(mJsonArray.getJSONObject(0).getString("BallOrder1"));
				data.setBattingPoint1(mJsonArray.getJSONObject(0).getInt("BattingPoint1"));

				data.setCpCode2(mJsonArray.getJSONObject(0).getInt("CPCode2"));
				data.setInningScore2(mJsonArray.getJSONObject(0).getInt("InningScore2"));
				data.setScore2(mJsonArray.getJSONObject(0).getInt("Score2"));
				data.setCpName2(mJsonArray.getJSONObject(0).getString("CPName2"));
				data.setCpHandy2(mJsonArray.getJSONObject(0).getInt("CPHandy2"));
				data.setBallOrder2(mJsonArray.getJSONObject(0).getString("BallOrder2"));
				data.setBattingPoint2(mJsonArray.getJSONObject(0).getInt("BattingPoint2"));

				data.setTurn(mJsonArray.getJSONObject(0).getInt("NowTurn"));
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return data;
	}

	public boolean getCloseCheck()
	{
		boolean value = false;
		try
		{
			// True only when the first element's result is exactly 종료; a missing element or key
			// gives false.
			value = mJsonArray.getJSONObject(0).getString("result").equals("종료") ? true : false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			value = false;
		}

		return value;
	}
}
