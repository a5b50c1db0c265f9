/*
 * Starts Apache FtpServer instances bound to 127.0.0.1. One upload server runs on fixed port 8001,
 * where two logins share one root. Download servers get a free port each, hold a single user and
 * file, and are tracked by port so stopDownload can stop them.
 */
package standin;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the stand-in FTP servers (Apache FtpServer) on 127.0.0.1: the photo upload server on port 8001 with the
 * users MultiPhotoSelectActivity and Constant log in with, its root a temp dir that the web stand-in serves as /appUpload/,
 * and download servers that tests start with one user and one file (movieDownloadFtp).
 */
class FtpServers {
    private final File mUploadRoot;
    private final Map<Integer, FtpServer> mDownloads = new HashMap<>();

    FtpServers(File uploadRoot) throws Exception {
        mUploadRoot = uploadRoot;
        // MultiPhotoSelectActivity's login and Constant's (WebViewImageUploadHelper), the same root
        start(8001, uploadRoot, "FTP_USERNAME", "FTP_PASSWORD", "FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER");
    }

    File uploadRoot() {
        return mUploadRoot;
    }

    synchronized int startDownload(String user, String password, String filePath, byte[] content) {
        try {
            File root = Files.createTempDirectory("standin-ftp").toFile();
            File file = new File(root, filePath);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content);
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            mDownloads.put(port, start(port, root, user, password));
            return port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void stopDownload(int port) {
        FtpServer server = mDownloads.remove(port);
        if (server != null)
            server.stop();
    }

    private static FtpServer start(int port, File root, String... usersAndPasswords) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        for (int i = 0; i < usersAndPasswords.length; i += 2) {
            BaseUser u = new BaseUser();
            u.setName(usersAndPasswords[i]);
            u.setPassword(usersAndPasswords[i + 1]);
            u.setHomeDirectory(root.getAbsolutePath());
            u.setAuthorities(List.of(new WritePermission()));
            factory.getUserManager().save(u);
        }
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }
}
