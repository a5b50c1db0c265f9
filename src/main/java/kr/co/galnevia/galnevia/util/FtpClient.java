/*
 * Downloads one remote file over FTP into a local file, wrapping a single Apache Commons Net
 * FTPClient and resuming from the local file's length when that file already exists. Callers
 * connect with setConnect, then call downloadFile, which copies the data stream through
 * copyStream. Each chunk's running total goes to bytesTransferred, which turns bytes into a
 * whole-file percent and reports each new value to the registered ProgressListener. downloadStop
 * may be called from another thread; it sets a volatile flag that copyStream checks after each
 * chunk. checkAvailableMemory compares a byte size against free external storage.
 */
package kr.co.galnevia.galnevia.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP 파일 다운로드
 */
public class FtpClient {

    private final String TAG = "FtpClient";
    private FTPClient mFtpClient;
    /**
     * Last percent sent to the listener, so that each percent is reported only once; nothing
     * resets it between downloads.
     */
    private int mPrevProg = 0;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private ProgressListener mListener;
    /**
     * Expected size of the whole file in bytes, set by downloadFile and used as the divisor in
     * bytesTransferred.
     */
    private long mRemoteFileSize;
    /**
     * Marked volatile because downloadStop writes it from another thread while copyStream reads it
     * inside its loop.
     */
    private volatile boolean mStopCopyStream;
    /**
     * Bytes already on disk before this session began, which is the resume offset; it is added to
     * the session count so that progress covers the whole file.
     */
    private long mDownloadedFileSize;

    public FtpClient() {
        if(mFtpClient==null)
            mFtpClient = new FTPClient();
    }

    /**
     * Connects to an FTP server and logs in with the supplied username and password.
     */
    public boolean setConnect(String username, String password, String ftpHost, int ftpPort) {
        Log.i(TAG,"username: " + username + " host: " + ftpHost + "  port: " + ftpPort);
        boolean result = false;
        try {
            // Allows 5 s to open the control connection and 60 s of silence on the data socket
            // before a read fails.
            mFtpClient.setConnectTimeout(5000);
            mFtpClient.setDataTimeout(60000);
            mFtpClient.connect(ftpHost, ftpPort);
            // The login result is what the method returns; a connect failure throws, is logged
            // below and leaves the result false.
            result = mFtpClient.login(username, password);
            // Passive mode is set only after a positive reply, so the client opens later data
            // connections toward the server.
            if(FTPReply.isPositiveCompletion(mFtpClient.getReplyCode())) {
                mFtpClient.enterLocalPassiveMode();
            }
        } catch (Exception ex) {
            Log.i(TAG,"setConnect error: " + ex);
        }
        return result;
    }
    
