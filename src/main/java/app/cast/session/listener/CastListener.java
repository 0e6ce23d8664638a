package app.cast.session.listener;

import app.cast.session.security.SecurityPlain;

/**
 * What a session's security reports to: called once its mode has been applied.
 */
public interface CastListener {
    void onSecurityApplied(SecurityPlain security);
}
