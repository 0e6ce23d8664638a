package app.dlna;

import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selvaro.dpclientsdk.ConnectState;
import com.selvaro.dpclientsdk.ResponseCallback;
import com.selvaro.icastsdk.capture.MirClientService;
import com.selvaro.icastsdk.capture.MouseAccessibilityService;

import java.nio.charset.StandardCharsets;

/**
 * MirClientService's command channel. Text commands, words split by spaces:
 * to the receiver "PHONE number group" once connected; from it "TAP x y",
 * "SWIPE x1 y1 x2 y2 ms" (screen pixels; performed only while remote control is on) and "UPDATE".
 */
public class CommandCallback implements ResponseCallback {
    public static final String TAG = "CommandCallback";
    public static final long TAP_MS = 50;

    public final MirClientService service;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public CommandCallback(MirClientService service) {
        this.service = service;
    }

    @Override
    public void onConnectState(ConnectState connectState) {
        Log.d(TAG, "command channel " + connectState);
        if (connectState == ConnectState.CONNECT) {
            service.commandChannel.request("PHONE " + service.number + " " + service.group);
        }
    }

    @Override
    public void onCommand(String message) {
        String[] words = message.trim().split(" +");
        if (words[0].equals("UPDATE")) {
            handler.post(new ServiceUpdateToast(this));
        } else if (words[0].equals("TAP") || words[0].equals("SWIPE")) {
            final Path path = new Path();
            path.moveTo(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
            long duration = TAP_MS;
            if (words[0].equals("SWIPE")) {
                path.lineTo(Float.parseFloat(words[3]), Float.parseFloat(words[4]));
                duration = Long.parseLong(words[5]);
            }
            final long ms = duration;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MouseAccessibilityService mouse = MouseAccessibilityService.instance;
                    if (service.remoteControl && mouse != null) {
                        mouse.perform(path, ms);
                    }
                }
            });
        }
    }

    @Override
    public void onCommand(byte[] data) {
        onCommand(new String(data, StandardCharsets.UTF_8));
    }
}
