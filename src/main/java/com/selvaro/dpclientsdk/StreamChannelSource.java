/*
 * Sends data frames over several parallel TCP connections to one host. The constructor starts a
 * background thread that opens THREAD_POOL_NUM sockets on consecutive ports, beginning at port.
 * sendData() splits one buffer into at most that many packets, each with an 8-byte header, and
 * writes packet i to connection i. The out, in and mSocket lists are filled in the order
 * connections succeed and are emptied by close(). Connection state is reported to the
 * StreamSourceCallback from the connecting thread and from whichever thread sends or closes.
 */
package com.selvaro.dpclientsdk;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class StreamChannelSource extends Thread {
    public String TAG = "SocketClient";
    /**
     * 1460 bytes: a 1500-byte Ethernet MTU less 20 bytes of IP header and 20 bytes of TCP header.
     */
    public final int MAX_TCP_SEND_DATA_SIZE = 1500 - 20 - 20;
    public ArrayList<DataOutputStream> out=new ArrayList<DataOutputStream>();
    public ArrayList<DataInputStream> in=new ArrayList<DataInputStream>();
    public ArrayList<Socket> mSocket =new ArrayList<Socket>();
    /**
     * Frame counter, written into each packet header and raised only after a whole frame is sent.
     */
    public int mframeIdx = 0;
    public int THREAD_POOL_NUM;

    public StreamSourceCallback mStreamSourceCallback;
    public boolean isConnected = false;
    public String mAddress;
    public int port;
    class DataSocketClientThread implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "create DataSocketClientThread ");
            initThread();
        }
    };
    /**
     * Any single port that fails is reported as ERROR and skipped, and the loop goes on to the
     * next port. As a result, list index i is the i-th successful connection and need not be
     * port+i.
     */
    private void initThread() {
        isConnected = false;
        for (int i = 0; i < THREAD_POOL_NUM; i++) {
            try {

                Log.d(TAG, "create socket on port " + (port+i));
                Socket socket = new Socket();
                // The connect times out after 1000 ms, and a timeout or a refused connection
                // throws, so it lands in the catch below.
                socket.connect( new InetSocketAddress(InetAddress.getByName(mAddress), port+i),1000);
                if (socket.isConnected() == false) {
                    Log.d(TAG, "connect socket failed on port :" + (port+i));
                    mStreamSourceCallback.onConnectState(ConnectState.ERROR);
                    continue;
                }
                Log.d(TAG, "connect socket sucess ");
                // Set as soon as any one connection succeeds, even if the others fail.
                isConnected = true;
                mSocket.add(socket);
                out.add(new DataOutputStream(socket.getOutputStream()));
                in.add(new DataInputStream(socket.getInputStream()));
                // CONNECT is reported once for each successful connection, not once for the whole
                // set.
                mStreamSourceCallback.onConnectState(ConnectState.CONNECT);
            }catch (UnknownHostException ex){
                ex.printStackTrace();
                mStreamSourceCallback.onConnectState(ConnectState.ERROR);
            } catch (Exception e) {
                mStreamSourceCallback.onConnectState(ConnectState.ERROR);
                e.printStackTrace();
            }
        }
    }

    public StreamChannelSource(String address, int port, int ThreadPoolNum, StreamSourceCallback cb) {
        Log.d(TAG, "create SocketClientTask ");
        mAddress = address;
        this.port = port;
        DataSocketClientThread ConnectThread = new DataSocketClientThread();
        THREAD_POOL_NUM = ThreadPoolNum;
        mframeIdx = 0;
        mStreamSourceCallback = cb;
        (new Thread(ConnectThread)).start();
    }


    public void close() {

        // Each socket is shut down and closed on its own. An IOException on one socket is logged,
        // that socket (with its streams) is closed and the loop continues. DISCONNECT is reported
        // even when no socket was open.
        for (int i=0; i<mSocket.size(); i++) {
            Socket csLinkKit =mSocket.get(i);
            try {
                if (!csLinkKit.isInputShutdown()) {
                    csLinkKit.shutdownInput();
                }
                if (!csLinkKit.isOutputShutdown()) {
                    csLinkKit.shutdownOutput();
                }
                if (i<out.size())
                    out.get(i).close();
                if (i<in.size())
                    in.get(i).close();
                csLinkKit.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    csLinkKit.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        mSocket.clear();
        out.clear();
        in.clear();

        // The lists are cleared, so a later sendData() returns false at its first packet.
        mStreamSourceCallback.onConnectState(ConnectState.DISCONNECT);
    }

    public boolean isOpen() {
        // Reflects only the connect loop; close() and send failures do not reset it.
        return isConnected;
    }

    public boolean sendData(byte[] buff) {
        // Each packet carries up to 1452 payload bytes (1460 less the 8-byte header). The count is
        // rounded up and then capped at the number of connections, so with the cap the packets can
        // grow past 1452.
        int nPack =  buff.length / (MAX_TCP_SEND_DATA_SIZE-8);
        if (buff.length % (MAX_TCP_SEND_DATA_SIZE-8) != 0 )
            nPack = nPack+1;
        if ( nPack > THREAD_POOL_NUM)
            nPack = THREAD_POOL_NUM;

        // Sizes are assigned from the last packet down, and packet 0 takes whatever is left.
        // Example: length 3000 with 4 connections gives nPack 3; packets 2 and 1 each get 1*1460-8
        // = 1452, and packet 0 gets 3000-2904 = 96. With length 10000 and 2 connections, packet 1
        // gets 3*1460-8 = 4372 and packet 0 gets 5628.
        int[] packetSize = new int[nPack];
        int nStartSize =buff.length;
        for (int i=nPack-1; i>0; i--) {
           // nPackItem*MAX_TCP_SEND_DATA_SIZE-8 is evaluated as (nPackItem*1460)-8.
           int nPackItem = nStartSize/((i+1)*MAX_TCP_SEND_DATA_SIZE);
           if (nPackItem < 1) {
               nPackItem = 1;
           }
           packetSize[i] =nPackItem* MAX_TCP_SEND_DATA_SIZE-8;
           nStartSize = nStartSize - packetSize[i];
        }
        packetSize[0] = nStartSize;

        int nStart = 0;
        for (int i=0; i<nPack; i++){
        try {
            // 8-byte header: payload size (little endian), packet count, packet index, frame index, reserved
            byte tmp[] = new byte[packetSize[i]+8];
            tmp[0] = (byte)((packetSize[i] >> 0) & 0XFF);
            tmp[1] = (byte)((packetSize[i] >> 8) & 0XFF);
            tmp[2] = (byte)((packetSize[i] >> 16) & 0XFF);
            tmp[3] = (byte)((packetSize[i] >> 24) & 0XFF);
            tmp[4] = (byte)nPack;
            tmp[5] = (byte)i;
            // Only the low 8 bits of the frame counter are sent, so the value wraps every 256
            // frames.
            tmp[6] = (byte)(mframeIdx&0xff);
            tmp[7] = (byte)0;
            System.arraycopy(buff, nStart, tmp, 8, packetSize[i]);
            // A packet is written only if an output stream exists at index i; else the frame
            // cannot be completed and false is returned.
            if (i<out.size()) {
                DataOutputStream socketOutput = out.get(i);
                socketOutput.write(tmp);
                socketOutput.flush();
                nStart += packetSize[i];
            } else {
                return false;
            }

        }catch (IOException e){
            // Packets already written stay sent; the frame counter is not advanced, and DISCONNECT
            // is reported.
            mStreamSourceCallback.onConnectState(ConnectState.DISCONNECT);
            Log.d(TAG, "Send Socket DISCONNECT");
            return false;
        }
        }
        // An empty buffer gives nPack 0, so nothing is written, yet the counter still advances and
        // true is returned.
        mframeIdx++;
        return true;
    }
}
