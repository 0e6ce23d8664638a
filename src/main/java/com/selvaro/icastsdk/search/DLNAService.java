/*
 * Hosts a local HTTP server on port 9999 whose requests go to a DlnaRequestHandler, and opens a
 * private SQLite database published through DmsResourceStore.database. onCreate creates the
 * database table before starting the server. Bound clients reach the service through LocalBinder,
 * and onDestroy shuts the server thread down.
 */
package com.selvaro.icastsdk.search;

import app.dlna.DlnaRequestHandler;
import app.dlna.DmsResourceStore;
import app.cast.search.HttpServer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class DLNAService extends Service {

    public class LocalBinder extends Binder {
        public DLNAService getService() {
            return DLNAService.this;
        }
    }

    public HttpServer httpServer = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every one of them returns this same service instance.
        return new LocalBinder();
    }

    /**
     * An existing server is restarted; if construction throws IOException, httpServer stays null
     * and nothing starts, so a later call tries again.
     */
    public void startHttpServer() {
        Log.i("CastDebug", "-------------------startHttpServer---");
        if (httpServer == null) {
            try {
                httpServer = new HttpServer(9999,new DlnaRequestHandler(this));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (httpServer != null) {
                httpServer.startHttpServer();
            }
        } else {
            httpServer.startHttpServer();
        }
    }

    @Override
    public void onCreate() {
        Log.i("CastDebug", "--------------dlna service oncreate");
        // The database and table are set up before startHttpServer, so they already exist when the
        // server begins taking requests.
        DmsResourceStore.database = openOrCreateDatabase("dms.db", MODE_PRIVATE, null);
        DmsResourceStore.database.execSQL("CREATE TABLE IF NOT EXISTS tb_resource(string_id TEXT, local_file TEXT)");
        startHttpServer();
    }

    @Override
    public void onDestroy() {
        if (httpServer != null) {
            // stop the accept loop, close the socket and wait for the server thread
            httpServer.running = false;
            try {
                httpServer.serverSocket.close();
                httpServer.serverThread.join();
            } catch (IOException | InterruptedException e) {
            }
        }
        super.onDestroy();
    }


}
