package app.media.control;

public interface MediaControlListener {
    void onServiceStatusEvent(int event);
}
