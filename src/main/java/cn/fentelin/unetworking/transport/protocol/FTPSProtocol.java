package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.util.Log;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTP over TLS: FTPES (1101) asks for TLS on the plain port with AUTH TLS, FTPIS (1102) speaks TLS from the
 * first byte. Everything else is FTPProtocol's, on an FTPSClient.
 */
public class FTPSProtocol extends FTPProtocol {

    private final int mType;

    public FTPSProtocol(Context context, AbsRemoteServer server, int type) {
        super(context, server);
        mType = type;
    }

    @Override
    protected FTPClient createNewClient() {
        Log.d(TAG, "create " + getTypeString() + " client");
        return new FTPSClient(mType == FTPIS);
    }

    @Override
    public int openConnect(FTPClient ftpClient, AccountInfo account) throws IOException {
        int result = super.openConnect(ftpClient, account);
        if (result == 1) {
            // the data connections are protected too
            ((FTPSClient) ftpClient).execPBSZ(0);
            ((FTPSClient) ftpClient).execPROT("P");
        }
        return result;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public String getTypeString() {
        return getTypeStringByType(mType);
    }
}
