package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's web server: the ASP endpoints the app calls (under any *.example host, port 80 and
 * https 443) and the file host (/appUpload/ = the upload FTP root, /movie/ = finished videos). Its data is
 * seeded from stubs/data/standin.json into tables of plain maps, changed by what the app posts.
 */
public class WebServer {
    static final String[] ENDPOINTS = {"/app/data/movie/getMovieInfo.asp", "/app/data/movie/loadMyMovieList.asp",
            "/app/data/movie/loadMyClubMovieList.asp", "/app/data/movie/errorReg.asp", "/app/data/movie/setMovieEndTime.asp",
            "/app/data/movie/getLiveInningInfo.asp", "/app/data/movie/getLiveInningInfoSubtitle.asp",
            "/mob/movie/code_behind/nvr_playback_api.asp", "/mob/movie/code_behind/set_download_movie_inn.asp",
            "/mob/movie/code_behind/isDownload.asp", "/mob/mypage/code_behind/NVRLiveInterface.asp",
            "/mob/youtube/code_behind/setYoutubeMovieDown.asp", "/mob/youtube/code_behind/setChooseMovie.asp",
            "/mob/youtube/code_behind/delYoutubeReq.asp", "/mob/code_behind/setPushAgreeLog.asp",
            "/app/data/imgUpload/loadImageList.asp", "/app/data/imgUpload/setChangeOrder.asp",
            "/app/data/imgUpload/addImage.asp", "/app/data/imgUpload/setDetailImage.asp"};
    static final String[] MOVIE_KEYS = {"ComName", "CGCode", "ComCode", "CBTCode", "STDate", "ETDate", "GameDate", "GameTime",
            "CPResult1", "CPName1", "CPScore1", "CPHandy1", "CPResult2", "CPName2", "CPScore2", "CPHandy2", "apDomain",
            "recorderPort", "recorderID", "recorderPwd", "cameraChannel", "nvrIP", "nvrType", "subtitleIP", "subtitlePort",
            "subtitleID", "subtitlePWD", "MLCode"};

    final Map<String, Object> mData;
    final Map<String, List<Map<String, String>>> mLog;
    File mUploadRoot;
    private File mMedia;

    WebServer(Map<String, Object> data, Map<String, List<Map<String, String>>> log) {
        mData = data;
        mLog = log;
    }

