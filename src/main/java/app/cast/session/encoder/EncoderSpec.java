package app.cast.session.encoder;

/**
 * Video and audio settings the encoder works with.
 */
public class EncoderSpec {
    public static final EncoderSpec DEFAULT = new EncoderSpec();

    public String mime = "video/avc";
    public int bitRate = 4000000;
    public int frameRate = 30;
    public int iFrameInterval = 1;
    public int sampleRate = 44100;

    @Override
    public EncoderSpec clone() {
        EncoderSpec spec = new EncoderSpec();
        spec.mime = mime;
        spec.bitRate = bitRate;
        spec.frameRate = frameRate;
        spec.iFrameInterval = iFrameInterval;
        spec.sampleRate = sampleRate;
        return spec;
    }
}
