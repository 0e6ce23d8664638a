/*
 * Stand-in for the TV receiver's receiving half (the mirror stream and commands). It uses
 * dpclientsdk's receiving classes: a StreamChannelSink for video (MirClientService.VIDEO_PORT), one
 * for audio (the device's audio port, 8080 by default) and a CommandChannelResponse for commands
 * (MirClientService.COMMAND_PORT). It records and prints what arrives: channel opens and
 * disconnects, the "PHONE number group" it is told, the commands and the byte counts. send() sends
 * a command to the phone, e.g. "TAP 100 200" or "UPDATE". dpclientsdk's servers listen on every
 * local address; host is the loopback address the phone is pointed at.
 * Start: java -cp <classes> standin.TvMirrorSink [host [audioPort [seconds]]]
 */
package standin;

import app.cast.session.CastSession;

import com.selvaro.dpclientsdk.CommandChannelResponse;
import com.selvaro.dpclientsdk.ConnectState;
import com.selvaro.dpclientsdk.DataSocketServer;
import com.selvaro.dpclientsdk.RequestCallback;
import com.selvaro.dpclientsdk.StreamChannelSink;
import com.selvaro.dpclientsdk.StreamSinkCallback;
import com.selvaro.icastsdk.capture.MirClientService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TvMirrorSink implements RequestCallback {
    /** Seconds without data before a stream sink drops its client. */
    public static final int WATCHDOG_SECONDS = 60;

    public final String host;
    public final StreamChannelSink video;
    public final StreamChannelSink audio;
    public final CommandChannelResponse command;
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public final AtomicLong videoBytes = new AtomicLong();
    public final AtomicLong audioBytes = new AtomicLong();
    public volatile String phone;
    public volatile int commandSocket = -1;

    public TvMirrorSink(String host) throws InterruptedException {
        this(host, MirClientService.VIDEO_PORT, 8080, MirClientService.COMMAND_PORT);
    }

    public TvMirrorSink(String host, int videoPort, int audioPort, int commandPort) throws InterruptedException {
        this.host = host;
        video = new StreamChannelSink(videoPort, CastSession.VIDEO_SOCKETS, WATCHDOG_SECONDS, new Stream("video", videoBytes));
        audio = new StreamChannelSink(audioPort, CastSession.AUDIO_SOCKETS, WATCHDOG_SECONDS, new Stream("audio", audioBytes));
        // run() binds the ports; joining makes them ready before the constructor returns.
        video.start();
        video.join();
        audio.start();
        audio.join();
        command = new CommandChannelResponse(commandPort, this);
        command.openCommandChannel();
        record("listening for " + host + " on video " + videoPort + ", audio " + audioPort + ", command " + commandPort);
    }

    private class Stream implements StreamSinkCallback {
        final String name;
        final AtomicLong bytes;

        Stream(String name, AtomicLong bytes) {
            this.name = name;
            this.bytes = bytes;
        }

        @Override
        public void onConnectState(ConnectState state) {
            record(name + " " + state);
        }

        @Override
        public void onData(int len, byte[] data) {
            bytes.addAndGet(len);
        }
    }

    private void record(String event) {
        events.add(event);
        System.out.println("TvMirrorSink: " + event);
    }

    public boolean has(String event) {
        return events.contains(event);
    }

    @Override
    public void onConnectState(int id, ConnectState state) {
        if (state == ConnectState.CONNECT) {
            commandSocket = id;
        }
        record("command " + state);
    }

    @Override
    public void onCommand(int id, String data) {
        if (data.startsWith("PHONE ")) {
            phone = data;
        }
        record("command " + data);
    }

    @Override
    public void onCommand(int id, byte[] data) {
        onCommand(id, new String(data, StandardCharsets.UTF_8));
    }

    public void send(String message) {
        command.response(commandSocket, message);
    }

    /** Drops the clients and stops listening; returns once the ports are free (at most 3 s). */
    public void close() throws InterruptedException {
        record("close after video " + videoBytes + " bytes, audio " + audioBytes + " bytes");
        command.closeCommandChannel();
        for (StreamChannelSink sink : new StreamChannelSink[]{video, audio}) {
            if (sink.mDataSocket != null) {
                for (SocketChannel channel : sink.mDataSocket.mDataSocketPoolChannel) {
                    try {
                        channel.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            DataSocketServer server = sink.mSocketServer;
            sink.closeClient();
            sink.closeServer();
            for (int i = 0; i < 150 && server != null && server.mServerChannel[server.THREAD_POOL_NUM - 1] != null
                    && server.mServerChannel[server.THREAD_POOL_NUM - 1].isOpen(); i++) {
                Thread.sleep(20);
            }
        }
        // the command server stops on its own thread: wait until its port refuses connections
        for (int i = 0; i < 150; i++) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(host, command.mPort), 200);
            } catch (IOException refused) {
                break;
            }
            Thread.sleep(20);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int audioPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        long seconds = args.length > 2 ? Long.parseLong(args[2]) : 600;
        TvMirrorSink sink = new TvMirrorSink(host, MirClientService.VIDEO_PORT, audioPort, MirClientService.COMMAND_PORT);
        Thread.sleep(seconds * 1000);
        sink.close();
    }
}
