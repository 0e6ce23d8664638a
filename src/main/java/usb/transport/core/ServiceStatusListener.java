/*
 * A MediaControlListener whose onServiceStatusEvent receives each service status event id.
 */
package usb.transport.core;

import app.media.control.MediaControlListener;

public interface ServiceStatusListener extends MediaControlListener {
    @Override
    void onServiceStatusEvent(int event);
}
