/*
 * Reassembles frames whose slices arrive over a pool of nonblocking socket channels. A read thread
 * selects on every channel and drains each ready one into 1460-byte buffers queued per slot, the
 * slot being the channel's local port minus the base port. A parse thread polls the slots about
 * every millisecond and peeks an 8-byte header holding a little-endian body length, slice count,
 * slice index and frame number. Once header and body are both queued, it moves the body into a
 * FrameDataInfo keyed by frame number, and when every slice of a frame is present they are joined
 * in slice order and passed to DataCallback. The two threads share each slot's buffer queue and
 * byte count under that slot's lock, and setting mSocketClose ends both loops, after which the
 * read thread closes the channels and selector.
 */
package com.selvaro.dpclientsdk;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The work runs on the two threads the constructor starts; nothing here starts this Thread object
 * itself.
 */
public class DataSocket extends Thread {
    public final String TAG = "DataSocket";
    public boolean isDebug = true;

    /**
     * Replaced in the constructor by the number of channels passed in; it also bounds the parse
     * thread's slot loop.
     */
    public int mSocketPoolNum = 10;
    public ArrayList<SelectionKey> mSelectionKeyClient = new ArrayList<SelectionKey>();
    public ArrayList<SocketChannel> mDataSocketPoolChannel = new ArrayList<SocketChannel>();
    /**
     * Frames with at least one slice received but not all; the parse thread appends new frames
     * here and CheckFullReach removes completed ones.
     */
    public ArrayList<FrameDataInfo> mFrameList = new ArrayList<FrameDataInfo>();
    public int mSocketPortBase;
    public Selector mSelectorClient;
    /**
     * Per-slot queue of flipped read buffers, oldest first; a buffer leaves the queue once it has
     * been fully consumed.
     */
    public ArrayList<ByteBuffer>[] mRawDataBufferList;
    /**
     * Per-slot count of queued bytes not yet consumed, raised by the read thread and lowered by
     * GetData.
     */
    public int[] mRawDataLen;
    /**
     * Per-slot body length from the last header peeked but not yet consumed, or 0; lets the parse
     * thread skip a slot until header plus body could be queued.
     */
    public int[] mBodyDataLen;
    /**
     * One lock per slot, guarding that slot's queue and byte count between the read and parse
     * threads.
     */
    public Lock[] mRawBufferLock;
    /**
     * Volatile because both worker threads poll it while callers and the workers themselves set
     * it.
     */
    public volatile boolean mSocketClose = false;

    public CloseCallback mCloseCallBack = null;
    public DataCallback mDataCallBack = null;
    public DataSocketSingleThread st = null;

