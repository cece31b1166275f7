/*
 * Socket subclass created unconnected through the no-argument Socket constructor.
 */
package cn.fentelin.udrive;

import java.io.IOException;
import java.net.Socket;

public class ReadDataSocket extends Socket {
    public ReadDataSocket() throws IOException {
        super();
    }

    public void startReading() {

    }
}
