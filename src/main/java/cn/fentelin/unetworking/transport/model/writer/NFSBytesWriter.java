/*
 * Stream writer that also holds an Nfs3 client, assigned from outside.
 */
package cn.fentelin.unetworking.transport.model.writer;

import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;

public class NFSBytesWriter extends StreamWriter {
    public Nfs3 nfs3;
}
