package com.selvaro.icastsdk.capture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import app.cast.session.CastConfig;
import app.cast.session.CastSession;
import app.cast.session.ConnectRunnable;
import app.dlna.CommandCallback;

import com.selvaro.dpclientsdk.CommandChannelRequest;

/**
 * Casts the screen to a receiver: "START" (resultCode, data, serverip, audioport, number, group)
 * opens a session and the command channel, "STOP" or onDestroy ends it. Display state goes to
 * onDisplayStateChanged: 1 once casting, 0 when it ends.
 */
public class MirClientService extends Service {
    /** Base port of the receiver's video stream sink. */
    public static final int VIDEO_PORT = 21200;
    /** Port of the receiver's command WebSocket. */
    public static final int COMMAND_PORT = 21100;
    private static final String CHANNEL_ID = "mirror";

    private final String TAG = "MirClientService";
    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CastSession session;
    public MediaProjection projection;
    public CommandChannelRequest commandChannel;
    public int number;
    public int group;
    /** Remote control: input commands from the receiver are performed only while set. */
    public volatile boolean remoteControl;

    public class LocalBinder extends Binder {
        public MirClientService getService() {
            return MirClientService.this;
        }
    }

    public static String getTag(MirClientService s) {
        return s.TAG;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotification();
        if (intent != null && "START".equals(intent.getAction())) {
            startCast(intent);
        } else if (intent != null && "STOP".equals(intent.getAction())) {
            endCast();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        endCast();
        super.onDestroy();
    }

    public void accessibilityServiceSet(Context context, boolean enable) {
        remoteControl = enable;
    }

    /** Called with 1 when the cast is up and 0 when it ends. */
    protected void onDisplayStateChanged(int state) {
    }

    private void createNotification() {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, TAG, NotificationManager.IMPORTANCE_LOW));
            notification = new Notification.Builder(this, CHANNEL_ID).build();
        } else {
            notification = new Notification();
        }
        startForeground(1025, notification);
    }

    private void startCast(Intent intent) {
        endCast();
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(intent.getIntExtra("resultCode", 0), intent.getParcelableExtra("data"));
        if (projection == null) {
            Log.e(TAG, "no screen capture consent");
            return;
        }
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                endCast();
            }
        }, handler);
        String serverIp = intent.getStringExtra("serverip");
        number = intent.getIntExtra("number", 0);
        group = intent.getIntExtra("group", 0);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        CastConfig config = CastConfig.getInstance();
        config.projection = projection;
        config.videoWidth = metrics.widthPixels;
        config.videoHeight = metrics.heightPixels;
        config.videoDpi = metrics.densityDpi;
        config.context = this;
        final CastSession castSession = config.buildSession();
        castSession.host = serverIp;
        castSession.videoPort = VIDEO_PORT;
        castSession.audioPort = intent.getIntExtra("audioport", 8080);
        castSession.listener = new CastSession.Listener() {
            @Override
            public void onStart(CastSession s) {
                if (s == session) {
                    onDisplayStateChanged(1);
                }
            }

            @Override
            public void onStop(CastSession s) {
            }

            @Override
            public void onReset(CastSession s) {
                if (s == session) {
                    endCast();
                }
            }

            @Override
            public void onError(CastSession s, int state, int progress, Exception error) {
                Log.e(TAG, "cast error in state " + state + " after " + progress + " sockets: " + error);
                if (s == session && !s.isConnected()) {
                    endCast();
                }
            }

            @Override
            public void onTraffic(CastSession s, long bytes) {
                Log.d(TAG, "traffic " + bytes);
            }
        };
        session = castSession;
        commandChannel = new CommandChannelRequest(serverIp, COMMAND_PORT, new CommandCallback(this));
        commandChannel.openCommandChannel();
        castSession.workerHandler.post(new ConnectRunnable(castSession));
    }

    /** Ends the cast, if any, and reports display state 0. */
    public void endCast() {
        if (session == null) {
            return;
        }
        session.release();
        session = null;
        commandChannel.closeCommandChannel();
        commandChannel = null;
        MediaProjection stopping = projection;
        projection = null;
        stopping.stop();
        onDisplayStateChanged(0);
    }
}
