/*
 * Stand-in for the update server that UpdateManager asks (system property "update.server").
 * A tiny HTTP server on 127.0.0.1: GET /version.json answers {"versionCode": n, "apk": "update.apk"},
 * GET /update.apk answers the package bytes, anything else 404. It serves until close().
 * Start: java standin.UpdateServer <port> <versionCode> <apk file>
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final int versionCode;
    private final byte[] apk;

    public UpdateServer(int port, int versionCode, byte[] apk) throws IOException {
        this.versionCode = versionCode;
        this.apk = apk;
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "UpdateServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The base address to put into "update.server". */
    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(5000);
                answer(socket);
            } catch (IOException e) {
                // closed, or one broken request: the loop ends on close()
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        // read the request head up to the blank line
        while ((c = in.read()) != -1) {
            head.write(c);
            byte[] b = head.toByteArray();
            int n = b.length;
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') {
                break;
            }
        }
        String[] requestLine = head.toString("ISO-8859-1").split("\r\n")[0].split(" ");
        String path = requestLine.length > 1 ? requestLine[1] : "";
        String status = "200 OK";
        String type = "application/json";
        byte[] body;
        if (path.equals("/version.json")) {
            body = ("{\"versionCode\": " + versionCode + ", \"apk\": \"update.apk\"}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/update.apk")) {
            type = "application/vnd.android.package-archive";
            body = apk;
        } else {
            status = "404 Not Found";
            type = "text/plain";
            body = new byte[0];
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Files.readAllBytes(new File(args[2]).toPath()));
        System.out.println("update server at " + server.url());
        Thread.currentThread().join();
    }
}
