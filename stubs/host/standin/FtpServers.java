package standin;

import java.io.File;

/** Stand-in FTP servers (skeleton). */
class FtpServers {
    File uploadRoot() {
        return null;
    }

    int startDownload(String user, String password, String filePath, byte[] content) {
        return 0;
    }

    void stopDownload(int port) {
    }
}
