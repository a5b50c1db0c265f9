package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the club NVR recorders of the seeded games, on 127.0.0.1: HTTP reachability on every port the code
 * pings, PCNVR HTTP (playback.cgi, delayplay.cgi, playback.php, playback2.php), NVR2 TCP (info, vod) and plain TCP
 * accept on the SDK and RTSP ports. Every device holds the same recorded game: a test-source video made with
 * ffmpeg at start (one MPEG-TS file per second) and the score script of the data ("events"), timed from the
 * game's STDate.
 */
class NvrDevice {
    static final int FPS = 10;
    private final WebServer mWeb;
    private final File mRec;
    private final int mSeconds;

    NvrDevice(WebServer web, File media) throws Exception {
        mWeb = web;
        mRec = new File(media, "rec");
        mRec.mkdirs();
        new File(media, "movie").mkdirs();
        Map<String, Object> first = web.table("games").get(0);
        mSeconds = (int) (epoch((String) first.get("ETDate")) - epoch((String) first.get("STDate")));
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=" + mSeconds + ":size=160x120:rate=" + FPS, "-c:v", "mpeg2video", "-g", "" + FPS,
                "-q:v", "8", "-f", "segment", "-segment_time", "1", "-segment_format", "mpegts", new File(mRec, "s%03d.ts").getPath());
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=" + FPS, "-c:v", "mpeg4", new File(media, "movie/G101_full.mp4").getPath());
        for (Map<String, Object> game : web.table("games")) {
            String port = (String) game.get("recorderPort"), sub = (String) game.get("subtitlePort");
            switch ((String) game.get("nvrType")) {
                case "PCNVR":
                    http(Integer.parseInt(port), game);
                    http(Integer.parseInt(sub), game);
                    break;
                case "NVR2":
                    http(Integer.parseInt(port), game);
                    tcp(Integer.parseInt(sub), game);
                    break;
                default:
                    tcp(Integer.parseInt(port), null);
                    http(Integer.parseInt(port.replace("40", "50")), null);
            }
        }
        Map<String, Object> nvr = (Map<String, Object>) web.mData.get("nvr");
        for (Object port : (List<Object>) nvr.get("httpPorts"))
            http((Integer) port, null);
        for (Object port : (List<Object>) nvr.get("tcpPorts"))
            tcp((Integer) port, null);
    }

    /** The score script's state at second sec: [sec, inning, turn (0 = end), score1, score2, inningScore1, inningScore2]. */
    static List<Object> state(WebServer web, int sec) {
        List<Object> at = null;
        for (Object e : (List<Object>) web.mData.get("events"))
            if (at == null || (Integer) ((List<Object>) e).get(0) <= sec)
                at = (List<Object>) e;
        return at;
    }

    private void http(int port, Map<String, Object> game) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 20);
        s.createContext("/", ex -> {
            try {
                answer(ex, game);
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(WebServer::daemon));
        s.start();
    }

    private void answer(HttpExchange ex, Map<String, Object> game) throws Exception {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> p = new LinkedHashMap<>();
        WebServer.query(ex.getRequestURI().getRawQuery(), p);
        ex.getRequestBody().readAllBytes();
        if (path.equals("/") || path.isEmpty()) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        boolean cgi = path.equals("/cgi-bin/playback.cgi") || path.equals("/cgi-bin/delayplay.cgi");
        if (game == null || !cgi && !path.equals("/playback.php") && !path.equals("/playback2.php")) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        mWeb.log(name, p);
        if (!game.get(cgi ? "recorderID" : "subtitleID").equals(p.get("uid")) || !game.get(cgi ? "recorderPwd" : "subtitlePWD").equals(p.get("pwd"))) {
            ex.sendResponseHeaders(401, -1);
            return;
        }
        if (!game.get("cameraChannel").equals(p.get("camera_channel"))) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long start = epoch((String) game.get("STDate"));
        int from = name.equals("delayplay.cgi") ? 0 : (int) (time(p.get("starttime")) - start);
        int to = name.equals("delayplay.cgi") ? mSeconds : (int) (time(p.get("endtime")) - start);
        byte[] body;
        if (cgi) {
            body = video(from, to);
            if (body.length == 0) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        } else {
            List<Object> records = new ArrayList<>();
            for (int sec = Math.max(from, 0); sec <= Math.min(to, mSeconds); sec++)
                if ((Integer) state(mWeb, sec).get(0) == sec || sec == Math.max(from, 0))
                    records.add(record(game, state(mWeb, sec), start + sec));
            body = WebServer.json(records).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** A score record as SubtitleView reads it (playback.php). */
    private Map<String, Object> record(Map<String, Object> game, List<Object> e, long tvSec) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("billi_type", 1);
        r.put("billi_title", mWeb.find("clubs", "ComCode", game.get("ComCode")).get("ComName"));
        r.put("action", (Integer) e.get(2) == 0 ? 2 : 1);
        r.put("inning", e.get(1));
        r.put("tv_sec", tvSec);
        r.put("tv_usec", tvSec);
        r.put("player", e.get(2));
        r.put("player1_ball", 1);
        for (int i = 1; i <= 2; i++) {
            r.put("player1_score" + i, e.get(2 + i));
            r.put("player1_inning_score" + i, e.get(4 + i));
            r.put("player1_name" + i, game.get("CPName" + i));
            r.put("player1_icon" + i, "");
            r.put("player1_handy" + i, game.get("CPHandy" + i));
            r.put("player1_avg" + i, "0.500");
            r.put("player1_hr" + i, "4");
            r.put("player1_match" + i, "1");
        }
        return r;
    }

    private void tcp(int port, Map<String, Object> game) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", port));
        WebServer.daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    WebServer.daemon(() -> {
                        try (Socket s = socket) {
                            if (game == null)
                                rtsp(s);
                            else
                                nvr2(s, game);
                        } catch (Exception e) {
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** A camera or stream port: an RTSP DESCRIBE gets the recording as the live picture, a second a second; other clients are only accepted. */
    private void rtsp(Socket s) throws Exception {
        byte[] head = new byte[8];
        if (s.getInputStream().read(head) < 8 || !new String(head, StandardCharsets.US_ASCII).startsWith("DESCRIBE"))
            return;
        OutputStream out = s.getOutputStream();
        // The stub answers a DESCRIBE with a fixed CSeq of 1, then streams MPEG-TS segments on the
        // same connection, looping forever. A server following the RTSP standard echoes the
        // request's CSeq, answers DESCRIBE with a session description, and sends media only after
        // SETUP and PLAY.
        out.write("RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Type: video/mp2t\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        for (int sec = 0; ; sec = (sec + 1) % mSeconds) {
            out.write(Files.readAllBytes(segment(sec).toPath()));
            out.flush();
            Thread.sleep(1000);
        }
    }

    /** NVR2 protocol: JSON requests in, frames out (12-byte header: type, body length, aux; then the body). */
    private void nvr2(Socket s, Map<String, Object> game) throws Exception {
        InputStream in = s.getInputStream();
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        String request;
        while ((request = jsonText(in)) != null) {
            JSONObject r = new JSONObject(request);
            Map<String, String> p = new LinkedHashMap<>();
            for (java.util.Iterator<String> it = r.keys(); it.hasNext(); ) {
                String key = it.next();
                p.put(key, r.get(key).toString());
            }
            mWeb.log("nvr2", p);
            long start = epoch((String) game.get("STDate"));
            int from = (int) (time(r.getString("startdate") + r.getString("starttime")) - start);
            int to = (int) (time(r.getString("enddate") + r.getString("endtime")) - start);
            boolean channel = game.get("cameraChannel").equals(r.getString("channel"));
            if (r.getString("operation").equals("info")) {
                List<Object> smi = new ArrayList<>();
                for (int sec = from; sec <= Math.min(to, mSeconds) && from > -mSeconds; sec++)
                    smi.add(sec < 0 ? null : (Integer) state(mWeb, sec).get(0) == sec || sec == Math.max(from, 0) ? board(game, state(mWeb, sec)) : null);
                frame(out, 0x005d5d6d, FPS * 60, (channel && !smi.isEmpty() ? WebServer.json(smi) : "No data").getBytes(StandardCharsets.UTF_8));
            } else if (r.getString("operation").equals("vod")) {
                for (int sec = Math.max(from, 0); channel && sec < Math.min(to, mSeconds); sec++)
                    frame(out, 0x005d5d5d, sec - from, Files.readAllBytes(segment(sec).toPath()));
                frame(out, 0x005dfdfd, 0, new byte[0]);
                return;
            }
        }
    }

    private Map<String, Object> board(Map<String, Object> game, List<Object> e) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("operation", (Integer) e.get(2) == 0 ? "end" : "score");
        b.put("type", 1);
        b.put("position", 1);
        b.put("inning", String.valueOf(e.get(1)));
        List<Object> players = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            Map<String, Object> pl = new LinkedHashMap<>();
            pl.put("name", game.get("CPName" + i));
            pl.put("turn", e.get(2).equals(i) ? 1 : 0);
            pl.put("score", String.valueOf(e.get(2 + i)));
            pl.put("color", i == 1 ? "WHITE" : "YELLOW");
            pl.put("inningpoint", String.valueOf(e.get(4 + i)));
            players.add(pl);
        }
        b.put("players", players);
        return b;
    }

    private static void frame(DataOutputStream out, int type, int aux, byte[] body) throws IOException {
        out.writeInt(type);
        out.writeInt(body.length);
        out.writeInt(aux);
        out.write(body);
        out.flush();
    }

    /** Reads one bare JSON object (no terminator) by counting braces; null at the end of the stream. */
    private static String jsonText(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int depth = 0, c;
        boolean string = false, escape = false;
        while ((c = in.read()) != -1) {
            if (depth == 0 && c != '{')
                continue;
            buf.write(c);
            if (string) {
                escape = !escape && c == '\\';
                string = escape || c != '"';
            } else if (c == '"') {
                string = true;
            } else if (c == '{' || c == '}') {
                depth += c == '{' ? 1 : -1;
                if (depth == 0)
                    return buf.toString("UTF-8");
            }
        }
        return null;
    }

    private byte[] video(int from, int to) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int sec = Math.max(from, 0); sec < Math.min(to, mSeconds); sec++)
            buf.write(Files.readAllBytes(segment(sec).toPath()));
        return buf.toByteArray();
    }

    private File segment(int sec) {
        return new File(mRec, String.format("s%03d.ts", sec));
    }

    /** Epoch seconds of "yyyy-MM-dd HH:mm:ss" in the JVM's time zone, as the app computes them. */
    static long epoch(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime() / 1000;
    }

    /** A request time: epoch seconds (TimePlayBackActivity2) or yyyyMMddHHmmss (InnDownPcNvr, NVR2). */
    private static long time(String t) throws Exception {
        return t.length() == 14 ? new SimpleDateFormat("yyyyMMddHHmmss").parse(t).getTime() / 1000 : Long.parseLong(t);
    }

    private static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-v", "error", "-y"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IOException("ffmpeg failed: " + out);
    }
}
