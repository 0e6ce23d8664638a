/*
 * Stand-in for the PC that runs the USB display, at the other end of the USB accessory link.
 * It speaks UsbTransport's framing (target service id, message id, payload length as big-endian
 * ints, then the payload): every sink-available request (what 1) is answered with sink-available
 * to the phone's display service (service 2, what 1: width, height, dpi and, when given, framerate,
 * bitrate and audio mode), every heartbeat (what 10) with a sink test (what 3) while answering is
 * on, and each frame received is printed and counted.
 * Robolectric's UsbManager opens a plain file for the accessory, so the stand-in also supplies the
 * two-way descriptor: the phone end is a loopback TCP connection (127.0.0.1) wrapped in a
 * ParcelFileDescriptor. The reader stops on close(), at end of stream, or after 60 s without
 * traffic.
 */
package standin;

import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PcUsbHost implements AutoCloseable {
    private final int[] sinkAvailable;
    private final SocketChannel phoneChannel;
    private final Socket pcSocket;
    private final DataOutputStream out;
    private final Map<Integer, Integer> counts = new HashMap<>();
    private final Map<Integer, byte[]> lastPayloads = new HashMap<>();
    public volatile boolean answering = true;

    /**
     * sinkAvailable: width, height, dpi, and optionally framerate, bitrate, audio mode.
     */
    public PcUsbHost(int... sinkAvailable) throws IOException {
        this.sinkAvailable = sinkAvailable;
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            phoneChannel = SocketChannel.open(server.getLocalAddress());
            pcSocket = server.accept().socket();
        }
        pcSocket.setSoTimeout(60000);
        out = new DataOutputStream(pcSocket.getOutputStream());
        Thread reader = new Thread(this::readLoop, "PcUsbHost");
        reader.setDaemon(true);
        reader.start();
    }

    /** The descriptor UsbManager.openAccessory would return on the phone. */
    public ParcelFileDescriptor phoneEnd() throws IOException {
        return new Link(phoneChannel);
    }

    public synchronized void send(int service, int what, ByteBuffer payload) throws IOException {
        int length = payload == null ? 0 : payload.remaining();
        out.writeInt(service);
        out.writeInt(what);
        out.writeInt(length);
        if (length > 0) {
            out.write(payload.array(), payload.arrayOffset() + payload.position(), length);
        }
        out.flush();
    }

    public int count(int what) {
        synchronized (counts) {
            return counts.getOrDefault(what, 0);
        }
    }

    public byte[] lastPayload(int what) {
        synchronized (counts) {
            return lastPayloads.get(what);
        }
    }

    /** Waits until a message what has arrived, at most timeoutMillis; returns whether it did. */
    public boolean await(int what, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (counts) {
            while (count(what) == 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                counts.wait(left);
            }
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        pcSocket.close();
        phoneChannel.close();
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(pcSocket.getInputStream());
            while (true) {
                int service = in.readInt();
                int what = in.readInt();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                System.out.println("PcUsbHost: service " + service + " what " + what + " " + payload.length + " bytes"
                        + (what == 12 ? " \"" + new String(payload, StandardCharsets.UTF_8) + "\"" : ""));
                synchronized (counts) {
                    counts.merge(what, 1, Integer::sum);
                    lastPayloads.put(what, payload);
                    counts.notifyAll();
                }
                if (what == 1 && answering) {
                    ByteBuffer reply = ByteBuffer.allocate(4 * sinkAvailable.length);
                    for (int value : sinkAvailable) {
                        reply.putInt(value);
                    }
                    reply.flip();
                    send(2, 1, reply);
                } else if (what == 10 && answering) {
                    send(2, 3, null);
                }
            }
        } catch (IOException e) {
            System.out.println("PcUsbHost: link ended: " + e);
        }
    }

    /**
     * The phone end: a ParcelFileDescriptor over the socket's own descriptor, so reads and writes
     * go both ways like the accessory's. The JDK keeps that descriptor private; it is read through
     * sun.misc.Unsafe.
     */
    static final class Link extends ParcelFileDescriptor {
        private final SocketChannel channel;
        private final FileDescriptor fd;

        Link(SocketChannel channel) throws IOException {
            this(channel, descriptorOf(channel));
        }

        private Link(SocketChannel channel, FileDescriptor fd) {
            super(fd);
            this.channel = channel;
            this.fd = fd;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        /** Shutting the input down first wakes a reader blocked on the descriptor. */
        @Override
        public void close() throws IOException {
            if (channel.isOpen()) {
                channel.shutdownInput();
            }
            channel.close();
        }

        private static FileDescriptor descriptorOf(SocketChannel channel) throws IOException {
            try {
                Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                field.setAccessible(true);
                sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
                return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(channel.getClass().getDeclaredField("fd")));
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }
}
