/*
 * Wraps a session so that its connect call can be handed to anything that runs a Runnable.
 */
package app.cast.session;

public class ConnectRunnable implements Runnable {
    public final CastSession session;

    public ConnectRunnable(CastSession castSession) {
        this.session = castSession;
    }

    @Override
    public void run() {
        this.session.connect();
    }
}
