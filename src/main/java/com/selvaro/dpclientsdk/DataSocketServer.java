/*
 * Listens on poolNum consecutive ports starting at base, each with a nonblocking server channel
 * registered on one shared selector. A background thread accepts connections, sets each to
 * nonblocking with TCP no-delay and keep-alive, and collects them; when poolNum have been
 * collected they are wrapped in a DataSocket that is passed to SocketRequestCallback, and
 * collection starts again. stop() sets a flag that ends the loop within the one-second select
 * timeout, after which the thread closes any collected channels, the listeners and the selector.
 * Setup and accept errors reach the callback as onConnected with a null socket.
 */
package com.selvaro.dpclientsdk;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class DataSocketServer{
	public final String TAG = "DataSocketServer";

	public Selector mSelectorServer;
	public ServerSocket[] mServer;
	public ServerSocketChannel[] mServerChannel;
	public int mDataSocketPortBase = 21200;
	public SocketRequestCallback mCallback = null;
	public SelectionKey[] mSelectionKey;
	/**
	 * Both the number of listening ports and the number of connections grouped into each
	 * DataSocket.
	 */
	public int THREAD_POOL_NUM = 10;

	public volatile boolean stopFlag = false;
	/**
	 * Count of connections in SocketChannelPool; touched only by the accept thread.
	 */
	public int SocketSize = 0;

	public ArrayList<SocketChannel> SocketChannelPool = new ArrayList<SocketChannel>();

	/**
	 * Port i is base+i: base 21200 with poolNum 3 listens on 21200, 21201 and 21202.
	 */
	public DataSocketServer(int base, SocketRequestCallback socketRequestCallback, int poolNum) {
		Log.d(TAG, "DataSocketServer created");

		mCallback = socketRequestCallback;
		mDataSocketPortBase = base;
		stopFlag = false;
		THREAD_POOL_NUM = poolNum;

		SocketChannelPool.clear();
		try {
			mSelectorServer = Selector.open();
			mServerChannel = new ServerSocketChannel[poolNum];
			mServer = new ServerSocket[poolNum];
			mSelectionKey = new SelectionKey[poolNum];

			for (int i = 0; i < poolNum; i++) {
				mServerChannel[i] = ServerSocketChannel.open();
				mServer[i] = mServerChannel[i].socket();
				// Set before bind so a restarted server can rebind a port still in TIME_WAIT.
				mServer[i].setReuseAddress(true);
				mServer[i].bind(new InetSocketAddress(mDataSocketPortBase + i));
				// A channel must be nonblocking before it can register with a selector.
				mServerChannel[i].configureBlocking(false);
				mSelectionKey[i] = mServerChannel[i].register(mSelectorServer, SelectionKey.OP_ACCEPT);
			}
		} catch (IOException e) {
			e.printStackTrace();
			mCallback.onConnected(null, e);
			// If even the selector failed to open, no thread is started.
			if (mSelectorServer == null) {
				return;
			}
			// The thread below then only closes the ports opened so far.
			stopFlag = true;
		}
		// Start DataSocketServerSingleThread
		DataSocketServerSingleThread singleThread = new DataSocketServerSingleThread();
		Thread thread = new Thread(singleThread);
		thread.start();
	}

	private void waitTimes(long times) {
		try {
			Thread.sleep(times);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	class DataSocketServerSingleThread implements Runnable {
		public int portIdx;

		/**
		 * DataSocket copies the channel references into its own list in its constructor, so
		 * clearing the pool afterwards leaves those channels open and owned by it.
		 */
		private boolean doConnection(SocketChannel sc) {
			SocketSize++;
			SocketChannelPool.add(sc);
			if (SocketSize == THREAD_POOL_NUM) {
				Log.d(TAG, "WaitConnection full:" + SocketSize + ",BASE:" + mDataSocketPortBase);
				DataSocket ds = new DataSocket(mDataSocketPortBase, SocketChannelPool);
				mCallback.onConnected(ds, null);

				SocketChannelPool.clear();
				SocketSize = 0;
			}
			return true;
		}

		@Override
		public void run() {
			while (!stopFlag) {
				try {
					int selectNum = 0;
					selectNum = mSelectorServer.select(1000);
					if (selectNum == 0) {
						continue;
					}

					Set<SelectionKey> selectedKeys = mSelectorServer.selectedKeys();
					Iterator<SelectionKey> iterator = selectedKeys.iterator();
					SelectionKey key = null;
					while (iterator.hasNext()) {
						key = iterator.next();
						// Removed by hand because the selector never clears its selected-key set
						// itself.
						iterator.remove();

						if (key.isValid() && key.isAcceptable()) {
							ServerSocketChannel tempSes = (ServerSocketChannel) key.channel();
							SocketChannel channel = tempSes.accept();
							channel.configureBlocking(false);
							channel.socket().setTcpNoDelay(true);
							channel.socket().setKeepAlive(true);
							doConnection(channel);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					mCallback.onConnected(null, e);
					// Any selector or accept error ends the accept thread after it is reported.
					break;
				}
			}

			try {
				// Only connections not yet handed to a DataSocket remain in the pool.
				for (SocketChannel sc : SocketChannelPool) {
					sc.close();
				}
				for (int i = 0; i < THREAD_POOL_NUM; i++) {
					// Covers a setup failure partway through, where the later channels were never
					// opened.
					if (mServerChannel[i] != null) {
						mServerChannel[i].close();
					}
				}
				mSelectorServer.close();
			} catch (IOException e) {
				Log.d(TAG, "mServerChannel close..." + e);
			}

			Log.d(TAG, "DataSocketServerSingleThread Exiting..." + mDataSocketPortBase);
		}
	}

	public int GetPortPoolNumber() {
		return THREAD_POOL_NUM;
	}

	public void stop() {
		Log.d(TAG, " CloseDataServer" + mDataSocketPortBase);
		stopFlag = true;
	}

	private void CheckAllSocketsFinished() {

	}

	/**
	 * onConnected gets either a DataSocket with null, or null with the exception.
	 */
	public interface SocketRequestCallback {
		void onConnected(DataSocket dataPacket, Exception ex);

		public static class NullCompletedCallback implements SocketRequestCallback {

			@Override
			public void onConnected(DataSocket s, Exception ex) {

			}
		}
	}

}
