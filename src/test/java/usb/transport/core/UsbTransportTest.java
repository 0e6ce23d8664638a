/*
 * Drives UsbTransport against PcUsbHost, which sends and records frames on the host side, and
 * checks both directions. These are an outgoing message, incoming frames routed by service number
 * to a registered BaseService, and a reply to sendRequest. Closing the host end must produce an
 * IO-error state and one broadcast to the MediaControlBrocastFactory listener. Closing the
 * transport must then produce a stop state.
 */
package usb.transport.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.selvaro.droidusbsource.Logger;
import com.selvaro.droidusbsource.MediaControlBrocastFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.PcUsbHost;
import usb.display.common.BaseService;

@RunWith(RobolectricTestRunner.class)
public class UsbTransportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Logger logger = new Logger() {
        @Override
        public void log(String message) {
        }
    };

    @Test
    public void framesBothWaysAndReportsIoError() throws Exception {
        PcUsbHost host = new PcUsbHost(800, 480, 160);
        UsbTransport transport = new UsbTransport(context, logger, host.phoneEnd());
        LinkedBlockingQueue<int[]> received = new LinkedBlockingQueue<>();
        transport.registerService(2, new BaseService(context, transport, 2) {
            @Override
            public void onMessageReceived(int service, int what, ByteBuffer content) {
                // This records service, what, the bytes remaining and the int at offset 4, or -1
                // when the content is shorter than 8 bytes.
                received.add(new int[] {service, what, content.remaining(), content.remaining() >= 8 ? content.getInt(4) : -1});
            }
        });
        List<Integer> statuses = new ArrayList<>();
        MediaControlBrocastFactory factory = new MediaControlBrocastFactory(context);
        factory.register(statuses::add);
        transport.start();

        ByteBuffer info = ByteBuffer.wrap(new byte[] {9, 8, 7, 6, 5});
        info.position(1);
        // Only the bytes from the position onward are sent, so position 1 of {9, 8, 7, 6, 5}
        // yields {8, 7, 6, 5}.
        transport.sendMessage(1, 12, info);
        assertTrue(host.await(12, 2000));
        assertArrayEquals(new byte[] {8, 7, 6, 5}, host.lastPayload(12));

        host.send(9, 7, ByteBuffer.allocate(8));
        host.send(2, 7, ByteBuffer.allocate(8).putInt(0, 4).putInt(4, 5));
        // Service 9 has no registered handler, so the first frame to arrive here is service 2's:
        // what 7, 8 bytes, and the int 5 at offset 4.
        assertArrayEquals(new int[] {2, 7, 8, 5}, received.poll(2, TimeUnit.SECONDS));
        transport.sendRequest(1, 10, null);
        assertArrayEquals(new int[] {2, 3, 0, -1}, received.poll(2, TimeUnit.SECONDS));

        host.close();
        // This polls up to 50 times at 50 ms each, idling the main looper so the status broadcast
        // reaches its listener.
        for (int i = 0; i < 50 && statuses.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(MediaControlBrocastFactory.EVENT_ID_DEVICE_IO_ERROR, transport.state);
        assertEquals(List.of(MediaControlBrocastFactory.EVENT_ID_DEVICE_IO_ERROR), statuses);
        transport.close();
        assertEquals(MediaControlBrocastFactory.EVENT_ID_DEVICE_STOP, transport.state);
    }
}
