/*
 * Holds shared server addresses, request codes, version strings and FTP settings, plus two checks
 * that classify the page a WebView is showing. Most endpoint URLs are built by concatenating paths
 * onto HTTP_SERVER or WEBSITE_URL. Both checks cut the current URL at its first ".asp" before
 * comparing it against those bases.
 */
package kr.co.galnevia.galnevia.util;

import android.webkit.WebView;

@SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
public class Constant {
    public static final int PARENT_REFRESH = 9908;  // 자식에서 부모 새로고침.
    public static final int PARENT_MOVIE_DOWN_PAGE = 9909;  // 자식에서 부모 이너다운로드페이지 이동.

    // Every endpoint below that is built from HTTP_SERVER follows it. As compile-time constants
    // they are inlined into callers, which must be recompiled to see a change.
    public static final String HTTP_SERVER = "http://www.cuehall.example";
    public static final String STREAM_SERVER_URL = "rtsp://rtsp.cuehall.example:1935/live/";
    public static final String FILE_SERVER = "http://xfile.cuehall.example";
	public static final String NVR_LIVE_URL = HTTP_SERVER + "/mob/mypage/code_behind/NVRLiveInterface.asp";
	public static final String NVR_LIVE_END_URL = HTTP_SERVER + "/app/data/movie/setMovieEndTime.asp";
	public static final String LIVE_INNING_URL = HTTP_SERVER + "/app/data/movie/getLiveInningInfo.asp";
	public static final String LIVE_YOUTUBE_INNING_URL = HTTP_SERVER + "/app/data/movie/getLiveInningInfoSubtitle.asp";
	public static final String INN_DOWN_URL = HTTP_SERVER + "/mob/movie/code_behind/set_download_movie_inn.asp";		//로컬 유튜브 다운로드(이닝단위)
	public static final String INN_DOWN_ADMIN_URL = HTTP_SERVER + "/mob/youtube/code_behind/setYoutubeMovieDown.asp";		//관리자 유튜브 다운로드(이닝단위)
	public static final String INN_DOWN_ADMIN_TEMP_SAVE_URL = HTTP_SERVER + "/mob/youtube/code_behind/setChooseMovie.asp";
	public static final String INN_DOWN_ADMIN_DEL_URL = HTTP_SERVER + "/mob/youtube/code_behind/delYoutubeReq.asp";
    public static final String WEBSITE_DATA_URL = Constant.HTTP_SERVER + "/app";
    public static final String WEBSITE_URL = HTTP_SERVER + "/mob";
    // Ends with the query key, so callers append the code value directly.
    public static final String MOVIE_DOWN_DONE = WEBSITE_URL + "/movie/code_behind/isDownload.asp?CMCode=";

    // Everything from the first ".asp" on is dropped, so HTTP_SERVER +
    // "/mob/mypage/default.asp?id=1" becomes HTTP_SERVER + "/mob/mypage/default" and matches. The
    // match is exact, so an extra path segment fails. The WebView must have a loaded URL, because
    // a null getUrl() throws here.
    public static boolean isFinishPage(WebView mWebView){
        boolean result = false;

        String DenyUrl[] = {"/","/default","/mypage/default", "/mypage/", "/mypage/default_new"};
        int length = DenyUrl.length;
        String url = mWebView.getUrl().split("[.]asp")[0];
        for( int i=0; i<length; i++){
            if(    url.equals(Constant.HTTP_SERVER+"/mob" + DenyUrl[i])   ){
                result = true;
            }
        }
        return result;
    }

    // True when the cut URL contains "/mob/pocket/?" anywhere or equals WEBSITE_URL + "/pocket/".
    // A URL holding no ".asp" is compared whole.
    public static boolean isMainPage(WebView mWebView){
        boolean result = false;

        String DenyUrl[] = new String[]{"/mob/pocket/?"};
        int length = DenyUrl.length;
        String myurl = mWebView.getUrl().split("[.]asp")[0];
        for( int i=0; i<length; i++){
            if(  myurl.contains(DenyUrl[i]) || myurl.equals(Constant.WEBSITE_URL + "/pocket/")  ){
                result = true;
            }
        }
        return result;
    }

    public static final double APP_VERSION = Double.parseDouble("2.21");
	// Formats with two decimals and a leading space, so 2.21 prints as 2.21 and 2.2 would print as
	// 2.20. String.format uses the default locale, which decides the decimal separator.
	public static final String APP_AGENT_VERSION = String.format(" Cuehall %.2f",APP_VERSION);

    /*********************************************************************************************
     * ftp 유지
     ********************************************************************************************/
    public static final String FtpServerName = kr.co.galnevia.galnevia.BuildConfig.FTP_URL;
    public static final String FtpUserName = "FTP_USER_PLACEHOLDER";
    public static final String FtpPassWord = "FTP_PASSWORD_PLACEHOLDER";
    public static final String FtpRemoteDirectory = "/";
    public static final int FtpPortNumber = 8001;
}
