/*
 * Test helpers built around one dnsmasq process per JVM. startDns launches it at most once,
 * guarded by a static field and synchronized, and waits until its port accepts TCP connections.
 * startServer binds a JDK HttpServer to a free loopback port. respond writes a complete response
 * and closes the exchange. sysConfig writes system.properties into a home directory and builds a
 * SysConfig from it.
 */
package org.jalrenor.client5;

import com.jalrenor.sysconf.SysConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Local servers for the tests: JDK HTTP servers on loopback, a system.properties home, and dnsmasq
 * serving src/test/resources/hosts on the port that the build gives dnsjava as dns.server.
 */
public final class LocalSupport {
    /**
     * Null until the first startDns call launches the process; later calls return at once.
     */
    private static Process dnsmasq;

    private LocalSupport() {
    }

    public static HttpServer startServer(HttpHandler handler) throws IOException {
        // Port 0 lets the OS pick a free port, which callers read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // In the JDK server, -1 means no body, as for the empty 302s, while 0 would mean a chunked
        // body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static SysConfig sysConfig(Path home, String... lines) throws IOException {
        // Overwrites any earlier file, so calling this twice on one home replaces all settings.
        Files.write(home.resolve("system.properties"), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return new SysConfig.Builder().withHome(home.toString()).build();
    }

    public static synchronized void startDns() throws Exception {
        if (dnsmasq != null) {
            return;
        }
        // dns.server must be host:port; the text after the first colon is the port, and a value
        // without a colon throws.
        String port = System.getProperty("dns.server").split(":")[1];
        // --local=/test/ keeps .test names from being forwarded, and --no-resolv and --no-hosts
        // leave the addn-hosts file and the alias.test CNAME as the only answers.
        dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "--keep-in-foreground", "--port=" + port,
                "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts", "--pid-file=",
                "--addn-hosts=" + System.getProperty("jdk.net.hosts.file"), "--local=/test/", "--cname=alias.test,bad-a.test")
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(dnsmasq::destroy));
        // Polls the port every 100 ms and gives up after attempts 0 to 50 fail, about five
        // seconds, or as soon as the process has exited.
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket("127.0.0.1", Integer.parseInt(port))) {
                return;
            } catch (IOException e) {
                if (attempt == 50 || !dnsmasq.isAlive()) {
                    throw new UncheckedIOException("dnsmasq did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }
}
