package com.selvaro.dpclientsdk;

import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

public class CommandChannelRequest {
	public static final String TAG = "CommandChannelRequest";
	
	/**
	 * Null until a connection succeeds and again after close or end; both request methods test it
	 * before sending.
	 */
	public WebSocket mWebSocket;
	public String mIP;
	public int mPort;
	
	public ResponseCallback mDataCallback;
	
	
	/**
	 * Only stores the target and callback; no connection is attempted until openCommandChannel.
	 */
	public CommandChannelRequest(String url,int port, ResponseCallback datacallback) {
		mPort = port;
		mDataCallback = datacallback;
		mIP = url;
	}
	
	public void closeCommandChannel() {
		Log.d(TAG,"closeCommandChannel");
		if (mWebSocket != null) {
			try {
				mWebSocket.close();
				mWebSocket = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void openCommandChannel() {
		Log.d(TAG,"openCommandChannel" + mIP + ":" + mPort);
		// The connect is asynchronous and returns at once; success or failure arrives later in
		// websocketClientCallback.
		AsyncHttpClient.getDefaultInstance().websocket("ws://" +  mIP + ":" + mPort, null, websocketClientCallback);		
	}

	/**
	 * On failure it reports ERROR and leaves mWebSocket null. On success it stores the socket,
	 * reports CONNECT and then installs the handlers, so a message arriving before they are set
	 * has no handler yet.
	 */
	public AsyncHttpClient.WebSocketConnectCallback websocketClientCallback = new AsyncHttpClient.WebSocketConnectCallback() {		
		@Override
		public void onCompleted(Exception ex, WebSocket webSocket) {
			if (ex != null) {
				Log.e(TAG,"onCompleted: " + ex.getMessage());
				mDataCallback.onConnectState(ConnectState.ERROR);
				return;
			}			
			mWebSocket = webSocket;	
			Log.d(TAG, "mCmdSocket OK");	
			mDataCallback.onConnectState(ConnectState.CONNECT);	
			// Both the closed and end handlers clear mWebSocket and report DISCONNECT, so either
			// way of losing the link stops further sends.
			mWebSocket.setClosedCallback(new CompletedCallback() {				
				@Override
				public void onCompleted(Exception ex) {
					Log.d(TAG, "Closed");		
					mWebSocket = null;
					mDataCallback.onConnectState(ConnectState.DISCONNECT);	
				}
			});
				
			mWebSocket.setEndCallback(new CompletedCallback() {				
				@Override
				public void onCompleted(Exception ex) {
					Log.d(TAG, "End");	
					mWebSocket = null;					
					mDataCallback.onConnectState(ConnectState.DISCONNECT);	
				}
			});
			
			mWebSocket.setStringCallback(new WebSocket.StringCallback() {				
				@Override
				public void onStringAvailable(String s) {
					Log.i(TAG,	"cmd recv String msg:" + s);	
					mDataCallback.onCommand(s);
				}
			});
			
			mWebSocket.setDataCallback(new DataCallback() {		
				@Override
				public void onDataAvailable(DataEmitter emitter,
						ByteBufferList byteBufferList) {
					// getAllByteArray joins all buffered chunks into one array, which reaches the
					// callback as a single command.
					byte[] data = byteBufferList.getAllByteArray();
					mDataCallback.onCommand(data);
				}
			});
		}
	};
	
	/**
	 * With no open socket the text is dropped with only a log line; nothing is queued or retried.
	 */
	public void request(String data) {
		if (mWebSocket != null) {
			mWebSocket.send(data);
		} else {
			Log.e(TAG,"send error!");
		}
	}
	
	public void request(byte[] data) {
		if (mWebSocket != null) {
			mWebSocket.send(data);
		} else {
			Log.e(TAG,"send error!");
		}
	}
	
}
