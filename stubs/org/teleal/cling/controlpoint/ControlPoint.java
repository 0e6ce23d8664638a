/*
 * Stands in for Cling 1.x (org.teleal.cling): the control point's search. search(mx) sends an
 * SSDP M-SEARCH over UDP, and for mx seconds reads the answers, fetches the device description
 * at each answer's LOCATION and adds the device to the registry.
 *
 * Settings (Java system properties), read at each search:
 *   upnp.ssdp.host  where the M-SEARCH goes (default 239.255.255.250, the SSDP group)
 *   upnp.ssdp.port  its port (default 1900)
 */
package org.teleal.cling.controlpoint;

import android.util.Log;

import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.registry.Registry;
import org.w3c.dom.Document;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * This is a class here, whereas Cling declares ControlPoint as an interface, implemented by
 * ControlPointImpl.
 */
public class ControlPoint {
    protected final Registry registry;

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    public void search(final int mx) {
        new Thread("upnp-search") {
            @Override
            public void run() {
                searchNow(mx);
            }
        }.start();
    }

    protected void searchNow(int mx) {
        String host = System.getProperty("upnp.ssdp.host", "239.255.255.250");
        int port = Integer.getInteger("upnp.ssdp.port", 1900);
        String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + host + ":" + port + "\r\nMAN: \"ssdp:discover\"\r\nMX: "
                + mx + "\r\nST: ssdp:all\r\n\r\n";
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = request.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            long end = System.currentTimeMillis() + mx * 1000L;
            byte[] buffer = new byte[4096];
            // Only unicast answers that reach this socket within mx seconds are read. Unlike in
            // Cling, whose router keeps listening, later answers and NOTIFY announcements never
            // reach the registry.
            for (long left = mx * 1000L; left > 0; left = end - System.currentTimeMillis()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), "LOCATION");
                if (location == null) {
                    continue;
                }
                try {
                    registry.addDevice(describe(new URL(location)));
                } catch (Exception e) {
                    Log.w("ControlPoint", "description at " + location + " unreadable: " + e);
                }
            }
        } catch (Exception e) {
            Log.w("ControlPoint", "search failed: " + e);
        }
    }

    static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    static RemoteDevice describe(URL location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) location.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try (InputStream in = connection.getInputStream()) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            // Only UDN, deviceType and friendlyName are read, whereas Cling also reads the
            // device's services from the description.
            return new RemoteDevice(new RemoteDeviceIdentity(text(doc, "UDN"), location),
                    DeviceType.valueOf(text(doc, "deviceType")), new DeviceDetails(text(doc, "friendlyName")));
        } finally {
            connection.disconnect();
        }
    }

    static String text(Document doc, String tag) {
        return doc.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