    /**
     * Disconnect
     */
    public boolean setDisconnect() {
        // Errors from logout or disconnect are printed and ignored; the method returns false in
        // every case.
        try {
            mFtpClient.logout();
            mFtpClient.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void downloadStop(){
        // Only sets the flag; copyStream stops after its current chunk, and downloadFile then
        // closes the streams.
        mStopCopyStream = true;
    }

    /**
     * Download File
     *
     * @param remoteFilePath 다운로드 경로 ex) /movie/abc.mp4
     * @param localFilePath  저장경로 ex) /abc.mp4
     * @return 성공유무
     */
    public boolean downloadFile(String remoteFilePath, long remoteFileSize, String localFilePath) {
        boolean downloaded = false;
        // Cleared at the start so that a stop request left over from an earlier download does not
        // end this one at once.
        mStopCopyStream = false;
        try {
            mRemoteFileSize = remoteFileSize;
            // A size of zero or less skips the transfer and returns false, because
            // bytesTransferred divides by it.
            if (mRemoteFileSize > 0) {
                File f = new File(localFilePath);
                // Resume case: the file is opened for appending and REST is sent with its length,
                // so a 40 MB partial file restarts at byte 41,943,040.
                if (f.exists()) {
                    // 기존 파일이 있으면 이어받기
                    mDownloadedFileSize = f.length();
                    mOutputStream = new FileOutputStream(f, true);
                    mFtpClient.isConnected();
                    // Binary type keeps the video bytes from being altered by ASCII line-ending
                    // conversion.
                    mFtpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                    mFtpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
                    mFtpClient.setRestartOffset(f.length());
                    mInputStream = mFtpClient.retrieveFileStream(remoteFilePath);
                } else {
                    mDownloadedFileSize = 0;
                    // Parent directories and an empty file are created before the output stream is
                    // opened.
                    f.getParentFile().mkdirs();
                    f.createNewFile();
                    mOutputStream = new FileOutputStream(f);
                    mFtpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                    mFtpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
                    mInputStream = mFtpClient.retrieveFileStream(remoteFilePath);
                }
                // The inner finally closes both streams and nulls the fields before
                // completePendingCommand, so the server's end-of-transfer reply can be read; the
                // outer finally then finds both fields null.
                try {
                    copyStream(mInputStream, mOutputStream);
                } finally {
                    Log.e(TAG,"copyStream() finally");
                    try {
                        if (mInputStream != null) {
                            mInputStream.close();
                            mInputStream = null;
                        }
                        if (mOutputStream != null) {
                            mOutputStream.close();
                            mOutputStream = null;
                        }
                    } catch (Exception e) {

                    }
                }
                // Reads the server's closing reply to the retrieve command; this result is what
                // downloadFile returns.
                downloaded = mFtpClient.completePendingCommand();
                Log.e(TAG,"completePendingCommand()->" + downloaded);
            } else {
                Log.e(TAG, "downloadFile() mRemoteFileSize: " + 0);
                return false;
            }
        } catch (Exception e) {
            // Any failure lands here and leaves downloaded false, including a null stream when the
            // server refuses the retrieve, which makes copyStream throw.
            Log.e(TAG, "downloadFile() error: " + e.toString());
        } finally {
            Log.e(TAG, "downloadFile() finally: " + downloaded);
            try {
                if (mInputStream != null)
                    mInputStream.close();
                if (mOutputStream != null)
                    mOutputStream.close();
            } catch (IOException e) {
                //ignored
            }
        }
        Log.e(TAG, "downloadFile() return: " + downloaded);
        return downloaded;
    }

    /**
     * 디스크 가용용량 비교
     *
     * @param remoteFileSize 원격 파일사이즈(bytes)
     * @return boolean
     */
    public boolean checkAvailableMemory(long remoteFileSize) {
        boolean enoughAvailable = false;

        try {
            // Keeps a 10% margin: with 1,000 MB free, only files under 900 MB pass.
            if (availableMemory() * 0.9 > remoteFileSize) {
                enoughAvailable = true;
            } else {
                Log.e(TAG,"available Memory:" + availableMemory() * 0.9 + " remoteFileSize: " + remoteFileSize);
            }
        } catch (Exception e) {
            Log.e(TAG,"checkAvailableMemory() error : " + e);
        }
        return enoughAvailable;
    }

    public void setProgressListener(ProgressListener listener) {
        this.mListener = listener;
    }

    /**
     * 파일 복사
     *
     * @throws IOException
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        // Reads in 1 KB chunks, and progress is computed after each chunk.
        byte[] buffer = new byte[1024];
        long totalBytesTransferred = 0;
        try {
            while (true) {
                int bytesRead = input.read(buffer);
                if (bytesRead == -1) {
                    // end of stream
                    break;
                }
                // A zero-length read falls back to a single-byte read, so the loop either advances
                // or detects the end of the stream.
                if (bytesRead == 0) {
                    bytesRead = input.read();
                    if (bytesRead < 0) {
                        break;
                    }
                    output.write(bytesRead);
                    bytesRead = 1;
                } else {
                    output.write(buffer, 0, bytesRead);
                }

                // Counts only the bytes of this session; bytesTransferred adds the resume offset.
                totalBytesTransferred += bytesRead;
                bytesTransferred(totalBytesTransferred);

                // The flag is checked after the chunk is written, so a stop leaves everything read
                // so far on disk for a later resume.
                if (mStopCopyStream){
                    Log.e(TAG,"mStopCopyStream() called");
                    break;
                }
            }
        } catch (IOException ex) {
            Log.e(TAG,"copyStream() error: " + ex.toString());
            throw new IOException("IOException caught while copying.");
        }
    }

    /**
     * 전송 파일사이즈 체크
     *
     * @param totalBytesTransferred 전체 전송사이즈
     */
    public void bytesTransferred(long totalBytesTransferred) {
        if (mRemoteFileSize > 0) {
            // Whole-file percent with integer division: 10,485,760 bytes already on disk plus
            // 5,242,880 transferred, out of 52,428,800, gives 30.
            int prog = (int) ((mDownloadedFileSize+totalBytesTransferred) * 100 / mRemoteFileSize);
            // Only positive values that differ from the last one are reported, so the listener
            // fires about once per percent instead of on every 1 KB chunk.
            if(prog>0 && mPrevProg != prog) {
                mPrevProg = prog;
                if (mListener != null)
                    mListener.onProgress(prog, mRemoteFileSize);
            }
        }
    }

    /**
     * Get Remote File Size
     *
     * @param remoteFile 원격 파일경로
     * @throws IOException
     */
    private long getFileSize(String remoteFile) throws Exception {
        long remoteSize = 0;
        FTPFile[] ftpFile;

        // Splits off the last path segment: for /movie/abc.mp4 it lists /movie/ and looks for
        // abc.mp4, returning 0 when no entry matches.
        int pos = remoteFile.lastIndexOf("/") + 1;
        String fileName = remoteFile.substring(pos, remoteFile.length());
        String filePath = remoteFile.substring(0, pos);
        ftpFile = mFtpClient.listFiles(filePath);
        for (int i = 0; i < ftpFile.length; i++) {
            if (fileName.equals(ftpFile[i].getName())) {
                remoteSize = ftpFile[i].getSize();
                break;
            }
        }
        return remoteSize;
    }

    /**
     * Receives the whole-file percent and the expected byte size, on whichever thread runs
     * downloadFile.
     */
    public interface ProgressListener {
        public void onProgress(int prog, long remoteFileSize);
    }

    /**
     * StatFs(통계) 저장공간 API로 외부 저장소 가용용적 체크
     */
    private long availableMemory() {
        // Free bytes are the block size times the available blocks on the primary external storage
        // volume.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long availableBytes = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        return availableBytes;
    }
}
