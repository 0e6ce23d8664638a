package app.cast.session.encoder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import app.cast.session.CastConfig;
import app.cast.session.CastSession;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Encodes the projected screen with MediaCodec (through a VirtualDisplay) and records audio with
 * AudioRecord; each output block goes to the session. getTrafficBytes() counts what was sent.
 */
public class EncoderDefault {
    public static final String TAG = "EncoderDefault";
    /** Takes the spec in; start() uses what was taken. */
    public static final int MSG_CONFIGURE = 5004;

    public EncoderSpec spec = EncoderSpec.DEFAULT;
    public EncoderSpec active;
    public volatile boolean running;
    public final AtomicLong trafficBytes = new AtomicLong();
    public CastSession session;

    public void sendMessage(int what) {
        if (what == MSG_CONFIGURE) {
            active = currentSpec();
        }
    }

    protected EncoderSpec currentSpec() {
        return spec.clone();
    }

    public void start(CastSession session) {
        this.session = session;
        if (active == null) {
            active = currentSpec();
        }
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                encodeVideo();
            }
        }, "CastVideo").start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                recordAudio();
            }
        }, "CastAudio").start();
    }

    public void stop() {
        running = false;
    }

    public long getTrafficBytes() {
        return trafficBytes.get();
    }

    private void encodeVideo() {
        CastConfig config = CastConfig.getInstance();
        MediaCodec codec = null;
        VirtualDisplay display = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(active.mime, config.videoWidth, config.videoHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, active.bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, active.frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, active.iFrameInterval);
            codec = MediaCodec.createEncoderByType(active.mime);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface surface = codec.createInputSurface();
            display = config.projection.createVirtualDisplay("cast", config.videoWidth, config.videoHeight,
                    config.videoDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (running) {
                int index = codec.dequeueOutputBuffer(info, 10000);
                if (index < 0) {
                    continue;
                }
                ByteBuffer buffer = codec.getOutputBuffer(index);
                byte[] frame = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(frame);
                codec.releaseOutputBuffer(index, false);
                if (session.sendVideo(frame)) {
                    trafficBytes.addAndGet(frame.length);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "video: " + e);
            session.onEncoderError(e);
        } finally {
            if (display != null) {
                display.release();
            }
            if (codec != null) {
                codec.release();
            }
        }
    }

    private void recordAudio() {
        AudioRecord record = null;
        try {
            int min = AudioRecord.getMinBufferSize(active.sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, active.sampleRate, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, session.bufferSize * 1024));
            record.startRecording();
            byte[] buffer = new byte[min];
            while (running) {
                int read = record.read(buffer, 0, buffer.length);
                if (read > 0 && session.sendAudio(Arrays.copyOf(buffer, read))) {
                    trafficBytes.addAndGet(read);
                }
            }
            record.stop();
        } catch (Exception e) {
            Log.e(TAG, "audio: " + e);
            session.onEncoderError(e);
        } finally {
            if (record != null) {
                record.release();
            }
        }
    }
}
