package app.cast.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.cast.session.encoder.EncoderDefault;
import app.cast.session.security.SecurityPlain;

import com.selvaro.dpclientsdk.ConnectState;
import com.selvaro.dpclientsdk.StreamChannelSource;
import com.selvaro.dpclientsdk.StreamSourceCallback;

import java.io.IOException;

/**
 * One cast to one receiver: connect() opens the video and audio stream channels to host, start()
 * runs the encoder over them, stop() closes them. Events reach the listener on the main thread.
 */
public class CastSession implements SessionController {
    public static final String TAG = "CastSession";
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CASTING = 3;
    public static final int VIDEO_SOCKETS = 4;
    public static final int AUDIO_SOCKETS = 1;

    public interface Listener {
        void onStart(CastSession session);
        void onStop(CastSession session);
        /** The receiver dropped the connection. */
        void onReset(CastSession session);
        /** progress: how many stream sockets were connected. */
        void onError(CastSession session, int state, int progress, Exception error);
        void onTraffic(CastSession session, long bytes);
    }

    public String appId;
    public String appKey;
    public int bufferSize;
    public EncoderDefault encoder;
    public SecurityPlain security;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler workerHandler;
    public final TrafficTickRunnable trafficTask = new TrafficTickRunnable(this);
    public Listener listener;
    public String host;
    public int videoPort;
    public int audioPort;
    public volatile int state = STATE_IDLE;
    public int connectedSockets;
    public StreamChannelSource video;
    public StreamChannelSource audio;

    public CastSession() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    public void attach(EncoderDefault encoder) {
        this.encoder = encoder;
    }

    public void attach(SecurityPlain security) {
        this.security = security;
    }

    public boolean isConnected() {
        return state >= STATE_CONNECTED;
    }

    /** Synchronized with onChannelState, so a channel's first report waits until both channels exist. */
    public synchronized void connect() {
        state = STATE_CONNECTING;
        connectedSockets = 0;
        StreamSourceCallback callback = new StreamSourceCallback() {
            @Override
            public void onConnectState(ConnectState connectState) {
                onChannelState(connectState);
            }
        };
        video = new StreamChannelSource(host, videoPort, VIDEO_SOCKETS, callback);
        audio = new StreamChannelSource(host, audioPort, AUDIO_SOCKETS, callback);
    }

    private synchronized void onChannelState(ConnectState connectState) {
        if (connectState == ConnectState.CONNECT) {
            connectedSockets++;
            if (state == STATE_CONNECTING && connectedSockets == VIDEO_SOCKETS + AUDIO_SOCKETS) {
                state = STATE_CONNECTED;
                workerHandler.post(new SafeStartRunnable(this));
            }
        } else if (connectState == ConnectState.ERROR && state == STATE_CONNECTING) {
            mainHandler.post(new ErrorRunnable(this, state, connectedSockets, new IOException("cannot reach " + host)));
            close();
        } else if (connectState == ConnectState.DISCONNECT && state >= STATE_CONNECTED) {
            close();
            mainHandler.post(new ResetRunnable(this));
        }
    }

    @Override
    public void start() {
        if (state != STATE_CONNECTED) {
            return;
        }
        state = STATE_CASTING;
        if (encoder != null) {
            encoder.start(this);
        }
        workerHandler.post(trafficTask);
        mainHandler.post(new StartRunnable(this));
    }

    @Override
    public synchronized void stop() {
        if (state == STATE_IDLE) {
            return;
        }
        close();
        mainHandler.post(new StopRunnable(this));
    }

    @Override
    public void release() {
        stop();
        workerHandler.getLooper().quitSafely();
    }

    /** Ends the streams; channel reports that follow are ignored as the state is idle. */
    private void close() {
        state = STATE_IDLE;
        if (encoder != null) {
            encoder.stop();
        }
        video.close();
        audio.close();
    }

    public boolean sendVideo(byte[] frame) {
        return send(video, frame, security != null && security.mode.video);
    }

    public boolean sendAudio(byte[] data) {
        return send(audio, data, security != null && security.mode.audio);
    }

    private boolean send(StreamChannelSource channel, byte[] data, boolean wrap) {
        if (state != STATE_CASTING) {
            return false;
        }
        return channel.sendData(wrap ? security.wrap(data) : data);
    }

    /** A stream the host cannot encode is reported; the others go on. */
    public void onEncoderError(Exception e) {
        Log.e(TAG, "encoder: " + e);
        mainHandler.post(new ErrorRunnable(this, state, connectedSockets, e));
    }
}
