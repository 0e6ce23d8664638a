package app.cast.session.security;

/**
 * Which streams the security wraps.
 */
public class SecurityMode {
    public static final SecurityMode DEFAULT = new SecurityMode();

    public boolean video = true;
    public boolean audio = true;

    public boolean sameAs(SecurityMode other) {
        return other != null && video == other.video && audio == other.audio;
    }

    @Override
    public SecurityMode clone() {
        SecurityMode mode = new SecurityMode();
        mode.video = video;
        mode.audio = audio;
        return mode;
    }
}
