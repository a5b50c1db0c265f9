/*
 * A plain serializable holder of string values for one entry. It has member and club codes, start
 * and end dates, two players' results, names, scores and CPHandy values, and recorder, camera, NVR
 * and subtitle settings. Every field starts as "", so a field that is never assigned reads as
 * empty rather than null.
 */
package kr.co.galnevia.galnevia.adapter;

import java.io.Serializable;

public class MovieData implements Serializable {
	
	/**
	 * The value is fixed so that deserialization does not depend on a computed one.
	 */
	private static final long serialVersionUID = 1L;
	
	public String ComName = "";
    public String MEMCode = "";
	public String CGCode = "";
	public String ComCode = "";
	public String CBTCode = "";
	public String STDate = "";
	public String ETDate = "";
	public String GameDate = "";
	public String GameTime = "";
	public String CPResult1 = "";
	public String CPName1 = "";
	public String CPScore1 = "";
	public String CPHandy1 = "";
	public String CPResult2 = "";
	public String CPName2 = "";
	public String CPScore2 = "";
	public String CPHandy2 = "";
	public String apDomain = "";
	public String recorderPort = "";
	public String recorderID = "";
	public String recorderPwd = "";
	public String cameraChannel = "";
	public String nvrIP = "";
	public String nvrType = "";
	public String subtitleIP = "";
	public String subtitlePort = "";
	public String subtitleID = "";
	public String subtitlePWD = "";
	public String MLCode = "";
	public String movieType = "";
	
}
