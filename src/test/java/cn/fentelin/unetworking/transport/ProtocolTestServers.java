/*
 * Starts real protocol servers on loopback for the transport tests and tears them down. Each
 * subclass serves a new root folder inside its own temporary directory to the single test account.
 * The base constructor creates the directory; each subclass then configures and starts its server
 * and waits until it accepts connections or has registered with the portmapper. Each stop() halts
 * its server before the shared stop deletes the directory. External programs run through run(),
 * which feeds them input and throws with their output when they exit non-zero; freePort, listening
 * and waitForPort handle port choice and readiness.
 */
package cn.fentelin.unetworking.transport;

import com.emc.ecs.nfsclient.portmap.Portmapper;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Real servers on loopback for the protocol tests, one user (USER / PASSWORD) each, each serving a new
 * temporary folder ({@link #root}): Apache FtpServer (plain, FTPES and FTPIS listeners, with a certificate
 * made here by keytool), Apache MINA SSHD with its SFTP subsystem, Debian's smbd (SMB1 allowed, for
 * jcifs 1.3.17) and Debian's nfs-ganesha (NFSv3, with rpcbind as its portmapper).
 */
public abstract class ProtocolTestServers {

    public static final String HOST = "127.0.0.1";
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";

    /**
     * Holds config, keys, logs and state; root is a subfolder of it, so these files never show up
     * in what the server exposes.
     */
    public final File dir;
    public final File root;

    ProtocolTestServers(String name) throws IOException {
        dir = Files.createTempDirectory(name).toFile();
        root = new File(dir, "root");
        root.mkdirs();
    }

    public void stop() throws Exception {
        // Removes the whole directory with rm -rf; each subclass stops its server before calling
        // this.
        run("", "rm", "-rf", dir.getPath());
    }

    /** Apache FtpServer with three listeners on free ports: plain FTP, FTPES (AUTH TLS) and FTPIS. */
    public static class Ftp extends ProtocolTestServers {
        /**
         * Commands that open a data connection; on the TLS listeners the ftplet below refuses them
         * unless that connection is encrypted.
         */
        private static final List<String> TRANSFERS = Arrays.asList("LIST", "NLST", "MLSD", "RETR", "STOR", "APPE");
        /**
         * Each port comes from freePort, and the fields are set before the constructor body runs,
         * so the ftplet below can compare against them.
         */
        public final int port = freePort(), explicitPort = freePort(), implicitPort = freePort();
        private final FtpServer server;

        public Ftp() throws Exception {
            super("ftp");
            File keystore = new File(dir, "ftp.p12");
            // keytool from the running JDK makes a new self-signed RSA key pair in a PKCS12
            // keystore, locked with PASSWORD and valid for two days.
            run("", System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", PASSWORD);
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystoreType("PKCS12");
            ssl.setKeystorePassword(PASSWORD);
            SslConfiguration tls = ssl.createSslConfiguration();

            FtpServerFactory factory = new FtpServerFactory();
            // The plain listener gets no TLS; the explicit one has TLS but not implicit, so
            // clients upgrade with AUTH TLS; the implicit one starts TLS as soon as a client
            // connects.
            factory.addListener("default", listener(port, null, false));
            factory.addListener("explicit", listener(explicitPort, tls, false));
            factory.addListener("implicit", listener(implicitPort, tls, true));
            PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
            File usersFile = new File(dir, "users.properties");
            // An empty properties file backs the user manager, and the test user is saved into it
            // with clear-text password handling.
            usersFile.createNewFile();
            users.setFile(usersFile);
            users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
            UserManager userManager = users.createUserManager();
            BaseUser user = new BaseUser();
            user.setName(USER);
            user.setPassword(PASSWORD);
            user.setHomeDirectory(root.getPath());
            // WritePermission lets the account store files; without it the account could only
            // read.
            user.setAuthorities(Collections.singletonList(new WritePermission()));
            userManager.save(user);
            factory.setUserManager(userManager);
            factory.getFtplets().put("tls", new DefaultFtplet() {
                @Override
                public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                    // the TLS listeners turn away a login on a plain control channel and a transfer on a plain data channel
                    int local = session.getServerAddress().getPort();
                    String command = request.getCommand();
                    // Example: a USER sent on the explicit port before AUTH TLS, or a RETR there
                    // over an unencrypted data channel, gets reply 534, and SKIP stops FtpServer
                    // from running the command; on the plain port every command passes.
                    if ((local == explicitPort || local == implicitPort)
                            && (command.equals("USER") && !session.isSecure()
                            || TRANSFERS.contains(command) && !session.getDataConnection().isSecure())) {
                        session.write(new DefaultFtpReply(534, "TLS required"));
                        return FtpletResult.SKIP;
                    }
                    return FtpletResult.DEFAULT;
                }
            });
            server = factory.createServer();
            server.start();
        }

