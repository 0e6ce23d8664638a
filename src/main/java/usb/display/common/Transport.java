package usb.display.common;

import com.selvaro.droidusbsource.Logger;

import android.util.SparseArray;

import java.nio.ByteBuffer;

/**
 * Message link between the phone's services and the sink. Each frame is the target service id,
 * the message id and the payload length as big-endian ints, followed by the payload.
 */
public abstract class Transport {
    public Logger logger;
    public int heartbeatTimeout;
    private final SparseArray<BaseService> services = new SparseArray<>();

    public void registerService(int serviceId, BaseService service) {
        synchronized (services) {
            services.put(serviceId, service);
        }
    }

    public void unregisterService(int serviceId) {
        synchronized (services) {
            services.remove(serviceId);
        }
    }

    /**
     * Sends the bytes between the buffer's position and limit; a null buffer sends no payload.
     */
    public void sendMessage(int service, int what, ByteBuffer content) {
        int length = content == null ? 0 : content.remaining();
        ByteBuffer frame = ByteBuffer.allocate(12 + length);
        frame.putInt(service).putInt(what).putInt(length);
        if (content != null) {
            frame.put(content);
        }
        write(frame.array());
    }

    protected void deliverMessage(int service, int what, ByteBuffer content) {
        BaseService target;
        synchronized (services) {
            target = services.get(service);
        }
        if (target != null) {
            target.onMessageReceived(service, what, content);
        } else {
            logger.log("No service " + service + " for message " + what);
        }
    }

    protected abstract void write(byte[] frame);
}
