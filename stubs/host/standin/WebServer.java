package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the app's web server: ASP endpoints and the file host (skeleton). */
public class WebServer {
    final Map<String, Object> mData;
    final Map<String, List<Map<String, String>>> mLog;
    File mUploadRoot;

    WebServer(Map<String, Object> data, Map<String, List<Map<String, String>>> log) {
        mData = data;
        mLog = log;
    }

    WebServer(File dataDir, File uploadRoot) {
        this(new LinkedHashMap<>(), new LinkedHashMap<>());
        mUploadRoot = uploadRoot;
    }

    /** The parameter maps of the requests that reached this endpoint file (e.g. "setMovieEndTime.asp"), in order. */
    public List<Map<String, String>> requests(String endpointFileName) {
        synchronized (mLog) {
            return new ArrayList<>(mLog.getOrDefault(endpointFileName, new ArrayList<>()));
        }
    }

    public void clearRequests() {
        synchronized (mLog) {
            mLog.clear();
        }
    }

    /** Ends the live game CGCode: liveCloseCheck then answers "종료". */
    public void endLive(String CGCode) {
    }
}