        /**
         * Binds only to loopback; a null tls leaves the listener plain.
         */
        private static Listener listener(int port, SslConfiguration tls, boolean implicit) {
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress(HOST);
            listener.setPort(port);
            listener.setSslConfiguration(tls);
            listener.setImplicitSsl(implicit);
            return listener.createListener();
        }

        @Override
        public void stop() throws Exception {
            server.stop();
            super.stop();
        }
    }

    /** Apache MINA SSHD on a free port, password login, the SFTP subsystem rooted at {@link #root}. */
    public static class Sftp extends ProtocolTestServers {
        public final int port;
        private final SshServer sshd;

        public Sftp() throws Exception {
            super("sftp");
            sshd = SshServer.setUpDefaultServer();
            sshd.setHost(HOST);
            // Port 0 lets the OS choose; the real port is read after start.
            sshd.setPort(0);
            SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(new File(dir, "hostkey").toPath());
            // The host key is generated as an EC key and kept under dir, outside the served root.
            keys.setAlgorithm("EC");
            sshd.setKeyPairProvider(keys);
            // Only the single test account with PASSWORD is accepted; any other user or password
            // is refused.
            sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
            sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
            // The virtual file system makes root the top of every SFTP session, so clients see
            // paths relative to it.
            sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
            sshd.start();
            port = sshd.getPort();
        }

        @Override
        public void stop() throws Exception {
            // true stops the server at once instead of waiting for open sessions to close.
            sshd.stop(true);
            super.stop();
        }
    }

    /**
     * Debian's smbd with its own config, SMB1 allowed, share SHARE on {@link #root}, on 127.0.0.1:445: SAMBAProtocol
     * builds smb:// URLs from the host alone, so jcifs always dials the standard port. The Samba account is the
     * system user running the tests (Samba needs a Unix account behind each of its users), with PASSWORD. smbd keeps
     * its own session: on the way out it signals its whole process group.
     */
    public static class Samba extends ProtocolTestServers {
        public static final String SHARE = "share";
        public final String user = System.getProperty("user.name");
        private final Process process;

        public Samba() throws Exception {
            super("smb");
            // State folders for smbd; each is created under dir and named in the config, so smbd
            // keeps its state inside the temporary directory.
            String[] dirs = {"private", "lock", "state", "cache", "pid", "ncalrpc"};
            // A minimum protocol of NT1 admits SMB1 and ntlm auth admits NTLM logins, both for the
            // old client; smbd binds only to loopback on 445 with NetBIOS off and printing
            // disabled.
            StringBuilder conf = new StringBuilder("[global]\n  server min protocol = NT1\n  ntlm auth = yes\n")
                    .append("  interfaces = ").append(HOST).append("\n  bind interfaces only = yes\n  smb ports = 445\n")
                    .append("  disable netbios = yes\n  server role = standalone server\n  load printers = no\n")
                    .append("  printcap name = /dev/null\n  passdb backend = tdbsam:").append(dir).append("/private/passdb.tdb\n")
                    .append("  log file = ").append(dir).append("/log.smbd\n");
            for (String d : dirs) {
                new File(dir, d).mkdirs();
                // Two of the settings are spelled "private dir" and "ncalrpc dir"; the others take
                // the form "<name> directory", for example "lock directory = <dir>/lock".
                conf.append("  ").append(d.equals("private") ? "private dir" : d.equals("ncalrpc") ? "ncalrpc dir" : d + " directory")
                        .append(" = ").append(dir).append('/').append(d).append('\n');
            }
            conf.append("[").append(SHARE).append("]\n  path = ").append(root).append("\n  read only = no\n");
            File confFile = new File(dir, "smb.conf");
            Files.write(confFile.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
            // With -s, smbpasswd reads the new password twice from standard input, hence PASSWORD
            // twice with newlines; -c points it at this config, so the account goes into this
            // passdb.
            run(PASSWORD + "\n" + PASSWORD + "\n", "/usr/bin/smbpasswd", "-c", confFile.getPath(), "-a", "-s", user);
            // Runs in the foreground so the Process handle owns it; output goes to stdout.log,
            // which waitForPort quotes if port 445 never opens.
            process = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "--debug-stdout",
                    "-s", confFile.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "stdout.log")).start();
            waitForPort(445, "smbd", "stdout.log");
        }

