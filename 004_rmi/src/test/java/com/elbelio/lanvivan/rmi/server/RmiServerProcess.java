/*
 * Builds a throwaway server environment for tests. The constructor copies the example tree into a
 * temp directory, picks two free ports, writes them to env.properties, generates a key pair with
 * keytool and opens the private registry in this JVM. start launches SanRmiServer as a child
 * process and polls until its bound object answers. java launches any main class the same way, and
 * stop kills the child, closes the registry and deletes the tree. Calls must come in the order
 * constructor, start, stop.
 */
package com.elbelio.lanvivan.rmi.server;

import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRmiException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.KeyStore;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: a copy of the example SVP tree (004_rmi/example/svp) with the supervisor's private
 * registry on a free loopback port, played by this JVM, its public SSL registry on another (with
 * a key made by keytool in the tree's keys/svp.p12, password changeit), and SanRmiServer running
 * in its own process in the tree's rmiserver folder, as the README starts it.
 */
public class RmiServerProcess {

    /**
     * Equals SanProcess.createName(8320, 400001, "rmiserver"), the model and serial the tests put
     * in StorageInfo.
     */
    static final String BIND_NAME = "rmiserver.8320.400001";

    final Path rmiserver;
    final Registry registry;
    public final Path keystore;
    public final int publicPort;
    private final int port;
    private Process server;

    public RmiServerProcess() throws Exception {
        Path root = Files.createTempDirectory("svp");
        Path example = Paths.get("004_rmi", "example", "svp");
        try (Stream<Path> files = Files.walk(example)) {
            // Files.walk visits a directory before its contents, so each copied directory exists
            // before its files are copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                // What a run left in the example tree (logs, pid, stop flag) is not copied.
                String rel = example.relativize(p).toString();
                // rel is empty for the tree's root, which already exists; the pattern drops any
                // log folder, rmiserver.pid and cnf/stopForcibly at any depth.
                if (!rel.isEmpty() && !rel.matches("(.*/)?(log|rmiserver\\.pid|cnf/stopForcibly)(/.*)?")) {
                    Files.copy(p, root.resolve(rel));
                }
            }
        }
        // Binding to port 0 lets the OS pick two distinct free ports; both sockets close at the
        // end of the try, so the registries can then bind those ports.
        try (ServerSocket s = new ServerSocket(0); ServerSocket p = new ServerSocket(0)) {
            port = s.getLocalPort();
            publicPort = p.getLocalPort();
        }
        Files.write(root.resolve("supervisor/dkcman/cnf/env.properties"), ("com.elbelio.lanvivan.registry.privateport="
                + port + "\ncom.elbelio.lanvivan.registry.publicport=" + publicPort + "\n").getBytes());
        keystore = Files.createDirectory(root.resolve("keys")).resolve("svp.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "svp", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        rmiserver = root.resolve("dkc/rmiserver");
        // Created last, after every step that can fail, so a failed constructor leaves no registry
        // holding the port.
        registry = LocateRegistry.createRegistry(port);
    }

    /** Starts the server and waits until it answers. */
    public SanRemote start() throws Exception {
        server = java("com.elbelio.lanvivan.rmi.server.SanRmiServer");
        Files.write(rmiserver.resolve("rmiserver.pid"), Long.toString(server.pid()).getBytes());
        // Polls up to 150 times at 200 ms, about 30 s: NotBoundException comes until the server
        // binds, and SanRmiException while newData is still refused.
        for (int i = 0; i < 150; i++) {
            try {
                SanRemote remote = (SanRemote) registry.lookup(BIND_NAME);
                remote.newData("GeneralParameter");
                return remote;
            } catch (java.rmi.NotBoundException | SanRmiException e) {
                Thread.sleep(200);
            }
        }
        // On timeout the message carries everything the child has written to out.txt.
        throw new IllegalStateException("SanRmiServer did not start: " + new String(Files.readAllBytes(rmiserver.resolve("out.txt"))));
    }

    /** Runs a main class of the build in the rmiserver folder. */
    Process java(String mainClass, String... args) throws IOException {
        String[] cmd = new String[7 + args.length];
        cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Made absolute because the child runs in the rmiserver folder, not in the test's working
        // directory.
        cmd[1] = "-Djava.library.path=" + new File("target/native").getAbsolutePath();
        cmd[2] = "-Djavax.net.ssl.keyStore=" + keystore;
        cmd[3] = "-Djavax.net.ssl.keyStorePassword=changeit";
        cmd[4] = "-cp";
        cmd[5] = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        cmd[6] = mainClass;
        System.arraycopy(args, 0, cmd, 7, args.length);
        // Output is appended, so every child started from one instance writes into the same
        // out.txt.
        return new ProcessBuilder(cmd).directory(rmiserver.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(rmiserver.resolve("out.txt").toFile())).start();
    }

    /**
     * Makes the JVM's default SSL context trust the public registry's key, as a client given
     * javax.net.ssl.trustStore does.
     *
     * @return the default context before
     */
    public SSLContext trustKey() throws Exception {
        // trustKey changes the default SSL context for the whole JVM, so the previous context is
        // captured first for the caller to restore in a finally block.
        SSLContext before = SSLContext.getDefault();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        return before;
    }

    Process server() {
        return server;
    }

    public void stop() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
        UnicastRemoteObject.unexportObject(registry, true);
        // rmiserver is root/dkc/rmiserver, so two parents up is the temp root; reverse order
        // deletes children before their directories.
        try (Stream<Path> files = Files.walk(rmiserver.getParent().getParent())) {
            files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
