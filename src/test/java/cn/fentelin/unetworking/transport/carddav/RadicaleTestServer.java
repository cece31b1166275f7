/*
 * Runs a radicale server as a child process for the tests, with its users file, config, log and
 * storage in a fresh temp directory. The constructor writes the files, starts the process and
 * blocks until the port accepts a connection. After that, host() and collection() give the base
 * URL and the folder on disk for a collection, and stop() ends the process and deletes the
 * directory.
 */
package cn.fentelin.unetworking.transport.carddav;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's radicale (CardDAV) on a free loopback port with its own config and storage, for the tests;
 * users user0..user9, all with PASSWORD.
 */
public class RadicaleTestServer {

    public static final String PASSWORD = "secret";

    /**
     * Taken from freePort() before radicale starts, and written into the config as its only listen
     * address.
     */
    public final int port;
    public final File storage;
    private final File dir;
    private final Process process;

    public RadicaleTestServer() throws Exception {
        dir = Files.createTempDirectory("radicale").toFile();
        storage = new File(dir, "storage");
        port = freePort();
        StringBuilder users = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            users.append("user").append(i).append(':').append(PASSWORD).append('\n');
        }
        write("users", users.toString());
        // With plain htpasswd encryption, each line of the users file is name:password exactly as
        // written above.
        write("config", "[server]\nhosts = 127.0.0.1:" + port + "\n"
                + "[auth]\ntype = htpasswd\nhtpasswd_filename = " + dir + "/users\nhtpasswd_encryption = plain\ndelay = 0\n"
                + "[storage]\nfilesystem_folder = " + storage + "\n[logging]\nlevel = warning\n");
        process = new ProcessBuilder("/usr/bin/radicale", "--config", dir + "/config")
                .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        // Tries up to 100 times at 100 ms intervals, about ten seconds, until a connection
        // succeeds; try-with-resources closes the probe socket at once.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // Radicale's stdout and stderr both go to the log file, so the thrown message carries its
        // reason for a failed start.
        throw new IOException("radicale did not start: " + new String(Files.readAllBytes(new File(dir, "log").toPath())));
    }

    public String host() {
        return "http://127.0.0.1:" + port;
    }

    /** The folder radicale keeps a collection in, by its path on the server (/user/book/). */
    public File collection(String path) {
        // The path is appended as text, so it must start with a slash: "/user0/book/" gives
        // storage/collection-root/user0/book/.
        return new File(storage, "collection-root" + path);
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
        new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
