/*
 * Drives a cast session end to end under Robolectric. The session helper fills the shared
 * CastConfig, builds a session from it, points the session at a loopback TvMirrorSink, records
 * listener callbacks into events and traffic, and posts a ConnectRunnable on the worker handler.
 * Each test then polls with await, which also advances the main looper clock, and checks the order
 * of start, stop, reset and error, what the sink received, and how the plain and AES wrappers
 * change data. setUp clears the config singleton and replaces the audio source, and tearDown
 * closes whichever sink the test left in the sink field.
 */
package app.cast.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.cast.session.security.SecurityAes;
import app.cast.session.security.SecurityPlain;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.CaptureConsent;
import standin.TvMirrorSink;

@RunWith(RobolectricTestRunner.class)
public class CastSessionTest {
    /**
     * The sink binds this host and the session connects to it, so both sides must use the same
     * value.
     */
    static final String HOST = "127.0.0.3";
    /**
     * Callbacks are appended in arrival order, with errors recorded as "error <state> <progress>"
     * so a test can match one exact failure.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Holds every onTraffic value in order; the stop check relies on the last entry becoming 0.
     */
    final List<Long> traffic = new ArrayList<>();
    TvMirrorSink sink;

    @Before
    public void setUp() {
        // Clears the shared config so that settings such as securityType or enabled from one test
        // do not carry into the next.
        CastConfig.instance = null;
        // Robolectric's AudioRecord reads silence at once; pace it like a real microphone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read blocks for 20 ms, so capture produces data at a steady pace
                    // instead of all at once.
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                // Returning size reports the whole requested length as read.
                return size;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        if (sink != null) {
            sink.close();
        }
    }

    /**
     * Builds and starts connecting a session; it returns before the connection exists, so callers
     * must await the "start" or "error" event.
     */
    private CastSession session(int videoPort, int audioPort) {
        Context context = RuntimeEnvironment.getApplication();
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        CastConfig config = CastConfig.getInstance();
        config.projection = manager.getMediaProjection(Activity.RESULT_OK, CaptureConsent.grant());
        // Newer Android releases require a callback registered on a projection before a virtual
        // display can be created from it.
        config.projection.registerCallback(new MediaProjection.Callback() { }, null);
        config.videoWidth = 720;
        config.videoHeight = 1280;
        config.videoDpi = 320;
        config.context = context;
        config.enabled = true;
        // buildSession reads the fields set above, so they must be filled before this call.
        CastSession session = config.buildSession();
        session.host = HOST;
        session.videoPort = videoPort;
        session.audioPort = audioPort;
        session.listener = new CastSession.Listener() {
            public void onStart(CastSession s) { events.add("start"); }
            public void onStop(CastSession s) { events.add("stop"); }
            public void onReset(CastSession s) { events.add("reset"); }
            public void onError(CastSession s, int state, int progress, Exception e) { events.add("error " + state + " " + progress); }
            public void onTraffic(CastSession s, long bytes) { traffic.add(bytes); }
        };
        // Connecting runs on the worker thread, so results reach the listener asynchronously.
        session.workerHandler.post(new ConnectRunnable(session));
        return session;
    }

    /**
     * Tries up to 500 rounds, each moving the looper clock 100 ms and sleeping 20 ms of real time,
     * so up to 50 s of simulated time passes before the final assert fails.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Advances the clock too, so the worker's delayed traffic ticks come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Runs any callbacks still queued, so the check sees their effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectsStartsReportsTrafficAndStops() throws Exception {
        // The sink listens on video 23200 and audio 23300 plus a third port, 23100, which the
        // session is never given.
        sink = new TvMirrorSink(HOST, 23200, 23300, 23100);
        CastSession session = session(23200, 23300);

        await(() -> events.contains("start"));
        assertTrue(session.isConnected());
        await(() -> sink.has("video CONNECT") && sink.has("audio CONNECT"));
        // Waits until audio actually reaches the sink and the most recent traffic report is above
        // zero.
        await(() -> sink.audioBytes.get() > 0 && !traffic.isEmpty() && traffic.get(traffic.size() - 1) > 0);
        // AES is on: the traffic is the encoder's bytes plus what wrapping added.
        assertTrue(session.security.getTrafficBytes() > 0);

        session.stop();
        await(() -> events.contains("stop") && sink.has("audio DISCONNECT") && sink.has("video DISCONNECT"));
        assertFalse(session.isConnected());
        // After stop, the last traffic report must drop to 0.
        await(() -> traffic.get(traffic.size() - 1) == 0);
        session.release();
    }

    @Test
    public void unreachableReceiverErrsAndDroppedReceiverResets() throws Exception {
        // Nothing listens on 23500 or 23600, so the connect fails while the session is still in
        // STATE_CONNECTING, with progress 0, and "start" never fires.
        CastSession lost = session(23500, 23600);
        await(() -> events.contains("error " + CastSession.STATE_CONNECTING + " 0"));
        assertFalse(lost.isConnected());
        assertFalse(events.contains("start"));

        // Clears the failed session's events so the checks below see only the second session.
        events.clear();
        sink = new TvMirrorSink(HOST, 23210, 23310, 23110);
        CastSession session = session(23210, 23310);
        await(() -> events.contains("start"));
        // Dropping the receiver mid-session must produce "reset", not "stop". Setting sink to null
        // stops tearDown from closing it a second time.
        sink.close();
        sink = null;
        await(() -> events.contains("reset"));
        assertFalse(session.isConnected());
        assertFalse(events.contains("stop"));
    }

    @Test
    public void aesEncryptsWithItsKeyAndPlainSendsAsIs() throws Exception {
        byte[] data = "frame".getBytes();
        CastConfig config = CastConfig.getInstance();
        config.enabled = true;
        // securityType 1 gives the plain wrapper, which returns the very same array and counts no
        // added bytes.
        config.securityType = 1;
        SecurityPlain plain = config.buildSession().security;
        assertFalse(plain instanceof SecurityAes);
        assertSame(data, plain.wrap(data));
        assertEquals(0, plain.getTrafficBytes());

        config.securityType = 2;
        config.securityArg = 7;
        SecurityAes aes = (SecurityAes) config.buildSession().security;
        assertTrue(aes.applied);
        byte[] sealed = aes.wrap(data);
        // The 5-byte input becomes 32 bytes: a 16-byte IV prefix and one 16-byte PKCS5 block.
        // Wrapping therefore added 32 − 5 = 27 bytes, which is the traffic count checked next.
        assertEquals(32, sealed.length);
        assertEquals(27, aes.getTrafficBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 bytes of the output serve as the IV, and the remaining 16 bytes decrypt
        // back to the input.
        cipher.init(Cipher.DECRYPT_MODE, aes.key, new IvParameterSpec(sealed, 0, 16));
        assertArrayEquals(data, cipher.doFinal(sealed, 16, 16));
        // Wrapping the same data twice gives different bytes, so each call uses a new IV.
        assertNotEquals(Arrays.toString(sealed), Arrays.toString(aes.wrap(data)));

        config.securityArg = 8;
        // A different securityArg gives a different key, and SecretKeySpec equality compares the
        // key bytes.
        assertNotEquals(aes.key, ((SecurityAes) config.buildSession().security).key);
        config.enabled = false;
        // With the config disabled, the session wraps nothing and passes the array through
        // unchanged.
        assertSame(data, config.buildSession().security.wrap(data));
    }
}
