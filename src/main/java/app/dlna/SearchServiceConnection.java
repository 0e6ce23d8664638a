/*
 * Links the search service binder to its connector: on connect it stores the binder, reports an
 * error if it is null, and otherwise registers the connector's searchListener on it. On disconnect
 * it drops the binder, so restartSearch then reports an error.
 */
package app.dlna;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.cast.search.RendererCallbacks;

import com.selvaro.icastsdk.search.DeviceSearchService;

public class SearchServiceConnection implements ServiceConnection {
        public final DlnaConnector connector;

        public SearchServiceConnection(DlnaConnector connector) {
            this.connector = connector;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The IBinder must implement RendererCallbacks and, further down, be a
            // DeviceSearchBinder, or the casts throw.
            connector.searchBinder = (RendererCallbacks) service;
            Log.i("dlna", " ***mMainServiceConnection---onServiceConnected ");
            if (connector.searchBinder == null) {
                connector.onSearchError();
            } else {
                RendererCallbacks.RendererCallback listener = connector.searchListener;
                DeviceSearchService.DeviceSearchBinder binder = (DeviceSearchService.DeviceSearchBinder) connector.searchBinder;
                // The contains check keeps a reconnect from registering the same listener twice.
                if (!binder.callbacks.contains(listener)) {
                    binder.callbacks.add(listener);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i("dlna", " ***mMainServiceConnection---onServiceDisconnected ");
            connector.searchBinder = null;
        }
    }
