/*
 * Tests the HTTP client classes WebParam, KbiURLConn and CamParam against a com.sun HttpServer
 * bound to a free port on 127.0.0.1. The handler stores each request's method and UTF-8 body in
 * mBodies, and the callbacks under test push their status, body and request code into mResults.
 * Tests poll both queues with a five-second timeout, so the calls under test may finish on other
 * threads. The path /missing answers 404, /long answers 1000 Hangul syllables, and any other path
 * answers a one-element JSON array.
 */
package kr.co.galnevia.galnevia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebParamTest {
    private HttpServer mServer;
    /**
     * JUnit 4 makes a new instance per test, so both queues start empty each time. add() throws
     * IllegalStateException once four entries are waiting.
     */
    private final BlockingQueue<String> mBodies = new ArrayBlockingQueue<>(4);
    private final BlockingQueue<Object[]> mResults = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 means
        // the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", ex -> {
            // The request is recorded before the response is sent. An empty body is stored as
            // "POST ", method and space only.
            mBodies.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = ex.getRequestURI().getPath();
            int status = path.equals("/missing") ? 404 : 200;
            // Each Hangul syllable is three bytes in UTF-8, so the /long body is 3000 bytes for
            // 1000 characters.
            byte[] body = (path.equals("/long") ? "가".repeat(1000) : "[{\"result\":\"성공\"}]").getBytes(StandardCharsets.UTF_8);
            // The length given is the byte count, not the character count, so the client can read
            // a fixed-length body.
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Test
    public void postsTheFormAndHandsOnStatusBodyAndRequestCode() throws Exception {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("mode", "liveUserReg");
        map.put("MemCode", "M 1&2");
        // The trailing 7 is the request code, expected back unchanged as the callback's third
        // argument.
        new WebParam(url("/app"), map, (code, body, req) -> mResults.add(new Object[]{code, body, req}), 7);
        // The fields are form-encoded in insertion order, which is why a LinkedHashMap is used. In
        // "M 1&2" the space becomes + and & becomes %26, giving MemCode=M+1%262.
        assertEquals("POST mode=liveUserReg&MemCode=M+1%262", mBodies.poll(5, TimeUnit.SECONDS));
        Object[] r = mResults.poll(5, TimeUnit.SECONDS);
        assertEquals(200, r[0]);
        assertEquals("[{\"result\":\"성공\"}]", r[1]);
        assertEquals(7, r[2]);
    }

    @Test
    public void otherStatusKeepsNoBodyAndRefusedConnectionGivesMinusOne() throws Exception {
        KbiURLConn conn = new KbiURLConn();
        // KbiUrlConn returns the HTTP status. With a null parameter map it still sends a POST,
        // with an empty body.
        assertEquals(404, conn.KbiUrlConn(new java.net.URL(url("/missing")), null));
        // No body is kept for a non-200 status, so getInputStreamToString gives null.
        assertNull(conn.getInputStreamToString());
        assertEquals("POST ", mBodies.poll(5, TimeUnit.SECONDS));
        int port;
        // The socket is bound and closed only to learn a port that is most likely free, so the
        // next connection is refused. KbiUrlConn then reports -1.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertEquals(-1, new KbiURLConn().KbiUrlConn(new java.net.URL("http://127.0.0.1:" + port + "/"), null));
    }

    @Test
    public void aLongKoreanBodyArrivesWhole() throws Exception {
        new WebParam(url("/long"), null, (code, body, req) -> mResults.add(new Object[]{code, body, req}), 1);
        // A null parameter map still sends a request. The 3000-byte body must decode back to
        // exactly 1000 syllables.
        assertEquals("가".repeat(1000), mResults.poll(5, TimeUnit.SECONDS)[1]);
    }

    @Test
    public void multipartSendsKoreanFieldsAsUtf8() throws Exception {
        // The temp file name contains Hangul, and its full path is expected back as the multipart
        // filename.
        File photo = File.createTempFile("모임사진", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        LinkedHashMap<String, Object> files = new LinkedHashMap<>();
        files.put("upload", photo.getPath());
        // The three-argument form sends the field map and a map from field name to file path as
        // multipart.
        assertEquals(200, new KbiURLConn().KbiUrlConn(new java.net.URL(url("/up")), Map.of("Comment", "당구장 모임"), files));
        String body = mBodies.poll(5, TimeUnit.SECONDS);
        // The field value must appear as raw UTF-8 between its part's blank header line and the
        // closing CRLF. The filename attribute carries the whole path, not only the file name.
        assertTrue(body.contains("\r\n\r\n당구장 모임\r\n") && body.contains("filename=\"" + photo.getPath() + "\""));
    }

    @Test
    public void camParamReportsOnlyTheStatus() throws Exception {
        // CamParam takes no parameters or request code. Its callback reports only the status, with
        // an empty body and -1 as the request code.
        new CamParam(url("/"), (code, body, req) -> mResults.add(new Object[]{code, body, req}));
        Object[] r = mResults.poll(5, TimeUnit.SECONDS);
        assertEquals(200, r[0]);
        assertEquals("", r[1]);
        assertEquals(-1, r[2]);
    }
}
