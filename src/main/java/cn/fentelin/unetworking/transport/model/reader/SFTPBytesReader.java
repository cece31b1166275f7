/*
 * A StreamReader that also carries the SFTP channel it reads through.
 */
package cn.fentelin.unetworking.transport.model.reader;

import com.jcraft.jsch.ChannelSftp;

public class SFTPBytesReader extends StreamReader {
    public ChannelSftp channel;
}
