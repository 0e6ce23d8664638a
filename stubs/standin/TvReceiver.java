/*
 * Stand-in for TV receivers on the network, the discovery half: one UDP socket answers SSDP
 * M-SEARCH for one or more simulated receivers, and each receiver serves its MediaRenderer
 * description over HTTP on its own loopback address (127.0.0.2, 127.0.0.3, ...), so each has its
 * own IP. Like real devices, each receiver answers an "ssdp:all" search twice (once as
 * upnp:rootdevice, once as its device type).
 *
 * Start: java -cp <classes> standin.TvReceiver [friendly name ...]
 * It listens on 127.0.0.1 at the port in the system property upnp.ssdp.port (default 1900);
 * the app then runs with -Dupnp.ssdp.host=127.0.0.1 (and the same upnp.ssdp.port).
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TvReceiver implements Closeable {
    static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final DatagramSocket ssdp;
    private final Thread ssdpThread;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<String> locations = new ArrayList<>();
    private final List<String> udns = new ArrayList<>();

    public TvReceiver(int ssdpPort, String... names) throws IOException {
        // Only unicast M-SEARCH is answered, at once. Real UPnP devices also multicast NOTIFY
        // alive and byebye announcements, and wait a random delay of up to MX seconds before
        // answering.
        ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", ssdpPort));
        for (int i = 0; i < names.length; i++) {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0." + (i + 2)));
            String udn = "uuid:" + UUID.nameUUIDFromBytes((i + names[i]).getBytes(StandardCharsets.UTF_8));
            servers.add(server);
            udns.add(udn);
            locations.add("http://127.0.0." + (i + 2) + ":" + server.getLocalPort() + "/description.xml");
            // There is no serviceList here, while a UPnP MediaRenderer:1 carries RenderingControl
            // and ConnectionManager services, so a client that looks for services finds none.
            byte[] description = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>" + names[i] + "</friendlyName>"
                    + "<manufacturer>standin</manufacturer><modelName>TvReceiver</modelName>"
                    + "<UDN>" + udn + "</UDN></device></root>").getBytes(StandardCharsets.UTF_8);
            start(() -> serveDescriptions(server, description));
        }
        ssdpThread = start(this::answerSearches);
    }

    public int getPort() {
        return ssdp.getLocalPort();
    }

    private static Thread start(Runnable loop) {
        Thread thread = new Thread(loop, "TvReceiver");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!request.startsWith("M-SEARCH")) {
                    continue;
                }
                String st = "";
                for (String line : request.split("\r\n")) {
                    if (line.toUpperCase().startsWith("ST:")) {
                        st = line.substring(3).trim();
                    }
                }
                for (int i = 0; i < locations.size(); i++) {
                    // Only these two targets are answered. A real root device also answers
                    // ssdp:all and a search for its own uuid target, and answers for each of its
                    // service types.
                    for (String type : new String[]{"upnp:rootdevice", DEVICE_TYPE}) {
                        if (!st.equals("ssdp:all") && !st.equals(type)) {
                            continue;
                        }
                        byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                                + "LOCATION: " + locations.get(i) + "\r\nSERVER: Linux/1.0 UPnP/1.0 TvReceiver/1.0\r\n"
                                + "ST: " + type + "\r\nUSN: " + udns.get(i) + "::" + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                        ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // closed, or one bad datagram: the loop condition decides
            }
        }
    }

    private static void serveDescriptions(ServerSocket server, byte[] description) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(3000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String requestLine = in.readLine();
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // headers are not needed
                }
                boolean found = requestLine != null && requestLine.startsWith("GET /description.xml ");
                byte[] body = found ? description : new byte[0];
                OutputStream out = socket.getOutputStream();
                out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                        + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // closed, or one failed request: the loop condition decides
            }
        }
    }

    @Override
    public void close() {
        ssdp.close();
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String[] names = args.length > 0 ? args : new String[]{"SolvaRio TV"};
        TvReceiver receiver = new TvReceiver(Integer.getInteger("upnp.ssdp.port", 1900), names);
        System.out.println("TV receiver answering M-SEARCH on 127.0.0.1:" + receiver.getPort());
        receiver.ssdpThread.join();
    }
}
