package app.media.control;

import com.selvaro.droidusbsource.MediaControlBrocastFactory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the status of each service status broadcast to the listener.
 */
public class MediaControlReceiver extends BroadcastReceiver {
    public MediaControlListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onServiceStatusEvent(intent.getIntExtra(MediaControlBrocastFactory.PARAM_CMD_SERVICESTATUSTYPE, -1));
    }
}
