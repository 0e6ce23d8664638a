/*
 * Stand-in for the system's screen-capture consent screen, which Robolectric does not have.
 * grant() builds the result Intent that createScreenCaptureIntent's activity returns when the user
 * agrees: MediaProjectionManager.getMediaProjection reads the IMediaProjection binder it carries
 * and hands back a working MediaProjection.
 */
package standin;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class CaptureConsent extends IMediaProjection.Stub {
    private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
    private boolean valid = true;
    private ActivityOptions.LaunchCookie launchCookie;
    private int taskId = -1;

    public static Intent grant() {
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new CaptureConsent().asBinder());
        return data;
    }

    @Override public void start(IMediaProjectionCallback callback) { registerCallback(callback); }

    @Override
    public void stop() throws RemoteException {
        valid = false;
        for (IMediaProjectionCallback callback : new ArrayList<>(callbacks)) {
            callback.onStop();
        }
    }

    /**
     * These are fixed answers in this stub, whereas the system's projection decides whether audio
     * may be captured from the projection type and the app.
     */
    @Override public boolean canProjectAudio() { return true; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    /**
     * Flags pass through unchanged here, unlike the system's projection, which adjusts them for
     * screen capture, for example by adding auto-mirror.
     */
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { callbacks.add(callback); }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { callbacks.remove(callback); }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return launchCookie; }
    @Override public int getTaskId() { return taskId; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { launchCookie = cookie; }
    @Override public void setTaskId(int id) { taskId = id; }
    @Override public boolean isValid() { return valid; }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
}
