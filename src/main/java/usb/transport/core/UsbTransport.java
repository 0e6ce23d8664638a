package usb.transport.core;

import com.selvaro.droidusbsource.Logger;
import com.selvaro.droidusbsource.MediaControlBrocastFactory;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import usb.display.common.Transport;

/**
 * Transport over the accessory's file descriptor. state is 0 while the link works; an I/O
 * failure sets it to EVENT_ID_DEVICE_IO_ERROR and broadcasts that status, close() sets it to
 * EVENT_ID_DEVICE_STOP.
 */
public class UsbTransport extends Transport {
    public volatile int state;
    private final Context context;
    private final ParcelFileDescriptor fileDescriptor;
    private final DataInputStream input;
    private final FileOutputStream output;

    public UsbTransport(Context context, Logger logger, ParcelFileDescriptor fileDescriptor) {
        this.context = context;
        this.logger = logger;
        this.fileDescriptor = fileDescriptor;
        // Accessory reads return whole USB transfers, so they go through a 16 KB buffer.
        input = new DataInputStream(new BufferedInputStream(new FileInputStream(fileDescriptor.getFileDescriptor()), 16384));
        output = new FileOutputStream(fileDescriptor.getFileDescriptor());
    }

    /**
     * Starts the reader thread, which hands every incoming frame to its service until the link
     * fails or is closed.
     */
    public void start() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        int service = input.readInt();
                        int what = input.readInt();
                        byte[] payload = new byte[input.readInt()];
                        input.readFully(payload);
                        deliverMessage(service, what, ByteBuffer.wrap(payload));
                    }
                } catch (IOException e) {
                    onIoError("read", e);
                }
            }
        }, "UsbTransportReader").start();
    }

    public void close() {
        state = MediaControlBrocastFactory.EVENT_ID_DEVICE_STOP;
        try {
            fileDescriptor.close();
        } catch (IOException e) {
            logger.logError("close failed: " + e);
        }
    }

    public void sendRequest(int service, int what, ByteBuffer content) {
        sendMessage(service, what, content);
    }

    @Override
    protected void write(byte[] frame) {
        try {
            output.write(frame);
        } catch (IOException e) {
            onIoError("write", e);
        }
    }

    private void onIoError(String operation, IOException e) {
        logger.logError(operation + " failed: " + e);
        if (state == 0) {
            state = MediaControlBrocastFactory.EVENT_ID_DEVICE_IO_ERROR;
            MediaControlBrocastFactory.sendServiceStatusBorocast(context, MediaControlBrocastFactory.EVENT_ID_DEVICE_IO_ERROR);
        }
    }
}
