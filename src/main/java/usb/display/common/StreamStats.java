/*
 * Counters for a media stream that can be reset, copied, or merged across streams. Merging keeps
 * the earliest non-zero start time.
 */
package usb.display.common;

public class StreamStats {
    public long startTime;
    public int frameCount;
    public long byteCount;
    public int bufferCount;

    public void reset() {
        startTime = 0;
        frameCount = 0;
        byteCount = 0;
        bufferCount = 0;
    }

    /**
     * Sums the counts and keeps the earlier of the two start times; 0 means not started.
     */
    public void add(StreamStats other) {
        // For a start of 0 and another start of 500, the result is 500. For 300 and 200 it is 200.
        // For 300 and 0 it stays 300.
        if (startTime == 0 || (other.startTime != 0 && other.startTime < startTime)) {
            startTime = other.startTime;
        }
        frameCount += other.frameCount;
        byteCount += other.byteCount;
        bufferCount += other.bufferCount;
    }

    /**
     * Copies every field, start time included, unlike add.
     */
    public void set(StreamStats other) {
        startTime = other.startTime;
        frameCount = other.frameCount;
        byteCount = other.byteCount;
        bufferCount = other.bufferCount;
    }
}
