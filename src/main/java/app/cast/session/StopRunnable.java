/*
 * Calls the session listener's onStop when run; a listener that is null at run time means nothing
 * happens.
 */
package app.cast.session;

public class StopRunnable implements Runnable {
    public final CastSession session;

    public StopRunnable(CastSession castSession) {
        this.session = castSession;
    }

    @Override
    public void run() {
        CastSession castSession = this.session;
        if (castSession.listener != null) {
            castSession.listener.onStop(castSession);
        }
    }
}
