/*
 * Base for a protocol service bound to one Transport under a service id. Constructing it does not
 * register it; Transport.deliverMessage reaches onMessageReceived only after registerService.
 */
package usb.display.common;

import com.selvaro.droidusbsource.Logger;

import android.content.Context;

import java.nio.ByteBuffer;

public abstract class BaseService {
    public final Transport transport;
    public final int serviceId;

    public BaseService(Context context, Transport transport, int serviceId) {
        this.transport = transport;
        this.serviceId = serviceId;
    }

    public Logger getLogger() {
        return transport.logger;
    }

    /**
     * UsbTransport calls this on its reader thread, and content wraps exactly one payload.
     */
    public abstract void onMessageReceived(int service, int what, ByteBuffer content);
}
