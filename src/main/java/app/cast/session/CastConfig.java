/*
 * Holds casting settings in a lazily created process-wide singleton and turns them into a
 * configured CastSession. buildSession picks an encoder and a security component from numeric type
 * codes and attaches them. It then pushes enable flag, mode, listener, delay and encoder spec into
 * them and sends each an apply or configure message. clone copies the settings into a fresh
 * config, taking mode and encoder spec through setters that clone them.
 */
package app.cast.session;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.preference.PreferenceManager;

import app.cast.session.encoder.EncoderCustom;
import app.cast.session.encoder.EncoderDefault;
import app.cast.session.encoder.EncoderSpec;
import app.cast.session.listener.CastListener;
import app.cast.session.security.SecurityAes;
import app.cast.session.security.SecurityMode;
import app.cast.session.security.SecurityPlain;

public class CastConfig {
    public static volatile CastConfig instance;

    /**
     * Double-checked locking: the volatile field lets other threads see the instance only once it
     * is fully built.
     */
    public static final CastConfig getInstance() {
        if (CastConfig.instance == null) {
            synchronized(CastConfig.class) {
                if (CastConfig.instance == null) {
                    CastConfig.instance = new CastConfig();
                }
            }
        }
        return CastConfig.instance;
    }

    public SecurityMode securityMode = SecurityMode.DEFAULT;
    public EncoderSpec encoder = EncoderSpec.DEFAULT;
    /**
     * In buildSession, code 2 selects SecurityAes and 1 selects SecurityPlain; any other value
     * attaches no security component.
     */
    public int securityType = 2;
    /**
     * In buildSession, code 3 selects EncoderDefault and 5 selects EncoderCustom; any other value
     * leaves the session without an encoder.
     */
    public int encoderType = 3;
    public int securityArg = 0;
    public int bufferSize = 64;
    public int delay = 0;
    public MediaProjection projection;
    public int videoWidth;
    public int videoHeight;
    public int videoDpi;
    public Context context;
    public boolean enabled = false;
    public CastListener listener = null;
    public String appId = null;
    public String appKey = null;
    public boolean started = false;

    public CastSession buildSession() {
        CastSession session = new CastSession();
        CastConfig config = this;
        session.appId = this.appId;
        session.appKey = this.appKey;
        session.bufferSize = this.bufferSize;
        int encoderType = this.encoderType;

        // Example with the defaults: encoderType 3 attaches EncoderDefault, and securityType 2
        // attaches SecurityAes built with securityArg 0.
        if (encoderType != 5) {
            if (encoderType == 3) {
                session.attach(new EncoderDefault());
            }
        } else {
            EncoderCustom encoder = new EncoderCustom();
            session.attach(encoder);
            // Without a context the custom encoder's preferences stay unset.
            if (config.context != null) {
                encoder.preferences = PreferenceManager.getDefaultSharedPreferences(config.context);
            }
        }

        int securityType = config.securityType;
        if (securityType != 1) {
            if (securityType == 2) {
                session.attach(new SecurityAes(config.securityArg));
            }
        } else {
            SecurityPlain plain = new SecurityPlain(config.securityArg);
            if (config.context != null) {
                PreferenceManager.getDefaultSharedPreferences(config.context);
            }
            session.attach(plain);
        }

        // Runs only when one of the security branches attached a component.
        if (session.security != null) {
            session.security.setEnabled(config.enabled);
            SecurityMode newMode = config.securityMode;
            // When the modes differ, the session stores a clone of this config's mode rather than
            // the object itself.
            if (!session.security.mode.sameAs(newMode)) {
                session.security.mode = newMode.clone();
                session.security.applied = false;
            }
            session.security.setListener(config.listener);
            session.security.delay = config.delay;
            // applied is cleared before MSG_APPLY is sent, whether or not the mode changed.
            session.security.applied = false;
            session.security.sendMessage(SecurityPlain.MSG_APPLY);
        }

        if (session.encoder != null) {
            // The encoder receives this config's spec reference; the assignment itself makes no
            // copy.
            session.encoder.spec = config.encoder;
            session.encoder.sendMessage(EncoderDefault.MSG_CONFIGURE);
        }
        return session;
    }

    @Override
    public CastConfig clone() {
        // Type codes, flags and sizes are copied as plain values; mode and encoder spec go through
        // setters that clone them.
        CastConfig cfg = new CastConfig();
        cfg.appKey = this.appKey;
        cfg.appId = this.appId;
        cfg.listener = this.listener;
        cfg.delay = this.delay;
        CastConfig config = cfg.setSecurityMode(this.securityMode);
        config.securityType = this.securityType;
        config.enabled = this.enabled;
        config.securityArg = this.securityArg;
        config.bufferSize = this.bufferSize;
        config.encoderType = this.encoderType;
        config = config.setEncoder(this.encoder);
        config.context = this.context;
        config = config.setListener(null);
        return config;
    }

    public CastConfig setSecurityMode(SecurityMode mode) {
        // Keeps a clone of the given mode, not the caller's object, and returns this for chaining.
        this.securityMode = mode.clone();
        return this;
    }

    public CastConfig setEncoder(EncoderSpec enc) {
        this.encoder = enc.clone();
        return this;
    }

    public CastConfig setListener(CastSession.Listener listener) {
        return this;
    }
}
