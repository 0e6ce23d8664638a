package app.cast.session.security;

import app.cast.session.listener.CastListener;

/**
 * Security that sends the bytes as they are. Subclasses wrap them; getTrafficBytes() counts the
 * bytes their wrapping adds, so with the encoder's count it sums to what went on the wire.
 */
public class SecurityPlain {
    /** Applies the mode: sent once the session's settings are in place. */
    public static final int MSG_APPLY = 5006;

    public final int arg;
    public boolean enabled;
    public SecurityMode mode = SecurityMode.DEFAULT.clone();
    public boolean applied;
    public int delay;
    public CastListener listener;
    public long trafficBytes;

    public SecurityPlain(int arg) {
        this.arg = arg;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setListener(CastListener listener) {
        this.listener = listener;
    }

    public void sendMessage(int what) {
        if (what == MSG_APPLY) {
            apply();
            applied = true;
            if (listener != null) {
                listener.onSecurityApplied(this);
            }
        }
    }

    protected void apply() {
    }

    public byte[] wrap(byte[] data) {
        return data;
    }

    public long getTrafficBytes() {
        return trafficBytes;
    }
}
