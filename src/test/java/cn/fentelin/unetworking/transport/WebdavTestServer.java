/*
 * Runs apache2 as a child process serving WebDAV for the tests, all from a new temporary folder
 * that holds the served files, lock database, password file, logs and a generated configuration.
 * The constructor returns only once the port accepts connections. server() builds the app's server
 * object for it, and stop() ends the process and deletes the folder.
 */
package cn.fentelin.unetworking.transport;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

/**
 * Debian's apache2 with mod_dav on a free loopback port, Basic auth for one user, for the tests.
 */
public class WebdavTestServer {

    public static final String USER = "alice";
    public static final String PASSWORD = "secret";

    public final String host;
    public final int port;
    /**
     * Files put here are served over WebDAV, so tests can check uploads directly on disk.
     */
    public final File root;
    private final File dir;
    private final Process process;

    public WebdavTestServer() throws Exception {
        // Loopback, on a port the OS reported free.
        this("127.0.0.1", freePort());
    }

    /** On a given loopback address and port (a port under 1024 needs root). */
    public WebdavTestServer(String host, int port) throws Exception {
        this(host, port, false);
    }

    /**
     * With {@code nas}, laid out as the NAS the login screen expects: WebDAV under {@code /webdav}, whose root lists
     * its shares to anyone while each share needs the account.
     */
    public WebdavTestServer(String host, int port, boolean nas) throws Exception {
        this.host = host;
        this.port = port;
        dir = Files.createTempDirectory("dav").toFile();
        root = new File(dir, "www");
        root.mkdirs();
        new File(dir, "lock").mkdirs();
        new File(dir, "unas").mkdirs(); // the UNAS explorer API replacement at "/", its links beside it
        Files.copy(new File("stubs/unas-explorer.cgi").toPath(), new File(dir, "unas/explorer.cgi").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        // The temporary folder starts readable only by its owner, so everyone gets read and search
        // rights for a server process that runs as another user.
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        // -b takes the password from the command line and -c creates a new file, holding this
        // single user.
        run("/usr/bin/htpasswd", "-bc", new File(dir, "htpasswd").getPath(), USER, PASSWORD);
        // This boolean hides the root field, so the served folder is written this.root from here
        // on. Under root, apache2 is told to switch to www-data, so the folders it writes are
        // handed to that user first.
        boolean root = "root".equals(System.getProperty("user.name"));
        if (root) {
            run("chown", "-R", "www-data:www-data", this.root.getPath(), new File(dir, "lock").getPath(), new File(dir, "unas").getPath());
        }
        String modules = "/usr/lib/apache2/modules/";
        StringBuilder conf = new StringBuilder();
        for (String m : new String[]{"mpm_event", "authz_core", "authz_user", "authn_core", "authn_file", "auth_basic", "dav", "dav_fs", "alias", "cgid", "env", "ratelimit"}) {
            // Each name becomes one line, such as LoadModule dav_module
            // /usr/lib/apache2/modules/mod_dav.so.
            conf.append("LoadModule ").append(m).append("_module ").append(modules).append("mod_").append(m).append(".so\n");
        }
        // files named slow* are sent at 512 KiB/s, as by a slow NAS
        conf.append("<FilesMatch \"^slow\">\n  SetOutputFilter RATE_LIMIT\n  SetEnv rate-limit 512\n</FilesMatch>\n");
        // Without nas, the served folder is the document root and all of it needs Basic auth. With
        // nas, the document root is the temporary folder, and a CGI script answers only "/". The
        // served folder appears under /webdav with its own listing open to all, and the Basic auth
        // lines fall into a DirectoryMatch block that covers only its subfolders.
        conf.append("ServerName localhost\nListen ").append(host).append(':').append(port).append('\n')
                .append("PidFile ").append(dir).append("/httpd.pid\n")
                .append("DefaultRuntimeDir ").append(dir).append('\n')
                .append("ErrorLog ").append(dir).append("/error.log\n")
                .append(root ? "User www-data\nGroup www-data\n" : "")
                .append("DavLockDB ").append(dir).append("/lock/lockdb\n")
                .append(nas ? "ScriptAliasMatch ^/$ " + dir + "/unas/explorer.cgi\n" : "")
                .append(nas ? "DocumentRoot " + dir + "\nAlias /webdav " : "DocumentRoot ").append(this.root).append('\n')
                .append("<Directory ").append(this.root).append(">\n  Dav On\n")
                .append(nas ? "  Require all granted\n</Directory>\n<DirectoryMatch \"^" + this.root + "/.+\">\n" : "")
                .append("  AuthType Basic\n  AuthName dav\n")
                .append("  AuthUserFile ").append(dir).append("/htpasswd\n  Require valid-user\n")
                .append(nas ? "</DirectoryMatch>\n" : "</Directory>\n");
        File confFile = new File(dir, "httpd.conf");
        Files.write(confFile.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
        // -DFOREGROUND keeps apache2 running as this child process, so destroy() stops it; its
        // output goes to stdout.log, which a failed start reports.
        process = new ProcessBuilder("/usr/sbin/apache2", "-f", confFile.getPath(), "-DFOREGROUND")
                .redirectErrorStream(true).redirectOutput(new File(dir, "stdout.log")).start();
        waitForPort();
    }

    /** The app's server for this one, logged in as USER with {@code password}, as FragmentLoginWEBDAV builds it. */
    public CommonProtocolServer server(Context ctx, String password) {
        // url() carries no port, so the port is set on its own.
        return new CommonProtocolServer.Builder(ctx).setHost(url()).setAlias("nas").setType(1400)
                .setPort(port).setUser(USER).setPassword(password).setAnonymous(false).build();
    }

    public String url() {
        return "http://" + host;
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
        run("rm", "-rf", dir.getPath());
    }

    private void waitForPort() throws Exception {
        for (int i = 0; i < 100; i++) {
            // A connection that opens means apache2 is listening; each refusal waits 100 ms, for
            // up to 100 tries, about ten seconds in all.
            try (Socket s = new Socket(host, port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("apache2 did not start: " + new String(Files.readAllBytes(new File(dir, "stdout.log").toPath())));
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back before the socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void run(String... cmd) throws Exception {
        // Output goes to the test's own console; any non-zero exit code throws with the full
        // command line.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", cmd));
        }
    }
}
