/*
 * Tracks the DLNA service bound through this connection: on connect it unwraps
 * DLNAService.LocalBinder and stores the service in the connector's dlnaService, and on disconnect
 * it clears that field. The binder must be a DLNAService.LocalBinder, or the cast throws
 * ClassCastException.
 */
package app.dlna;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.selvaro.icastsdk.search.DLNAService;

public class DlnaServiceConnection implements ServiceConnection {
        public final DlnaConnector connector;

        public DlnaServiceConnection(DlnaConnector connector) {
            this.connector = connector;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("dlna", "---mDlnaServiceConnection....onServiceConnected.");
            connector.dlnaService = ((DLNAService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i("dlna", "---mDlnaServiceConnection....onServiceDisconnected.");
            connector.dlnaService = null;
        }
    }
