/*
 * Base for the device search: holds the bound search and DLNA services, a handler, and the
 * runnables that restart a search and time it out. restartSearch asks the search service to
 * refresh and schedules retryTask ten seconds later, which ends the round with either an error or
 * a completion report through the subclass. stopFindDevice cancels both pending runnables before
 * unbinding, and unbindServices always leaves both service references null.
 */
package app.dlna;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.util.Log;

import app.cast.search.RendererCallbacks;

import com.selvaro.icastsdk.search.DLNAService;
import com.selvaro.icastsdk.search.DeviceSearchService;

import org.teleal.cling.model.meta.RemoteDevice;

public abstract class DlnaConnector{
    public RendererCallbacks searchBinder;
    public DLNAService dlnaService;
    public Context context;
    public boolean ready = true;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
     * object; that thread must have one.
     */
    public Handler handler = new Handler();
    public Runnable retryTask = new ReconnectTask(this);
    public RendererCallbacks.RendererCallback searchListener = new DlnaSearchListener(this);
    public ServiceConnection searchConnection = new SearchServiceConnection(this);
    public ServiceConnection dlnaConnection = new DlnaServiceConnection(this);
    public Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            restartSearch();
        }
    };

    public abstract void removeDevice(RemoteDevice device);

    public abstract void onSearchError();

    public DlnaConnector(Context context) {
        this.context = context;
    }

    public final void restartSearch() {
        // A missing binder, or a binder whose UPnP service is gone, is reported as a search error
        // instead of refreshing.
        if (searchBinder == null || DeviceSearchService.getUpnpService(((DeviceSearchService.DeviceSearchBinder) searchBinder).getService()) == null) {
            onSearchError();
        } else {
            ready = true;
            DeviceSearchService.refresh(((DeviceSearchService.DeviceSearchBinder) searchBinder).getService());
            handler.postDelayed(retryTask, 10000);
        }
    }

    public void beforeRestartSearch() {
        handler.post(searchRunnable);
    }

    public void stopFindDevice() {
        handler.removeCallbacks(searchRunnable);
        handler.removeCallbacks(retryTask);
        unbindServices();
    }

    public void unbindServices() {
        try {
            if (searchConnection != null) {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound; catching it here still lets the DLNA connection be unbound.
                try {
                    if (context != null) context.unbindService(searchConnection);
                } catch (IllegalArgumentException ex) {
                    Log.w("dlnaHelper", "unBindService:");
                }
            }
            if (dlnaConnection != null) {
                if (context != null) context.unbindService(dlnaConnection);
            }
            if (searchBinder != null)
                ((DeviceSearchService.DeviceSearchBinder) searchBinder).clearCallbacks();
        } catch (IllegalArgumentException ex) {
            Log.w("dlnaHelper", "unBindService:");
        }
        searchBinder = null;
        dlnaService = null;
    }
}
