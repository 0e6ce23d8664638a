/*
 * Runs the session's start and catches any exception it throws. The exception is posted to the
 * main handler in an ErrorRunnable, together with the session's current state and
 * connectedSockets.
 */
package app.cast.session;

public class SafeStartRunnable implements Runnable {
    public final CastSession session;

    public SafeStartRunnable(CastSession castSession) {
        this.session = castSession;
    }

    @Override
    public void run() {
        try {
            this.session.start();
        } catch (Exception exception) {
            // Start failures go to the listener as errors.
            session.mainHandler.post(new ErrorRunnable(session, session.state, session.connectedSockets, exception));
        }
    }
}
