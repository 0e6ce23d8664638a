/*
 * Accepts incoming stream connections and hands their data to a StreamSinkCallback, watching for
 * silence. run() builds a DataSocketServer, whose callback passes each accepted DataSocket to
 * SetAudioDataSocket. That method keeps only the newest socket, wires its data and close
 * callbacks, reports CONNECT and starts a watchdog thread. The watchdog counts one-second ticks
 * and closes the client once data stops arriving for longer than mWatchDogTime. The server
 * callback, the socket callbacks and the watchdog thread all share mDataSocket, outputDone and
 * mWatchDogStatus.
 */
package com.selvaro.dpclientsdk;

import android.util.Log;

public class StreamChannelSink extends Thread {
    public static final String TAG = "StreamChannelSink";

    public StreamSinkCallback mStreamSinkCallback;
    public int mSocketPortBase;
    public int mSocketNum;
    /**
     * Limit in watchdog ticks, and each tick is 1000 ms, so the value is in seconds.
     */
    public int mWatchDogTime;
    /**
     * Ticks since the last data chunk arrived; the data callback resets it to 0 and the watchdog
     * raises it.
     */
    public int mWatchDogStatus;
    /**
     * Volatile because the watchdog thread reads it while callbacks and closeClient() write it;
     * true ends the watchdog loop.
     */
    public volatile boolean outputDone;

    /**
     * Runs for each accepted connection. It clears outputDone first so a watchdog loop can run for
     * this connection; on error it reports ERROR and leaves any current socket as it is.
     */
    public DataSocketServer.SocketRequestCallback AudioSocketServerCallback = new DataSocketServer.SocketRequestCallback() {
        @Override
        public void onConnected(DataSocket socket, Exception e) {
            outputDone = false;

            if (e != null) {
                e.printStackTrace();
                Log.d(TAG, "AudioSocketServerCallback Error");
                mStreamSinkCallback.onConnectState(ConnectState.ERROR);
                return;
            }
            Log.d(TAG, "AudioSocketServerCallback Socket connected");
            SetAudioDataSocket(socket);
        }

    };

    public DataSocket mDataSocket;
    public DataSocketServer mSocketServer;

    public StreamChannelSink(int socketPortBase, int socketNum, int watchDogTime, StreamSinkCallback cb) {
        Log.d(TAG, "StreamChannelSink creat");
        mSocketPortBase = socketPortBase;
        mSocketNum = socketNum;
        mWatchDogTime = watchDogTime;
        mStreamSinkCallback = cb;
    }

    private void SetAudioDataSocket(DataSocket socket) {

        // Closes any earlier socket so that only one connection feeds the callback at a time.
        if (mDataSocket != null) {
            Log.d(TAG, "Closed opened Audio socket:");
            mDataSocket.close();
        }

        mDataSocket = socket;

        // A null socket reports ERROR and starts no watchdog.
        if (mDataSocket == null) {
            Log.d(TAG, "mADataSocket setDataCallback failed" );
            mStreamSinkCallback.onConnectState(ConnectState.ERROR);
            return;
        }

        mDataSocket.setClosedCallback(new DataSocket.CloseCallback() {
            @Override
            public void onCompleted(Exception ex) {
                try {
                    if (ex != null) {
                        ex.printStackTrace();
                    }
                } finally {
                    // A socket already replaced by a newer connection leaves the current one alone.
                    if (mDataSocket == socket) {
                        Log.d(TAG, "mADataSocket closed" );
                        mStreamSinkCallback.onConnectState(ConnectState.DISCONNECT);
                        mDataSocket = null;
                        outputDone = true;
                    }
                }
            }
        });

        mDataSocket.setDataCallback(new DataSocket.DataCallback() {
            @Override
            public void onDataAvailable(int total_len, byte[] data) {
                // Each chunk of data restarts the silence count, so the watchdog fires only after
                // mWatchDogTime ticks pass with no data.
                mWatchDogStatus = 0;
                mStreamSinkCallback.onData( total_len, data);
            }
        });


        // CONNECT is reported before the watchdog starts, so onConnectState(CONNECT) always comes
        // before any watchdog close.
        mStreamSinkCallback.onConnectState(ConnectState.CONNECT);
        initWatchDog();
    }

    private void initWatchDog() {
        mWatchDogStatus = 0;
        // The watchdog gets its own thread because checkDog() blocks until outputDone is set, and
        // the server callback must not block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "initWatchDog...");
                checkDog();
            }
        }).start();
    }

    // Closes the client once no data has arrived for more than mWatchDogTime seconds
    private void checkDog() {
        // Runs until outputDone is set, either by closeClient() or by the current socket's close
        // callback.
        // With mWatchDogTime = 5, the count passes 5 on the sixth silent tick, so closing takes
        // about six seconds.
        while (outputDone == false) {
            mWatchDogStatus++;
            if (mWatchDogStatus > mWatchDogTime) {
                closeClient();
                Log.d(TAG, "client break down.");
            }
            waitTimes(1000);
        }
    }

    private void waitTimes(long time) {
        try {
            // An interrupt is ignored, so the loop simply goes on to its next tick.
            Thread.sleep(time);
        } catch (InterruptedException e) {

        }
    }


    public void closeClient() {
        // Does nothing when no socket is held. outputDone is set before the close so that the
        // watchdog loop stops at its next check.
        if (mDataSocket != null) {
            outputDone = true;
            Log.d(TAG, "MirServerStop:mADataSocket:" + mDataSocket);
            mDataSocket.close();
            mDataSocket = null;
        }
    }

    public void closeServer() {
        // The stop and the DISCONNECT report happen only once; a second call finds mSocketServer
        // null and does nothing.
        if (mSocketServer != null){
            mSocketServer.stop();
            mSocketServer =null;
            mStreamSinkCallback.onConnectState(ConnectState.DISCONNECT);
        }
    }

    @Override
    public void run() {
        // Runs on this thread once start() is called. It only constructs the server from the
        // stored port base and socket count, so connections can arrive only after start().
        mSocketServer = new DataSocketServer(mSocketPortBase, AudioSocketServerCallback, mSocketNum);
    }

    public boolean isConnected(){
        return false;
    }


}
