/*
 * Accepts connections on a background thread, gives each client a 15-second read timeout, and
 * records it in a shared list. Each client gets its own reader thread, which reads and discards
 * bytes until the stream ends or a read fails, then removes the socket from the list and closes
 * it.
 */
package cn.fentelin.udrive;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReceiveFileSocket extends ServerSocket {

    /**
     * Read timeout in milliseconds; if no byte arrives for 15000 ms, the read throws an
     * IOException, which ends the reader through its finally block.
     */
    private final static int TIME_OUT = 15000;
    /**
     * The accept thread adds to this list and reader threads remove from it concurrently, so it is
     * a thread-safe list.
     */
    private List<Socket> clientList = new CopyOnWriteArrayList<>();

    public ReceiveFileSocket(int port) throws IOException {
        super(port);
    }

    public void startAcceptSockets() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Once the server socket is closed, accept throws, and this check then ends the
                // loop.
                while(!isClosed()) {
                    Socket client = null;
                    try {
                        client = accept();
                        client.setSoTimeout(TIME_OUT);
                        clientList.add(client);
                        new ReadFileThread(client).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    class ReadFileThread extends Thread {
        private Socket socket = null;
        ReadFileThread(Socket socket) {
            this.socket = socket;
        }
        @Override
        public void run() {
            if(socket != null) {
                try {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(socket.getInputStream());
                    // drain the stream until the client closes it
                    while(bufferedInputStream.read() != -1) {

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // This runs on end of stream, timeout or error alike, so every accepted socket
                    // leaves the list and is closed.
                    clientList.remove(socket);
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

}
