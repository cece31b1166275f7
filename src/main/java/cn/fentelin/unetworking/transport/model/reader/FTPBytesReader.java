/*
 * A StreamReader over an FTP download that is valid only while its client is connected. Closing it
 * ends the transfer and then the session.
 */
package cn.fentelin.unetworking.transport.model.reader;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

public class FTPBytesReader extends StreamReader {
    public FTPClient ftpClient;

    @Override
    public boolean isValid() {
        return super.isValid() && ftpClient != null && ftpClient.isConnected();
    }

    @Override
    public void closeFileConnection() {
        super.closeFileConnection();
        try {
            // Reads the server's final reply for the transfer, which is needed after the stream
            // closes. A failure at any step is printed and the next step still runs, and the
            // disconnect sits in a finally block.
            ftpClient.completePendingCommand();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (ftpClient.isConnected()) {
                ftpClient.logout();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