    /**
     * Each channel must already be nonblocking, since register rejects blocking channels, and the
     * channels must be bound to local ports socketPortBase, socketPortBase+1 and so on, because
     * the read thread derives the slot index from that offset. Both worker threads are running
     * before the constructor returns.
     */
    public DataSocket(int socketPortBase, ArrayList<SocketChannel> ct) {
        super();
        if (isDebug) {
            Log.d(TAG, "DataSocket ArrayList with" + mSocketPoolNum);
        }
        mSocketClose = false;
        mDataSocketPoolChannel.clear();
        mSocketPoolNum = ct.size();
        mSocketPortBase = socketPortBase;
        mRawDataBufferList = new ArrayList[mSocketPoolNum];
        mRawDataLen = new int[mSocketPoolNum];
        mBodyDataLen = new int[mSocketPoolNum];
        mRawBufferLock = new ReentrantLock[mSocketPoolNum];

        try {
            mSelectorClient = Selector.open();
            for (int i = 0; i < ct.size(); i++) {
                // Inserting at position 0 stores the channels in reverse order; this class only
                // walks this list to close every channel, so the order has no effect.
                mDataSocketPoolChannel.add(0, ct.get(i));
                // Keys are registered for reads only; after construction the selector is used
                // solely by the read thread.
                mSelectionKeyClient.add(ct.get(i).register(mSelectorClient, SelectionKey.OP_READ));
                mRawBufferLock[i] = new ReentrantLock();
                mRawDataBufferList[i] = new ArrayList<ByteBuffer>();
                mRawDataLen[i] = 0;
                mBodyDataLen[i] = 0;

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        DataSocketSingleThread singleThread = new DataSocketSingleThread();
        DataSocketParseThread pt = new DataSocketParseThread();

        Thread thread = new Thread(singleThread);
        thread.setName("ReadThread");
        thread.start();

        Thread parseThread = new Thread(pt);
        parseThread.setName("ParseThread");
        parseThread.start();
    }

    /**
     * Only sets the flag: the read thread notices it within one select timeout of about a second
     * and then closes the channels, and the parse thread stops at its next pass.
     */
    public void Destroy() {
        if (isDebug) {
            Log.d(TAG, "Destroy start");
        }
        mSocketClose = true;
    }

    /**
     * Same effect as Destroy; it only flags both worker threads to stop.
     */
    public void close() {
        mSocketClose = true;
        if (isDebug) {
            Log.d(TAG, "close DataSocket");
        }
    }

    /**
     * True until close, Destroy, a peer end of stream seen with a close callback set, or a
     * rejected header sets the flag.
     */
    public boolean isOpen() {
        return !mSocketClose;
    }

    public void setClosedCallback(CloseCallback closedCallback) {
        mCloseCallBack = closedCallback;
    }

    public void setDataCallback(DataCallback dataCallback) {
        mDataCallBack = dataCallback;
    }

    /**
     * index is a position in mFrameList, not a frame number. When every slot below mSendPortNumber
     * holds a slice, the slices are concatenated in slice order: slices of 1000 and 400 bytes give
     * a 1400-byte array, with slice 0 at offsets 0 to 999 and slice 1 at 1000 to 1399. The frame
     * is then removed, so a later slice with the same frame number starts a new entry. The
     * callback runs on the calling thread, here the parse thread.
     */
    public void CheckFullReach(int index) {
        boolean fullRead = true;

        for (int i = 0; i < mFrameList.get(index).mSendPortNumber; i++) {
            if (mFrameList.get(index).mDataBufferList[i] == null) {
                fullRead = false;
                break;
            }
        }

        if (fullRead) {
            int totalLen = 0;
            int sendPortNum = mFrameList.get(index).mSendPortNumber;
            for (int i = 0; i < sendPortNum; i++) {
                totalLen += mFrameList.get(index).mDataBufferList[i].mLength;
            }

            byte[] tempLen = new byte[totalLen];
            int destPos = 0;
            for (int i = 0; i < sendPortNum; i++) {
                System.arraycopy(mFrameList.get(index).mDataBufferList[i].mdata, 0, tempLen, destPos, (mFrameList.get(index).mDataBufferList[i].mLength));
                destPos += mFrameList.get(index).mDataBufferList[i].mLength;
            }

            if (mDataCallBack != null) {
                mDataCallBack.onDataAvailable(totalLen, tempLen);
            }
            mFrameList.remove(index);
        }
    }

    /**
     * An interrupt is only printed, so the sleep may end early and the caller carries on.
     */
    private void waitTimes(long times) {
        try {
            Thread.sleep(times);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    class DataSocketSingleThread implements Runnable {
        public int portIdx;

        /**
         * Reads until read returns 0, allocating a fresh 1460-byte buffer for each read so queued
         * buffers are never reused. Each buffer is flipped so its position is 0 and its limit is
         * the byte count read, then appended to the slot's queue while the slot's byte count is
         * raised under the slot lock. Returns -1 on end of stream; bytes queued earlier stay for
         * the parse thread.
         */
        private int readRawFromSocket(SocketChannel cc, int index) throws IOException {

            int count = 1;
            while (count > 0) {
                ByteBuffer buf = ByteBuffer.allocate(1460);
                buf.rewind();
                count = cc.read(buf);
                if (count == -1) {
                    Log.d(TAG, "socket close by peer");
                    return -1;
                } else if (count == 0) {
                    return 0;
                }
                buf.flip();
                int dataLen = buf.remaining();
                mRawBufferLock[index].lock();
                mRawDataBufferList[index].add(buf);
                mRawDataLen[index] = mRawDataLen[index] + count;
                mRawBufferLock[index].unlock();
            }
            return 0;
        }

        @Override
        public void run() {
            if (isDebug) {
                Log.d(TAG, "DataSocketSingleThread start");
            }
            int selectNum = 0;
            while (!mSocketClose) {
                try {
                    // The one-second timeout lets the loop recheck mSocketClose even when no data
                    // arrives.
                    selectNum = mSelectorClient.select(1000);
                    if (selectNum == 0) {
                        continue;
                    } else if (selectNum < 0) {
                        Log.e(TAG, "DataSocketSingleThread selector error");
                        break;
                    }

                    Set<SelectionKey> selectedKeys = mSelectorClient.selectedKeys();
                    Iterator<SelectionKey> iterator = selectedKeys.iterator();
                    SelectionKey key = null;
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        // The selector never clears its selected-key set itself, so a key left in
                        // it would be reported again on the next select.
                        iterator.remove();
                        SocketChannel cc = (SocketChannel) key.channel();
                        if (key.isReadable()) {
                            // the channel's slot is its local port's offset from the base port
                            int index = cc.socket().getLocalPort() - mSocketPortBase;
                            // On end of stream, and only when a close callback is set, the
                            // callback is told with null and the close flag stops both threads.
                            if (readRawFromSocket(cc, index) < 0) {
                                if (mCloseCallBack != null) {
                                    mCloseCallBack.onCompleted(null);
                                    mSocketClose = true;
                                }
                            }
                        }
                    }

                } catch (IOException e) {
                    // A read error is reported to the close callback, but the loop keeps running
                    // until the flag is set.
                    e.printStackTrace();
                    if (mCloseCallBack != null) {
                        mCloseCallBack.onCompleted(e);
                    }
                }

            }
            // Shutdown happens on this thread only, after the loop ends; the parse thread just
            // stops polling.
            try {
                for (SocketChannel cc : mDataSocketPoolChannel) {
                    cc.close();
                }
                mSelectorClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (isDebug) {
                Log.d(TAG, "DataSocketSingleThread Exit..." + portIdx);
            }
        }
    }

    class DataSocketParseThread implements Runnable {
        public int portIdx;

        /**
         * Consumes byteCount bytes from the front of the slot's queue into tmp from offset 0,
         * advancing buffer positions, then drops emptied buffers. The caller must have checked
         * that at least byteCount bytes are queued and that tmp can hold them. Example: queued
         * buffers with 5 and 1460 bytes remaining and byteCount 8 give 5 then 3 bytes; the first
         * buffer is removed and the second keeps 1457.
         */
        private void GetData(int index, byte[] tmp, int byteCount) {
            int inComeDataLen = byteCount;
            int tmpPoint = 0;

            mRawBufferLock[index].lock();
            for (int i = 0; i < mRawDataBufferList[index].size(); i++) {
                int available = mRawDataBufferList[index].get(i).remaining();
                available = (available >= inComeDataLen) ? inComeDataLen : available;
                mRawDataBufferList[index].get(i).get(tmp, tmpPoint, available);
                tmpPoint += available;
                inComeDataLen -= available;
                if (inComeDataLen == 0) {
                    break;
                }
            }
            mRawDataLen[index] = mRawDataLen[index] - byteCount;
            // Cleared so the next pass treats the following bytes as a fresh header.
            mBodyDataLen[index] = 0;

            Iterator<ByteBuffer> it = mRawDataBufferList[index].iterator();
            while (it.hasNext()) {
                ByteBuffer buf = it.next();
                if (buf.remaining() == 0) {
                    it.remove();
                }
            }
            mRawBufferLock[index].unlock();
        }

        // Copies the 8-byte header without consuming it
        private void ReadData(int index, byte[] tmp, int byteCount) {
            int inComeDataLen = 8;
            int tmpPoint = 0;

            mRawBufferLock[index].lock();
            for (int i = 0; i < mRawDataBufferList[index].size(); i++) {
                int available = mRawDataBufferList[index].get(i).remaining();
                available = (available >= inComeDataLen) ? inComeDataLen : available;
                // Copies straight from the backing array at the buffer's position without moving
                // it, so the header stays queued for GetData; buffers from ByteBuffer.allocate
                // have a backing array starting at offset 0.
                System.arraycopy(mRawDataBufferList[index].get(i).array(), mRawDataBufferList[index].get(i).position(), tmp, tmpPoint, available);
                tmpPoint += available;
                inComeDataLen -= available;
                if (inComeDataLen == 0) {
                    break;
                }
            }
            mRawBufferLock[index].unlock();
        }

        public void run() {
            // Polls every slot about once a millisecond instead of waiting for a signal from the
            // read thread.
            while (!mSocketClose) {
                waitTimes(1);
                for (int i = 0; i < mSocketPoolNum; i++) {
                    if (!mRawDataBufferList[i].isEmpty()) {
                        int rawDataLen = mRawDataLen[i];
                        // Nothing in a slot is examined until more than 8 bytes are queued for it.
                        if (rawDataLen > 8) {
                            byte[] tmpLen = new byte[8];
                            // mBodyDataLen is 0 until a header has been peeked, so the first check
                            // only needs the header itself. Example: if the header says 3000 and
                            // 1468 bytes are queued, 1468 is below 3008 and the slot is skipped
                            // until more data arrives.
                            if (rawDataLen >= mBodyDataLen[i] + 8) {
                                ReadData(i, tmpLen, 8);
                                // Bytes 0 to 3 form a little-endian length: 0x00, 0x0C, 0x00, 0x00
                                // decode to 3072.
                                int bodyLength = ((tmpLen[0] & 0xff) << 0) + ((tmpLen[1] & 0xff) << 8) + ((tmpLen[2] & 0xff) << 16) + ((tmpLen[3] & 0xff) << 24);
                                // Rejects a negative length, a slice count of zero or less, or a
                                // slice index outside 0 to count-1; Java bytes are signed, so a
                                // count above 127 reads as negative. A rejection closes the whole
                                // socket, reports an IOException when a close callback is set, and
                                // break leaves the slot loop.
                                if (bodyLength < 0 || tmpLen[4] <= 0 || tmpLen[5] < 0 || tmpLen[5] >= tmpLen[4]) {
                                    Log.e(TAG, "invalid frame header on slot " + i);
                                    mSocketClose = true;
                                    if (mCloseCallBack != null) {
                                        mCloseCallBack.onCompleted(new IOException("invalid frame header"));
                                    }
                                    break;
                                }
                                mBodyDataLen[i] = bodyLength;

                                if (rawDataLen - 8 >= bodyLength) {
                                    // Read from signed bytes, so the frame number ranges from -128
                                    // to 127.
                                    int sendPortNum = tmpLen[4];
                                    int sendIndex = tmpLen[5];
                                    int frameIndex = tmpLen[6];
                                    // Consumes the header, rewriting tmpLen with the same bytes;
                                    // the body is now at the front of the queue.
                                    GetData(i, tmpLen, 8);

                                    int ListIndex = -1;
                                    // Linear search for a partial frame that already has this
                                    // frame number.
                                    for (int j = 0; j < mFrameList.size(); j++) {
                                        if (mFrameList.get(j).mFrameIndex == frameIndex) {
                                            ListIndex = j;
                                            break;
                                        }
                                    }
                                    // A later slice can name a slice index beyond the slot count
                                    // fixed by the first slice of its frame; that case is handled
                                    // like a bad header.
                                    if (ListIndex != -1 && sendIndex >= mFrameList.get(ListIndex).mDataBufferList.length) {
                                        Log.e(TAG, "invalid frame header on slot " + i);
                                        mSocketClose = true;
                                        if (mCloseCallBack != null) {
                                            mCloseCallBack.onCompleted(new IOException("invalid frame header"));
                                        }
                                        break;
                                    }
                                    if (ListIndex == -1) {
                                        // A new frame's slot count comes from this slice's header;
                                        // ListIndex is set to the position the frame takes once it
                                        // is appended.
                                        FrameDataInfo fi = new FrameDataInfo(sendPortNum, frameIndex);
                                        ListIndex = mFrameList.size();
                                        fi.mDataBufferList[sendIndex] = new SliceInfo(sendIndex, bodyLength);
                                        GetData(i, fi.mDataBufferList[sendIndex].mdata, bodyLength);
                                        mFrameList.add(fi);
                                    } else {
                                        // A repeated slice index replaces the slice stored
                                        // earlier.
                                        mFrameList.get(ListIndex).mDataBufferList[sendIndex] = new SliceInfo(sendIndex, bodyLength);
                                        GetData(i, mFrameList.get(ListIndex).mDataBufferList[sendIndex].mdata, bodyLength);
                                    }
                                    // Emits and removes the frame if this slice completed it.
                                    CheckFullReach(ListIndex);
                                }

                            }
                        } else {
                            // With 8 or fewer bytes queued, any remembered body length is dropped.
                            mBodyDataLen[i] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * One slice of a frame: its slice index, its length and its body bytes.
     */
    public class SliceInfo {
        public int mIndex;
        public int mLength = 0;
        public byte[] mdata = null;

        /**
         * Copies all of buf, whatever len says.
         */
        public SliceInfo(int index, int len, byte[] buf) {
            mIndex = index;
            mLength = len;
            mdata = new byte[buf.length];
            System.arraycopy(buf, 0, mdata, 0, buf.length);
        }

        /**
         * Allocates a zeroed body of len bytes for GetData to fill.
         */
        public SliceInfo(int index, int len) {
            mIndex = index;
            mLength = len;
            mdata = new byte[mLength];
        }
    }

    /**
     * A frame being assembled: slot i holds slice i and stays null until that slice arrives, and
     * all mSendPortNumber slots must be filled before CheckFullReach emits the frame.
     */
    public class FrameDataInfo {
        public int mFrameIndex;
        public int mSendPortNumber;
        public SliceInfo[] mDataBufferList;

        public FrameDataInfo(int sendPortNum, int index) {
            mFrameIndex = index;
            mSendPortNumber = sendPortNum;
            mDataBufferList = new SliceInfo[mSendPortNumber];
            for (int i = 0; i < mSendPortNumber; i++) {
                mDataBufferList[i] = null;

            }
        }
    }

    /**
     * Called on the parse thread for each completed frame; total equals data.length.
     */
    public interface DataCallback {
        void onDataAvailable(int total, byte[] data);

        /**
         * Implementation that ignores every frame.
         */
        public static class NullDataCallback implements DataCallback {
            @Override
            public void onDataAvailable(int dataLen, byte[] data) {

            }
        }
    }

    /**
     * Receives null on a peer end of stream, and an exception on a read error or a rejected
     * header.
     */
    public interface CloseCallback {
        void onCompleted(Exception ex);

        public static class NullCompletedCallback implements CloseCallback {

            @Override
            public void onCompleted(Exception ex) {

            }
        }
    }

}
