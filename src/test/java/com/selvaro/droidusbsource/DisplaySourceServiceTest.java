/*
 * Feeds DisplaySourceService messages through a UsbTransport whose phone end is wired to a
 * PcUsbHost. Message bodies are built as big-endian int buffers, and the tests check the
 * negotiated sink size, density, frame rate and audio mode, which the service keeps in fields and
 * statics. Status codes arrive through the receiver registered by MediaControlBrocastFactory and
 * are collected into statuses once the main looper idles. setUp resets the statics because the
 * service overwrites them.
 */
package com.selvaro.droidusbsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import standin.CaptureConsent;
import standin.PcUsbHost;
import usb.transport.core.UsbTransport;

@RunWith(RobolectricTestRunner.class)
public class DisplaySourceServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Discards all log output.
     */
    private final Logger logger = new Logger() {
        @Override
        public void log(String message) {
        }
    };
    /**
     * Collects status codes in broadcast order; they appear only after the main looper runs its
     * queued work.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        // These statics are written by the service, for example framerate from a sink message, so
        // each test starts from known values.
        DisplaySourceService.framerate = 60;
        DisplaySourceService.bitrate = 50000000;
        DisplaySourceService.audioCaptureMode = 1;
        new MediaControlBrocastFactory(context).register(statuses::add);
    }

    /**
     * ByteBuffer writes big-endian by default, and flip rewinds the buffer so it is read from its
     * first int.
     */
    private ByteBuffer ints(int... values) {
        ByteBuffer data = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            data.putInt(value);
        }
        data.flip();
        return data;
    }

    /**
     * Setting lastMessageTime to 0 gets each call past the 3 s duplicate filter.
     */
    private void sinkAvailable(DisplaySourceService service, int... values) {
        service.lastMessageTime = 0;
        service.onMessageReceived(2, 1, ints(values));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void sinkAvailableSizeRules() throws Exception {
        PcUsbHost host = new PcUsbHost();
        UsbTransport transport = new UsbTransport(context, logger, host.phoneEnd());
        DisplaySourceService service = new DisplaySourceService(context, transport, Activity.RESULT_OK, CaptureConsent.grant(), ByteBuffer.wrap(new byte[] {1}));
        // 1233x2673 display; without a wide hardware encoder the request becomes 1280, the long
        // side is fitted into it and the short side rounded to a multiple of 8.
        sinkAvailable(service, 65535, 65535, 320, 30, 8000000, 0);
        // For example, 1233 × 1280 / 2673 ≈ 590.4, and the nearest multiple of 8 is 592.
        assertEquals(1280, service.sinkWidth);
        assertEquals(592, service.sinkHeight);
        assertEquals(320, service.sinkDensityDpi);
        assertEquals(30, DisplaySourceService.framerate);
        // The final 0 in the message sets audioCaptureMode from 1 to 0.
        assertEquals(0, DisplaySourceService.audioCaptureMode);
        assertTrue(host.await(12, 2000));
        // A frame rate of 0 keeps the last one.
        sinkAvailable(service, 1280, 592, 320, 0, 8000000, 0);
        assertEquals(30, DisplaySourceService.framerate);

        // Neither a density of 700 nor a message with no density changes sinkDensityDpi from 320.
        sinkAvailable(service, 800, 480, 700);
        sinkAvailable(service, 800, 480);
        assertEquals(320, service.sinkDensityDpi);
        // A second sink-available within 3 s is dropped.
        service.onMessageReceived(2, 1, ints(800, 480, 160));
        assertEquals(320, service.sinkDensityDpi);
        assertEquals(30, DisplaySourceService.framerate);

        // Message subtype 2 with an empty body clears the negotiated width back to 0.
        service.onMessageReceived(2, 2, ByteBuffer.allocate(0));
        assertEquals(0, service.sinkWidth);
        // Delivers the queued status broadcasts before they are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(2, 2, 4), statuses);
        service.stopStreaming();
        host.close();
    }

    @Test
    public void silentSinkIsDisconnected() throws Exception {
        // This host is built with an 800x480 size and 160 as its third value, and it answers on
        // its own.
        PcUsbHost host = new PcUsbHost(800, 480, 160);
        UsbTransport transport = new UsbTransport(context, logger, host.phoneEnd());
        DisplaySourceService service = new DisplaySourceService(context, transport, Activity.RESULT_OK, CaptureConsent.grant(), ByteBuffer.wrap(new byte[] {1}));
        service.startStreaming();
        transport.start();
        assertTrue(host.await(10, 3000));
        // Once the host stops answering, the service must report status 5 within about 9 s. The
        // loop idles the looper every 100 ms so the broadcast gets delivered.
        host.answering = false;
        long end = System.currentTimeMillis() + 9000;
        while (!statuses.contains(5) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(2, 5), statuses);
        service.stopStreaming();
        host.close();
    }
}
