/*
 * WebSocket server on path "/" that accepts many command-channel clients at once. Each accepted
 * socket gets an entry in mConnects with a new id, and that id is what RequestCallback sees with
 * CONNECT, DISCONNECT and every message, and what response uses to pick the reply socket. Entries
 * leave the list on the socket's close or end, or all at once in closeCommandChannel, with
 * additions and removals done while holding the lock on mConnects. openCommandChannel must run
 * before the other methods, as it creates the server and the list.
 */
package com.selvaro.dpclientsdk;

import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;

import java.util.ArrayList;
import java.util.Iterator;

public class CommandChannelResponse {

	public static final String TAG = "CommandChannelResponse";
	
	public RequestCallback mDataCallback;
	public AsyncHttpServer mHttpServer = null;
	public int mPort;	
	
	/**
	 * Only stores the settings; the server starts in openCommandChannel.
	 */
	public CommandChannelResponse(int port, RequestCallback callbackChannel) {
		mPort = port;
		mDataCallback = callbackChannel;
	}
	
	/**
	 * Pairs one client socket with the id handed to the callback; ids are compared, never reused
	 * within one open session.
	 */
	public class SocketPool {
		public WebSocket mCMDSocket;
		public int socketidx;
	}
	
	/**
	 * Sockets are closed before the server stops, then the server and callback references are
	 * dropped.
	 */
	public void closeCommandChannel() {
		Log.d(TAG, "closeCommandChannel");
		freeAllSocket();
	
		if (mHttpServer != null) 
			mHttpServer.stop();
		mHttpServer = null;			
		mDataCallback = null;
	}
	
	public void openCommandChannel() {	
		Log.d(TAG, "openCommandChannel");
		// A new server is built on each open; initAllSocket then makes a fresh empty list and
		// restarts ids at 0.
		mHttpServer = new AsyncHttpServer();
		mHttpServer.websocket("/", null, mRequestCallback);		
		mHttpServer.setErrorCallback(mErrorCallback);
		mHttpServer.listen(mPort);
		initAllSocket();
	}
	
	/**
	 * Linear search by id; an id that is unknown or already removed sends nothing and raises no
	 * error.
	 */
	public void response(int socketid, String data) {			
		for  (SocketPool pool : mConnects) {
			if (pool.socketidx == socketid) {
				pool.mCMDSocket.send(data);
				break;
			}
		}			
	}
	
	public void response(int socketid, byte[] data) {
		for  (SocketPool pool : mConnects) {
			if (pool.socketidx == socketid) {
				pool.mCMDSocket.send(data);
				break;
			}
		}			
	}

	//connect manage
	//add
	public int socketInc = 0;
	/**
	 * Null until openCommandChannel. socketInc only grows while open, so the first client gets id
	 * 0, the next 1, and so on, until freeAllSocket or initAllSocket resets it.
	 */
	public ArrayList<SocketPool> mConnects = null;
	private int addSocket(WebSocket socket) {
		Log.d(TAG, "addSocket start");
		SocketPool pool = new SocketPool();
		// Post-increment: this client takes the current value and the counter moves on; the
		// increment runs outside the lock.
		pool.socketidx = socketInc ++;		
		pool.mCMDSocket = socket;
		synchronized (mConnects) {
			mConnects.add(pool);
		}
		Log.d(TAG, "addSocket end");
		return pool.socketidx;
	}	
	//free
	private void freeAllSocket() {
		Log.d(TAG, "freeAllSocket start");
		SocketPool pool;
		synchronized (mConnects) {
			 Iterator<SocketPool> it = mConnects.iterator(); 
			   while (it.hasNext()) {
				   pool = it.next();
				   // No DISCONNECT is reported for sockets closed here, unlike freeSocket. The entry
				   // goes first, as close() runs the socket's close handler, which walks this list.
				   it.remove();  
				   pool.mCMDSocket.close();
			   }
		}		
		// Reset so ids start again at 0 once every socket is gone.
		socketInc = 0;
		Log.d(TAG, "freeAllSocket end");
	}

