package standin;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Stand-in servers for the tests and the start: the app's web server (WebServer), the club NVR devices
 * (NvrDevice) and the FTP servers (FtpServers), all on 127.0.0.1 in this JVM, data from stubs/data.
 * The servers run once per JVM, in the JVM's own class loader; a copy of this class loaded by a test sandbox
 * (Robolectric) hands start() to that one and shares its request log and data. Only one JVM on the machine runs
 * them at a time (the ports are fixed): start() waits for a lock file until another JVM that holds them ends.
 */
public final class StandIns {
    static WebServer sWeb;
    static FtpServers sFtp;
    static java.nio.channels.FileLock sLock;

    private StandIns() {
    }

    public static synchronized void start() {
        if (sWeb != null)
            return;
        try {
            Class<?> home = Class.forName(StandIns.class.getName(), true, ClassLoader.getSystemClassLoader());
            if (home != StandIns.class) {
                home.getMethod("start").invoke(null);
                Object web = get(home, null, "sWeb");
                sWeb = new WebServer(StandIns.<java.util.Map<String, Object>>get(web, "mData"), get(web, "mLog"));
                return;
            }
            // one JVM at a time on this machine holds the fixed ports: wait for another one to end
            sLock = java.nio.channels.FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "standin.lock").toPath(),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE).lock();
            File data = new File(System.getProperty("standin.data", "stubs/data"));
            File temp = Files.createTempDirectory("standin").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(temp)));
            File upload = new File(temp, "upload");
            upload.mkdirs();
            sWeb = new WebServer(data, upload, temp);
            new NvrDevice(sWeb, temp);
            sFtp = new FtpServers(upload);
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins failed to start", e);
        }
    }

    public static WebServer web() {
        start();
        return sWeb;
    }

    /** The upload FTP server's root directory (served by the file host under /appUpload). */
    public static File uploadRoot() {
        start();
        return sWeb.mUploadRoot != null ? sWeb.mUploadRoot : (File) call("uploadRoot");
    }

    /**
     * Starts an FTP download server on 127.0.0.1 (a free port) with one user whose root holds the file
     * filePath (e.g. "/movie/G101_full.mp4") with the given bytes; returns its port.
     */
    public static int startDownloadFtp(String user, String password, String filePath, byte[] content) {
        start();
        if (sFtp == null)
            return (Integer) call("startDownloadFtp", user, password, filePath, content);
        return sFtp.startDownload(user, password, filePath, content);
    }

    public static void stopDownloadFtp(int port) {
        start();
        if (sFtp == null)
            call("stopDownloadFtp", port);
        else
            sFtp.stopDownload(port);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    private static Object call(String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : Class.forName(StandIns.class.getName(), true, ClassLoader.getSystemClassLoader()).getMethods())
                if (m.getName().equals(name))
                    return m.invoke(null, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(name);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String field) throws Exception {
        return get(o.getClass(), o, field);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Class<?> c, Object o, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