    WebServer(File dataDir, File uploadRoot, File media) throws Exception {
        this(plain(new JSONObject(new String(Files.readAllBytes(new File(dataDir, "standin.json").toPath()), StandardCharsets.UTF_8))),
                new LinkedHashMap<>());
        mUploadRoot = uploadRoot;
        mMedia = media;
        for (Map<String, Object> game : table("games")) {
            Map<String, Object> row = new LinkedHashMap<>((Map<String, Object>) mData.get("gameDefaults"));
            row.putAll(game);
            game.putAll(row);
        }
        for (Map<String, Object> image : table("images"))
            for (String size : new String[]{"Thum", "Resize", "Original"})
                jpeg(new File(uploadRoot, (String) image.get(size)), size.length() * 40, Integer.parseInt(image.get("BAFDCode").toString()));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dataDir, "standin.p12"))) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine(); // sets the provider up now, before a test sandbox may put Conscrypt first
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(WebServer::daemon));
            s.start();
        }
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

    void log(String name, Map<String, String> params) {
        synchronized (mLog) {
            mLog.computeIfAbsent(name, k -> new ArrayList<>()).add(params);
        }
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    }

    /** Ends the live game CGCode: liveCloseCheck then answers "종료". */
    public void endLive(String CGCode) {
        synchronized (mData) {
            find("lives", "CGCode", CGCode).put("ended", true);
        }
    }

    /** The rows of a table ("games", "lives", "members", "images", "sets", "youtubes", ...), changed in place by requests. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> table(String name) {
        return (List<Map<String, Object>>) mData.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            File file = path.startsWith("/appUpload/") ? new File(mUploadRoot, path.substring(10))
                    : path.startsWith("/movie/") ? new File(mMedia, path.substring(1)) : null;
            if (file != null) {
                reply(ex, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            Map<String, String> sent = new LinkedHashMap<>();
            query(ex.getRequestURI().getRawQuery(), sent);
            query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), sent);
            if (!java.util.Arrays.asList(ENDPOINTS).contains(path)) {
                reply(ex, 404, new byte[0]);
                return;
            }
            log(name, sent);
            Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            p.putAll(sent);
            Object answer;
            synchronized (mData) {
                answer = answer(name, p);
            }
            if (answer instanceof Integer)
                reply(ex, (Integer) answer, new byte[0]);
            else
                reply(ex, 200, json(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, new byte[0]);
        }
    }

    /** The reply of an endpoint: a map or list (sent as JSON) or an Integer (an HTTP status without body). */
    private Object answer(String name, Map<String, String> p) {
        Map<String, Object> ok = Map.of("result", "성공");
        Map<String, Object> row;
        List<Object> list = new ArrayList<>();
        switch (name) {
            case "getMovieInfo.asp":
                row = find("games", "CGCode", p.get("CGCode"));
                return row == null ? list : List.of(movie(row));
            case "loadMyMovieList.asp":
            case "loadMyClubMovieList.asp":
                for (Map<String, Object> game : table("games"))
                    if (game.get("GameDate").equals(p.get("yyyyMMdd")) && (name.startsWith("loadMyClub")
                            ? game.get("ComCode").equals(p.get("ComCode"))
                            : game.get("CPCode1").equals(p.get("MemCode")) || game.get("CPCode2").equals(p.get("MemCode"))))
                        list.add(movie(game));
                return list;
            case "errorReg.asp":
                return add("errors", p, "CGCode", "ERCode", "ERContent") == null ? 404 : ok;
            case "setMovieEndTime.asp":
                return add("movieLogs", p, "MLCode", "MemCode", "ErrContent") == null ? 404 : ok;
            case "set_download_movie_inn.asp":
                return add("downloads", p, "CGCode", "MemCode", "downType", "inning", "StartTime", "EndTime") == null ? 404 : ok;
            case "nvr_playback_api.asp":
                if ("playbackReg".equals(p.get("mode"))) {
                    row = add("playbacks", p, "CGCode", "MemCode", "ComCode");
                    if (row == null)
                        return 404;
                    row.put("LUCode", String.valueOf(next("LUCode")));
                    row.put("state", "play");
                    return Map.of("LUCode", row.get("LUCode"));
                }
                row = find("playbacks", "LUCode", p.get("LUCode"));
                if (row == null || !"playbackConnChk".equals(p.get("mode")) && !"playbackClose".equals(p.get("mode")))
                    return 404;
                row.put("state", p.get("mode").equals("playbackClose") ? "closed" : "play");
                row.merge("checks", 1, (a, b) -> (Integer) a + 1);
                return ok;
            case "NVRLiveInterface.asp":
                row = find("lives", "CGCode", p.get("CGCode"));
                switch (String.valueOf(p.get("mode"))) {
                    case "liveUserReg":
                        if (row == null)
                            return 404;
                        row = add("liveUsers", p, "CGCode", "MemCode", "ComCode");
                        row.put("LUCode", next("LUCode"));
                        row.put("state", "live");
                        return List.of(Map.of("LUCode", row.get("LUCode")));
                    case "liveConnChk":
                        return row == null ? 404 : List.of(ok);
                    case "liveCloseCheck":
                        return row == null ? 404 : List.of(Map.of("result", Boolean.TRUE.equals(row.get("ended")) ? "종료" : "진행"));
                    case "liveClose":
                        row = find("liveUsers", "LUCode", p.get("LUCode"));
                        if (row == null)
                            return 404;
                        row.put("state", "closed");
                        return List.of(ok);
                }
                return 400;
            case "getLiveInningInfo.asp":
            case "getLiveInningInfoSubtitle.asp":
                row = name.endsWith("Subtitle.asp") ? find("lives", "CBTCode", p.get("CBTCode")) : find("lives", "CGCode", p.get("CGCode"));
                if (row == null || name.endsWith("Subtitle.asp") && Boolean.TRUE.equals(row.get("ended")))
                    return List.of(Map.of("result", "실패"));
                return List.of(liveState(row, name.endsWith("Subtitle.asp")));
            case "setYoutubeMovieDown.asp":
                if (find("games", "CGCode", p.get("CGCode")) == null)
                    return 404;
                row = find("youtubes", "YCGCode", p.get("YCGCode"));
                if (row == null) {
                    row = add("youtubes", p, "CGCode");
                    row.put("YCGCode", "Y" + next("YCGCode"));
                    row.put("ChooseYN", "N");
                }
                for (String key : new String[]{"MemCode", "ComCode", "Inning", "ReqType", "Title", "StartTime", "EndTime"})
                    row.put(key, p.get(key));
                return ok;
            case "setChooseMovie.asp":
                row = find("youtubes", "YCGCode", p.get("YCGCode"));
                if (row == null)
                    return 404;
                row.put("ChooseYN", "Y".equals(row.get("ChooseYN")) ? "N" : "Y");
                return Map.of("ChooseYN", row.get("ChooseYN"));
            case "delYoutubeReq.asp":
                return table("youtubes").remove(find("youtubes", "YCGCode", p.get("YCGCode"))) ? ok : 404;
            case "isDownload.asp":
                row = find("finishedMovies", "CMCode", p.get("CMCode"));
                if (row == null)
                    return 404;
                row.put("DownYN", "Y");
                return ok;
            case "setPushAgreeLog.asp":
                row = find("members", "MemCode", p.get("MemCode"));
                if (row == null || !"Y".equals(p.get("AgreeYN")) && !"N".equals(p.get("AgreeYN")))
                    return 404;
                row.put("AgreeYN", p.get("AgreeYN"));
                return ok;
            case "loadImageList.asp":
                for (Map<String, Object> image : table("images"))
                    if (image.get("BAFCode").equals(p.get("BAFCode")))
                        list.add(image);
                list.sort(Comparator.comparing(o -> (Integer) ((Map<String, Object>) o).get("OrdNum")));
                return list;
            case "setChangeOrder.asp":
                row = find("images", "BAFDCode", p.get("BAFDCode"));
                if (row == null)
                    return 404;
                row.put("OrdNum", Integer.parseInt(p.get("OrdNum")));
                return ok;
            case "addImage.asp":
                row = find("sets", "BAFCode", p.get("BAFCode"));
                if (row == null && p.getOrDefault("BAFCode", "").isEmpty()) {
                    row = add("sets", p, "BAFGubun");
                    row.put("BAFCode", "BAF" + next("BAFCode"));
                }
                return row == null ? 404 : Map.of("BAFCode", row.get("BAFCode"));
            case "setDetailImage.asp":
                if (find("sets", "BAFCode", p.get("BAFCode")) == null)
                    return 404;
                int ord = 0;
                for (Map<String, Object> image : table("images"))
                    if (image.get("BAFCode").equals(p.get("BAFCode")))
                        ord = Math.max(ord, (Integer) image.get("OrdNum"));
                row = add("images", p, "BAFCode", "Thum", "Resize", "Original");
                row.put("BAFDCode", String.valueOf(next("BAFDCode")));
                row.put("OrdNum", ord + 1);
                return ok;
        }
        return 404;
    }

    /** A game row as the movieInfo the app reads (every value a string). */
    private Map<String, Object> movie(Map<String, Object> game) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ComName", find("clubs", "ComCode", game.get("ComCode")).get("ComName"));
        for (String key : MOVIE_KEYS)
            m.putIfAbsent(key, String.valueOf(game.get(key)));
        return m;
    }

    /** A live game's board: the score script's state at second "at". */
    private Map<String, Object> liveState(Map<String, Object> live, boolean result) {
        List<Object> s = NvrDevice.state(this, ((Number) live.get("at")).intValue());
        Map<String, Object> m = new LinkedHashMap<>();
        if (result)
            m.put("result", "성공");
        m.put("inning", s.get(1));
        for (int i = 1; i <= 2; i++) {
            Map<String, Object> member = find("members", "MemCode", live.get("CPCode" + i));
            m.put("CPCode" + i, Integer.parseInt((String) member.get("MemCode")));
            m.put("InningScore" + i, s.get(4 + i));
            m.put("Score" + i, s.get(2 + i));
            m.put("CPName" + i, member.get("MemName"));
            m.put("CPHandy" + i, member.get("Handy"));
            m.put("BallOrder" + i, i == 1 ? "흰공" : "노란공");
            m.put("BattingPoint" + i, s.get(2 + i));
        }
        m.put("NowTurn", s.get(2));
        return m;
    }

    Map<String, Object> find(String table, String key, Object value) {
        for (Map<String, Object> row : table(table))
            if (String.valueOf(row.get(key)).equals(String.valueOf(value)))
                return row;
        return null;
    }

    /** Adds a row with these parameters to a table, if the row the first one names exists (game, member, live ...). */
    private Map<String, Object> add(String table, Map<String, String> p, String... keys) {
        String first = keys[0];
        boolean known = first.equals("CGCode") ? find("games", first, p.get(first)) != null || find("lives", first, p.get(first)) != null
                : first.equals("MLCode") ? find("games", first, p.get(first)) != null : true;
        if (!known)
            return null;
        Map<String, Object> row = new LinkedHashMap<>();
        for (String key : keys)
            row.put(key, p.get(key));
        table(table).add(row);
        return row;
    }

    private int next(String key) {
        return (Integer) ((Map<String, Object>) mData.get("next")).merge(key, 1, (a, b) -> (Integer) a + 1);
    }

    static void query(String q, Map<String, String> into) {
        if (q == null || q.isEmpty())
            return;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                into.put(k, v);
            }
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", body.length > 0 && body[0] != '[' && body[0] != '{' ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void jpeg(File file, int width, int seed) throws IOException {
        file.getParentFile().mkdirs();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, width * 3 / 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new java.awt.Color(seed * 7919 & 0xffffff));
        g.fillRect(0, 0, width, width);
        javax.imageio.ImageIO.write(img, "jpg", file);
    }

    /** JSON text of maps, lists, strings, numbers and booleans. */
    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            sb.append('[');
            for (Object e : (List<?>) o)
                sb.append(sb.length() > 1 ? "," : "").append(json(e));
            return sb.append(']').toString();
        }
        if (o == null || o instanceof Number || o instanceof Boolean)
            return String.valueOf(o);
        sb.append('"');
        for (char c : o.toString().toCharArray())
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return sb.append('"').toString();
    }

    /** org.json values as plain maps and lists (shareable between class loaders). */
    @SuppressWarnings("unchecked")
    private static <T> T plain(Object o) throws Exception {
        if (o instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, plain(((JSONObject) o).get(k)));
            }
            return (T) m;
        }
        if (o instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) o).length(); i++)
                l.add(plain(((JSONArray) o).get(i)));
            return (T) l;
        }
        return (T) (o == JSONObject.NULL ? null : o);
    }
}