        @Override
        public void stop() throws Exception {
            // waitFor blocks until smbd has exited, so the directory is removed only after it is
            // gone.
            process.destroy();
            process.waitFor();
            super.stop();
        }
    }

    /**
     * Debian's nfs-ganesha serving {@link #root} over NFSv3 (export path EXPORT) on 127.0.0.1, and rpcbind as the
     * portmapper on port 111 (nfs-client asks the portmapper there) unless one already runs.
     */
    public static class Nfs extends ProtocolTestServers {
        public final String export;
        private final Process rpcbind, ganesha;

        public Nfs() throws Exception {
            super("nfs");
            export = root.getPath();
            // rpcbind is started only when nothing answers on port 111; the field is then null,
            // and stop leaves alone an rpcbind this instance did not start.
            rpcbind = listening(111) ? null : new ProcessBuilder("/usr/sbin/rpcbind", "-f")
                    .redirectErrorStream(true).redirectOutput(new File(dir, "rpcbind.log")).start();
            // Also run when an rpcbind was already listening, in which case the first check passes
            // at once.
            waitForPort(111, "rpcbind", "rpcbind.log");
            // NFSv3 over TCP on loopback, with NLM, RQUOTA and Kerberos off; the export and pseudo
            // paths are both the root folder, read-write, with no root squash and sys security.
            String conf = "NFS_CORE_PARAM {\n  Protocols = 3;\n  Bind_addr = " + HOST + ";\n"
                    + "  Enable_NLM = false;\n  Enable_RQUOTA = false;\n}\nNFS_KRB5 { Active_krb5 = false; }\n"
                    + "EXPORT {\n  Export_Id = 1;\n  Path = " + export + ";\n  Pseudo = " + export + ";\n"
                    + "  Protocols = 3;\n  Transports = TCP;\n  Access_Type = RW;\n  Squash = No_Root_Squash;\n"
                    + "  SecType = sys;\n  FSAL { Name = VFS; }\n}\n";
            File confFile = new File(dir, "ganesha.conf");
            Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
            ganesha = new ProcessBuilder("/usr/bin/ganesha.nfsd", "-F", "-f", confFile.getPath(),
                    "-L", new File(dir, "ganesha.log").getPath(), "-p", new File(dir, "ganesha.pid").getPath())
                    .redirectErrorStream(true).redirectOutput(new File(dir, "stdout.log")).start();
            // Polls up to 150 times, 100 ms apart, about 15 seconds, asking the portmapper for
            // program 100005 version 3; a port above 0 means ganesha has registered.
            for (int i = 0; i < 150; i++) {
                try {
                    if (Portmapper.queryPortFromPortMap(100005, 3, HOST) > 0) {
                        return;
                    }
                } catch (IOException e) {
                    // not registered yet
                }
                Thread.sleep(100);
            }
            // On timeout the ganesha log goes into the exception, so the cause shows in the test
            // output.
            throw new IOException("ganesha did not start: " + log("ganesha.log"));
        }

        @Override
        public void stop() throws Exception {
            ganesha.destroy();
            ganesha.waitFor();
            // rpcbind is stopped only when this instance started it.
            if (rpcbind != null) {
                rpcbind.destroy();
                rpcbind.waitFor();
            }
            super.stop();
        }
    }

    String log(String name) throws IOException {
        File f = new File(dir, name);
        // A missing log reads as empty, so the error messages can still be built.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    void waitForPort(int port, String what, String logName) throws Exception {
        // Up to 100 tries, 100 ms apart, about ten seconds, connecting to the port; on timeout the
        // exception carries the named log.
        for (int i = 0; i < 100; i++) {
            if (listening(port)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IOException(what + " did not start: " + log(logName));
    }

    static boolean listening(int port) {
        // A connection that opens means something is listening; try-with-resources closes it at
        // once.
        try (Socket s = new Socket(HOST, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port; the socket is closed before returning so
        // that the caller can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs a command with the given standard input (never the test JVM's, which surefire talks through). */
    static void run(String input, String... cmd) throws Exception {
        // stderr is merged into stdout, so one read drains both and the process cannot block on a
        // full error pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The input is written and the stream closed, so a program reading stdin reaches end of
        // input instead of waiting; an empty string sends nothing but still closes the stream.
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // Output is read to the end before waitFor, so a process that writes a lot is not stalled
        // by a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit throws with the command line and the collected output.
        if (p.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", cmd) + "\n" + out);
        }
    }
}
