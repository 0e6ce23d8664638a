/*
 * Calls the session listener's onStart when run, reading the listener at that moment and doing
 * nothing if it is null.
 */
package app.cast.session;

public class StartRunnable implements Runnable {
    public final CastSession session;

    public StartRunnable(CastSession castSession) {
        this.session = castSession;
    }

    @Override
    public void run() {
        CastSession castSession = this.session;
        if (castSession.listener != null) {
            castSession.listener.onStart(castSession);
        }
    }
}
