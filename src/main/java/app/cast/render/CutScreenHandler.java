/*
 * Handles messages that carry a screen capture on a given looper, with message code 0 holding a
 * Bitmap in obj. For such a message it checks the cutter for a listener and, when both are
 * present, logs through the listener's service tag.
 */
package app.cast.render;

import app.dlna.ServiceCallback;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selvaro.icastsdk.capture.MirClientService;

/**
 * 截图处理类.
 * 
 */
public class CutScreenHandler extends Handler {

	public final ScreenCutter cutter;

	public CutScreenHandler(ScreenCutter cutter, Looper looper) {
		super(looper);
		this.cutter = cutter;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0: // 截图消息
			// Both checks must pass before casting, so a message with a null obj or a cutter with
			// no listener is ignored.
			if (ScreenCutter.getListener(cutter) != null && msg.obj != null) {
				ScreenCutter.OnCutScreenListener listener = ScreenCutter.getListener(cutter);
				Bitmap bitmap = (Bitmap) msg.obj;
				// The cast assumes the registered listener is also a ServiceCallback; any other
				// listener type throws ClassCastException here.
				Log.d(MirClientService.getTag(((ServiceCallback) listener).service), "onCutScreen en");
			}
			break;
		}
	}
}
