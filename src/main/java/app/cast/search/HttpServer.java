package app.cast.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * 一个简单的Http服务器, 每个连接处理一个请求.
 *
 */
public class HttpServer {

    public interface RequestHandler {
        HttpResponse serve(String uri, String method, Properties header, Properties parms, Properties files);
    }

    /** 文件扩展名 -> mime类型 **/
    public static final Hashtable MIME_TYPES = new Hashtable();

    static {
        String[] types = {
                "htm", "text/html", "html", "text/html", "txt", "text/plain", "xml", "text/xml",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp", "image/bmp",
                "mp3", "audio/mpeg", "wav", "audio/wav", "aac", "audio/aac", "m4a", "audio/mp4", "ogg", "audio/ogg",
                "flac", "audio/flac", "mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska",
                "avi", "video/x-msvideo", "mov", "video/quicktime", "ts", "video/mp2t"};
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }

    public final RequestHandler handler;
    public volatile boolean running;
    public ServerSocket serverSocket;
    public Thread serverThread;

    public HttpServer(int port, RequestHandler handler) throws IOException {
        this.handler = handler;
        serverSocket = new ServerSocket(port);
    }

    public void startHttpServer() {
        running = true;
        serverThread = new Thread(new ConnectionAcceptor(this));
        serverThread.setDaemon(true);
        serverThread.start();
    }

    public static boolean isRunning(HttpServer server) {
        return server.running;
    }

    public static ServerSocket getServerSocket(HttpServer server) {
        return server.serverSocket;
    }

    /**
     * 处理一个连接上的一个请求.
     */
    public class ConnectionHandler implements Runnable {
        public final Socket socket;

        public ConnectionHandler(Socket socket) {
            this.socket = socket;
            Thread thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String line = in.readLine();
                StringTokenizer st = new StringTokenizer(line == null ? "" : line);
                if (st.countTokens() < 2) {
                    send(new HttpResponse("400 Bad Request", "text/plain", "BAD REQUEST: Syntax error."));
                    return;
                }
                String method = st.nextToken();
                String uri = st.nextToken();
                Properties parms = new Properties();
                int qmi = uri.indexOf('?');
                if (qmi >= 0) {
                    for (String pair : uri.substring(qmi + 1).split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq >= 0) {
                            parms.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                        } else if (pair.length() > 0) {
                            parms.put(URLDecoder.decode(pair, "UTF-8"), "");
                        }
                    }
                    uri = uri.substring(0, qmi);
                }
                uri = URLDecoder.decode(uri, "UTF-8");
                Properties header = new Properties();
                while ((line = in.readLine()) != null && line.length() > 0) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        header.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    }
                }
                send(handler.serve(uri, method, header, parms, new Properties()));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        private void send(HttpResponse response) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + "\r\n");
            if (response.mimeType != null) {
                head.append("Content-Type: ").append(response.mimeType).append("\r\n");
            }
            for (String key : response.headers.stringPropertyNames()) {
                head.append(key).append(": ").append(response.headers.getProperty(key)).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes("UTF-8"));
            if (response.data != null) {
                // available() tells how many bytes the body has (a range stream says its length)
                int pending = response.data.available();
                byte[] buf = new byte[16 * 1024];
                while (pending > 0) {
                    int read = response.data.read(buf, 0, Math.min(pending, buf.length));
                    if (read <= 0) {
                        break;
                    }
                    out.write(buf, 0, read);
                    pending -= read;
                }
                response.data.close();
            }
            out.flush();
        }
    }
}
