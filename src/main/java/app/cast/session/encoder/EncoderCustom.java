package app.cast.session.encoder;

import android.content.SharedPreferences;

/**
 * An EncoderDefault whose bit rate and frame rate can be overridden in the preferences.
 */
public class EncoderCustom extends EncoderDefault {
    public SharedPreferences preferences;

    @Override
    protected EncoderSpec currentSpec() {
        EncoderSpec spec = super.currentSpec();
        if (preferences != null) {
            spec.bitRate = preferences.getInt("encoder_bit_rate", spec.bitRate);
            spec.frameRate = preferences.getInt("encoder_frame_rate", spec.frameRate);
        }
        return spec;
    }
}
