package app.cast.render;

/**
 * Holds the listener CutScreenHandler reports screenshots to.
 */
public class ScreenCutter {
    public interface OnCutScreenListener {
    }

    public OnCutScreenListener listener;

    public static OnCutScreenListener getListener(ScreenCutter cutter) {
        return cutter.listener;
    }
}
