/*
 * Delivers one byte count to the listener's onTraffic on whichever thread runs it, skipping the
 * call when the listener is null. TrafficTickRunnable posts it to the main handler with either a
 * summed total or zero.
 */
package app.cast.session;

public class TrafficUpdateRunnable implements Runnable {
    public final CastSession session;
    public final long bytes;

    public TrafficUpdateRunnable(CastSession castSession, long bytes) {
        this.session = castSession;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        CastSession castSession = this.session;
        if (castSession.listener != null) {
            castSession.listener.onTraffic(castSession, this.bytes);
        }
    }
}
