/*
 * Sends and receives service-status broadcasts on a single action string. A static method
 * broadcasts an integer status, one of the EVENT_ID codes, under the PARAM extra key. An instance
 * registers one MediaControlReceiver for that action, with a listener, on the given Context, and
 * can unregister it later. Register before expecting events, and unregister before the Context
 * goes away.
 */
package com.selvaro.droidusbsource;

import app.media.control.MediaControlListener;
import app.media.control.MediaControlReceiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MediaControlBrocastFactory {
    /**
     * Status codes sent as the integer extra of the status broadcast.
     */
    public static final int EVENT_ID_DEVICE_START = 0;
    public static final int EVENT_ID_DEVICE_CASTING = 1;
    public static final int EVENT_ID_DEVICE_CONNECTED = 2;
    public static final int EVENT_ID_DEVICE_DISCONNECTED = 3;
    public static final int EVENT_ID_DEVICE_SINK_NOT_AVAILABLE = 4;
    public static final int EVENT_ID_DEVICE_IO_ERROR = 5;
    public static final int EVENT_ID_DEVICE_STOP = 6;

    public static final String MEDIA_RENDERER_CMD_SERVICESTATUS =
            "com.usbscreen.control.servicestatus_cmd";
    public static final String PARAM_CMD_SERVICESTATUSTYPE =
            "get_param_servicestatus";   // Status

    public Context mContext;
    public MediaControlReceiver mMediaControlReceiver;

    public MediaControlBrocastFactory(Context context){
        mContext = context;
    }

    public void register(MediaControlListener listener){
        // Only the first call registers; later calls, and their listeners, are ignored until
        // unregister() runs.
        if( mMediaControlReceiver == null ) {
            mMediaControlReceiver = new MediaControlReceiver();
            mMediaControlReceiver.listener = listener;
            IntentFilter intentFilter = new IntentFilter(MEDIA_RENDERER_CMD_SERVICESTATUS);
            mContext.registerReceiver(mMediaControlReceiver, intentFilter);
        }
    }

    public void unregister(){
        if( mMediaControlReceiver != null ) {
            mContext.unregisterReceiver(mMediaControlReceiver);
            // Clearing the field lets a later register() create and register a new receiver.
            mMediaControlReceiver = null;
        }
    }

    /**
     * Any receiver registered for this action gets the status, including one registered through an
     * instance of this class.
     */
    public static void sendServiceStatusBorocast(Context context, int nStatus){
        Intent intent = new Intent(MEDIA_RENDERER_CMD_SERVICESTATUS);
        intent.putExtra(PARAM_CMD_SERVICESTATUSTYPE, nStatus);
        context.sendBroadcast(intent);
    }
}
