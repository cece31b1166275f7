package cn.fentelin.unetworking.transport.model.writer;

import com.jcraft.jsch.ChannelSftp;

public class SFTPBytesWriter extends StreamWriter {
    /**
     * Only adds a JSch ChannelSftp to StreamWriter.
     */
    public ChannelSftp channel;
}
