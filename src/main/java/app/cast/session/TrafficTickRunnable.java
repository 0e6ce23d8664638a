/*
 * While the session is connected, sums traffic bytes from its encoder and security components and
 * posts the total to the main handler. It then re-posts the session's trafficTask on the worker
 * handler 500 ms later. Once the session is disconnected, it posts a zero total and does not
 * reschedule, which ends the sampling loop.
 */
package app.cast.session;

public class TrafficTickRunnable implements Runnable {
    public final CastSession session;

    public TrafficTickRunnable(CastSession castSession) {
        this.session = castSession;
    }

    @Override
    public void run() {
        if (this.session.isConnected()) {
            // Example: an encoder count of 1200 and a security count of 300 give 1500; an absent
            // component adds nothing.
            long total = 0;
            if (this.session.encoder != null) {
                total = this.session.encoder.getTrafficBytes();
            }
            if (this.session.security != null) {
                total += this.session.security.getTrafficBytes();
            }
            this.session.mainHandler.post(new TrafficUpdateRunnable(this.session, total));
            // Reschedule the next traffic sample while connected.
            this.session.workerHandler.postDelayed(this.session.trafficTask, 500);
            return;
        }
        this.session.mainHandler.post(new TrafficUpdateRunnable(this.session, 0));
    }
}
