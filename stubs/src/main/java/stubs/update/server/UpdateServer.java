/*
 * Stand-in for the program's update server, which can't be had: a small local server that serves the
 * files of an update directory the way a getdown appbase does - getdown.txt (whose "version" line is
 * the available version) and the patch<installed version>.dat files that an update downloads.
 *
 * Start: java stubs/src/main/java/stubs/update/server/UpdateServer.java [port] [update dir]
 * (port 8712 and update dir stubs/update by default); point the program at it with
 * -Dbliss.update.url=http://127.0.0.1:8712/
 */
package stubs.update.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    private final HttpServer server;
    private final File updateDir;

    public UpdateServer(int port, File updateDir) throws IOException {
        this.updateDir = updateDir;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8712;
        File updateDir = new File(args.length > 1 ? args[1] : "stubs/update");
        UpdateServer s = new UpdateServer(port, updateDir);
        s.start();
        System.out.println("Update server replacement listening on http://127.0.0.1:" + s.getPort() + "/ serving " + updateDir.getAbsolutePath());
    }

    /** Serves a file directly in the update directory; anything else is 404. */
    private void serve(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        File file = new File(updateDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".txt") ? "text/plain" : "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
