/*
 * Pairs a StreamChannelSink with StreamChannelSource clients, and a CommandChannelResponse with a
 * CommandChannelRequest, on local ports. Every callback is recorded as a string into one shared
 * list, which the tests count or search while polling with await. The cases are a newer client
 * replacing an older one, one busy port among several, a send that needs a socket that never
 * connected, and closing a command channel from the TV side while a connection is open.
 */
package com.selvaro.dpclientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wireless cast's channels on loopback: the phone's sending side against the TV's receiving side. */
@RunWith(RobolectricTestRunner.class)
public class StreamChannelTest {
    static final String HOST = "127.0.0.1";
    /**
     * Callbacks arrive on channel threads while the test thread reads the list, so a copy-on-write
     * list keeps each read consistent.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Polls every 20 ms against a 10 s wall-clock limit. Unlike the looper-driven tests, nothing
     * here depends on the main looper.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private int count(String event) {
        return Collections.frequency(events, event);
    }

    /**
     * join waits for the thread started by start to finish, so binding results, such as the single
     * ERROR in the busy-port test, are already recorded when this returns.
     */
    private StreamChannelSink sink(int port, int sockets) throws InterruptedException {
        StreamChannelSink sink = new StreamChannelSink(port, sockets, 60, new StreamSinkCallback() {
            public void onConnectState(ConnectState state) { events.add("sink " + state); }
            public void onData(int len, byte[] data) { events.add("data " + len); }
        });
        sink.start();
        sink.join();
        return sink;
    }

    private StreamChannelSource source(int port, int sockets) {
        return new StreamChannelSource(HOST, port, sockets, state -> events.add("source " + state));
    }

    @Test
    public void newerClientStaysWhenTheReplacedOneCloses() throws Exception {
        StreamChannelSink sink = sink(24710, 1);
        StreamChannelSource first = source(24710, 1);
        await(() -> count("sink CONNECT") == 1 && count("source CONNECT") == 1);
        // A second client on the same single-socket port is accepted, giving two CONNECT events on
        // each side.
        StreamChannelSource second = source(24710, 1);
        await(() -> count("sink CONNECT") == 2 && count("source CONNECT") == 2);
        // Keeps the sink's current socket, which must still be in place after the older client
        // leaves.
        DataSocket current = sink.mDataSocket;
        // Closing the replaced client must neither disconnect the sink nor stop the newer client's
        // 100-byte frame from arriving.
        first.close();
        assertTrue(second.sendData(new byte[100]));
        await(() -> events.contains("data 100"));
        assertSame(current, sink.mDataSocket);
        assertFalse(events.contains("sink DISCONNECT"));
        second.close();
        sink.closeServer();
    }

    @Test
    public void busyPortIsReportedAndTheOthersFreed() throws Exception {
        // With two sockets the sink uses 24720 and 24721. Holding 24721 makes that bind fail,
        // which is reported as exactly one ERROR.
        try (ServerSocket busy = new ServerSocket(24721)) {
            sink(24720, 2);
            assertEquals(1, count("sink ERROR"));
        }
        // Retries until 24720 can be bound again, which shows the sink released the port it did
        // manage to open.
        await(() -> {
            try (ServerSocket free = new ServerSocket(24720)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void frameNeedingAMissingSocketIsNotSent() throws Exception {
        // Only the first of the two ports listens, so the source reports both a CONNECT and an
        // ERROR.
        try (ServerSocket only = new ServerSocket(24730)) {
            StreamChannelSource source = source(24730, 2);
            await(() -> events.contains("source CONNECT") && events.contains("source ERROR"));
            // A 3000-byte frame needs the socket that failed, so sendData refuses it and returns
            // false.
            assertFalse(source.sendData(new byte[3000]));
            source.close();
        }
    }

    @Test
    public void closingWithAnOpenCommandSocketClosesIt() throws Exception {
        // The TV side listens on 24740, and the phone-side request below connects to it.
        CommandChannelResponse tv = new CommandChannelResponse(24740, new RequestCallback() {
            public void onCommand(int id, String data) { }
            public void onCommand(int id, byte[] data) { }
            public void onConnectState(int id, ConnectState state) { events.add("tv " + state); }
        });
        tv.openCommandChannel();
        new CommandChannelRequest(HOST, 24740, new ResponseCallback() {
            public void onCommand(String message) { }
            public void onCommand(byte[] data) { }
            public void onConnectState(ConnectState state) { events.add("phone " + state); }
        }).openCommandChannel();
        await(() -> events.contains("tv CONNECT") && events.contains("phone CONNECT"));
        // Closing the TV side while the phone is connected must reach the phone as a DISCONNECT.
        tv.closeCommandChannel();
        await(() -> events.contains("phone DISCONNECT"));
    }
}
