/*
 * A StreamReader that also carries the NFS v3 client it reads through.
 */
package cn.fentelin.unetworking.transport.model.reader;

import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;

public class NFSBytesReader extends StreamReader {
    public Nfs3 nfs3;
}
