/*
 * Carries a session's state, a progress count and an exception, and passes them to the listener's
 * onError when run. The listener is read at run time, and nothing is delivered if it is null.
 * SafeStartRunnable supplies connectedSockets as the progress value.
 */
package app.cast.session;

public class ErrorRunnable implements Runnable {
    public final CastSession session;
    public final int state;
    public final int progress;
    public final Exception error;

    public ErrorRunnable(CastSession castSession, int state, int progress, Exception error) {
        this.session = castSession;
        this.state = state;
        this.progress = progress;
        this.error = error;
    }

    @Override
    public void run() {
        CastSession castSession = this.session;
        if (castSession.listener != null) {
            castSession.listener.onError(castSession, this.state, this.progress, this.error);
        }
    }
}