	private void freeSocket(int socketid) {
		Log.d(TAG, "freeSocket start:" + socketid);
		SocketPool pool;
		synchronized (mConnects) {
			 Iterator<SocketPool> it = mConnects.iterator(); 
			   while (it.hasNext()) {
				   pool = it.next();
				   if (pool.socketidx == socketid) {			   			   
					   // removed before close(), whose close handler walks this list
					   it.remove();  
					   pool.mCMDSocket.close();
					   mDataCallback.onConnectState(pool.socketidx,  ConnectState.DISCONNECT);											
					   break;
				   }
			   }
		}		
		
		Log.d(TAG, "freeSocket end:" + socketid);
	}
	//init
	private void initAllSocket() {
		Log.d(TAG, "initAllSocket start");
		mConnects = new ArrayList<SocketPool>();
		socketInc = 0;
		Log.d(TAG, "initAllSocket end");
	}
	
    public AsyncHttpServer.WebSocketRequestCallback mRequestCallback = new AsyncHttpServer.WebSocketRequestCallback() {
    @Override
    public void onConnected(final WebSocket webSocket, AsyncHttpServerRequest request) {
    	// socketIndex is final so each handler below can find this client's own entry later.
    	final int socketIndex = addSocket(webSocket);    	
    	Log.d(TAG, "CommandChannel onConnected ");
    	mDataCallback.onConnectState(socketIndex, ConnectState.CONNECT);	
		   webSocket.setClosedCallback(new CompletedCallback() {			
				@Override
				public void onCompleted(Exception ex) {					
					// Removes this client's entry and reports DISCONNECT. If the entry is already
					// gone, for example taken by freeAllSocket, the loop finds nothing and nothing
					// is reported.
					synchronized (mConnects) {
						Iterator<SocketPool> it = mConnects.iterator(); 
						while (it.hasNext()) {
							SocketPool pool = it.next();						
							if (pool.socketidx == socketIndex) {			   			   
								   pool.mCMDSocket.close();
								   it.remove();  
								   mDataCallback.onConnectState(pool.socketidx,  ConnectState.DISCONNECT);		
								   Log.d(TAG, "Close:" + socketIndex);
								   break;							   
							}
						}
					}
				}
			});

		   webSocket.setEndCallback(new CompletedCallback() {				
				@Override
				public void onCompleted(Exception ex) {
						// Same removal as the close handler but without closing; whichever handler
						// runs first removes the entry, so DISCONNECT is reported once per entry.
						synchronized (mConnects) {
							 Iterator<SocketPool> it = mConnects.iterator(); 
							   while (it.hasNext()) {
								   SocketPool pool = it.next();
								   if (pool.socketidx == socketIndex) {  
									   it.remove();  
									   mDataCallback.onConnectState(pool.socketidx,  ConnectState.DISCONNECT);											
									   break;
								   }
							   }
						}
	
						Log.d(TAG, "End:" + webSocket);												
				}
			});        
        webSocket.setDataCallback(new DataCallback() {					
				@Override
				public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
					 byte[] data = byteBufferList.getAllByteArray();		
					// The sender's id is recovered by socket identity; a message from a socket no
					// longer in the list is not passed on.
					for (SocketPool pool : mConnects) {
			        	if (pool.mCMDSocket == webSocket) {
			        		mDataCallback.onCommand(pool.socketidx, data);
			        		break;
			        	}
			        }
				}
			}); 
        
        webSocket.setStringCallback(new WebSocket.StringCallback() {								
				@Override
				public void onStringAvailable(String s) {
					Log.d(TAG,	"onStringAvailable:" + s);	
					for (SocketPool pool : mConnects) {
			        	if (pool.mCMDSocket == webSocket) {
			        		mDataCallback.onCommand(pool.socketidx, s);
			        		break;
			        	}
			        }
				}
			}); 
    }


    };
    
    /**
     * Server errors belong to no client, so -1 is passed as the id.
     */
    public CompletedCallback mErrorCallback = new CompletedCallback() {
		@Override
		public void onCompleted(Exception ex) {	
			Log.d(TAG, "CommandChannelResponse error!");			
			mDataCallback.onConnectState(-1, ConnectState.ERROR);	
		}
	};   
 
}
