/*
 * Mirrors the screen to a sink over a Transport, and optionally audio too. The screen is captured
 * through MediaProjection into a virtual display that draws onto an H.264 encoder's input surface,
 * and the encoded buffers are sent as messages. startStreaming starts three threads. One announces
 * the source until the sink answers, one sends a heartbeat every second, and one counts the
 * seconds since the sink last spoke. A valid sink-available message fixes the output size and
 * starts a VirtualDisplayThread, which encodes until it is stopped and rebuilds its encoder when
 * the rotation watcher flags a change. Every thread sends through the transport while holding
 * lock.
 */
package com.selvaro.droidusbsource;

import usb.display.common.BaseService;
import usb.display.common.Transport;
import usb.display.common.StreamStats;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.view.IRotationWatcher;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Built with the result of a screen-capture consent, then driven by startStreaming and
 * stopStreaming. stopStreaming stops and nulls the projection, and nothing in this class obtains
 * another one.
 */
public class DisplaySourceService extends BaseService {
  /**
   * Output size and density from the last accepted sink message; handleSinkNotAvailable zeroes all
   * three.
   */
  public int sinkWidth;
  public int sinkHeight;
  public int sinkDensityDpi;
  public final String logTag;
  public final Context context;
  public MediaProjection mediaProjection;
  /**
   * Loop flags for the sink-heartbeat, watchdog and heartbeat threads. The constructor sets them
   * true; startStreaming clears them before starting the threads.
   */
  public boolean sinkHeartBeatStopped;
  public boolean watchDogStopped;
  public boolean heartBeatStopped;
  public VirtualDisplayThread virtualDisplayThread;
  /** From API 34 the projection's one virtual display, kept from one display thread to the next. */
  public VirtualDisplay keptVirtualDisplay;
  /**
   * Held around every transport.sendMessage call from the message, heartbeat, watchdog, display
   * and audio threads, and around filling sizeBuffer.
   */
  public final Object lock;
  /**
   * Config passed to the constructor. It is sent once as message 12, on the first sink-available
   * message that gets past the 3-second throttle.
   */
  public ByteBuffer initialConfigBuffer;
  /**
   * Eight bytes holding two ints, width then height, sent as message 11 whenever the encoded size
   * is set.
   */
  public final ByteBuffer sizeBuffer;
  public boolean needsInitialConfig;
  public StreamStats currentStats;
  public StreamStats lastStats;
  public StreamStats statsSnapshot;
  /**
   * Buffers dequeued since the last encoder setup; 0 marks that the stats window has no start time
   * yet.
   */
  public int frameCount;
  /**
   * Time of the last message 1, used to drop repeats that come within 3 seconds.
   */
  public long lastMessageTime;
  /**
   * Requested encoder bit rate; setupEncoderAndDisplay caps it at the encoder's maximum.
   */
  public static int bitrate;
  /**
   * Seconds counted by SinkHeartBeatRunnable since the sink last sent message 1, 2 or 3; each of
   * those resets it.
   */
  public int missedHeartbeats = 0;
  public AudioCaptureThread audioThread;
  public final ServiceManager serviceManager;
  /**
   * Kept positive: it defaults to 60 and the sink can only replace it with a positive value, so
   * the division in setupEncoderAndDisplay is never by zero.
   */
  public static int framerate;
  /**
   * Real display size normalised to rotations 0 and 180: the constructor swaps widthPixels and
   * heightPixels when the current rotation is odd.
   */
  public static int displayWidth;
  public static int displayHeight;
  /**
   * Stop flag polled by AudioCaptureThread. It is set false before an audio thread starts and true
   * when a display thread tears down.
   */
  public static AtomicBoolean audioStopRequested;
  /**
   * 0 asks for playback capture on API 29 and later, and 1 asks for microphone capture. Other
   * values start no audio, and so does 0 below API 29.
   */
  public static int audioCaptureMode;
  /**
   * Rotation modulo 2 from the watcher; drainEncoder reads it to choose the orientation of the
   * next encoder.
   */
  public static int rotationParity;
  /**
   * Set by the rotation watcher and cleared by drainEncoder's getAndSet, so each change triggers
   * one rebuild.
   */
  public final AtomicBoolean rotationChanged;

  /**
   * Below API 23 permissions are granted at install, so only newer versions need the runtime
   * check.
   */
  private boolean hasRecordAudioPermission() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Swallows interruption, so the loops that use it end only through their stop flags.
   */
  private static void sleepMillis(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Blocks the caller until the display thread has torn down its encoder, surface and display.
   * drainEncoder can wait up to a second in dequeueOutputBuffer before it sees the flag, so the
   * join can take that long. The field is cleared even if the join is interrupted.
   */
  public final void releaseVirtualDisplay() {
    Log.d(this.logTag, "releaseVirtualDisplay: ");
    if (this.virtualDisplayThread != null) {
      this.virtualDisplayThread.stopRequested = true;
      try {
        this.virtualDisplayThread.join();
      } catch (InterruptedException e) {
        transport.logger.log("mVirtualDisplayThread.join() failed");
      }
      this.virtualDisplayThread = null;
    }
  }

  /**
   * Registers under serviceId before any thread runs, so replies from the sink reach
   * onMessageReceived.
   */
  public void startStreaming() {
    transport.logger.log("DisplaySourceService start");
    transport.registerService(serviceId, this);
    this.sinkHeartBeatStopped = false;
    (new Thread(new DisplaySourceService.SinkHeartBeatRunnable(), "SinkHeartBeatThread")).start();
    synchronized(this.lock) {
      // First sink-available announcement; the watchdog repeats it until the sink answers.
      transport.sendMessage(1, 1, null);
    }
    this.watchDogStopped = false;
    this.heartBeatStopped = false;
    Thread watchDogThread = new Thread(new DisplaySourceService.WatchDogRunnable(), "WatchDogThread");
    Thread heartBeatThread = new Thread(new DisplaySourceService.HeartBeatRunnable(), "HeartBeatThread");
    watchDogThread.start();
    heartBeatThread.start();
  }

  /**
   * Safe to call more than once: the display join does nothing without a thread, and the
   * projection is released only while it is non-null.
   */
  public void stopStreaming() {
    transport.logger.log("DisplaySourceService stop");
    transport.unregisterService(serviceId);
    this.heartBeatStopped = true;
    this.sinkHeartBeatStopped = true;
    this.watchDogStopped = true;
    // The three flags end their loops. The display thread is joined before the projection is
    // stopped, because that thread uses the projection until it exits. A display kept on API 34
    // and later is released along with the projection.
    this.handleSinkNotAvailable();
    try {
      if (this.keptVirtualDisplay != null) this.keptVirtualDisplay.release();
      if (this.mediaProjection != null) {
        transport.logger.log("stop mediaProjection_.stop()!!!!");
        this.mediaProjection.stop();
        this.mediaProjection = null;
      }
    } catch (Exception e) {
      transport.logger.log("stop mediaProjection_.stop() error!!!!");
      e.printStackTrace();
    }

  }

  @Override
  public void onMessageReceived(int service, int what, ByteBuffer data) {
    transport.logger.log("onMessageReceived " + what);
    switch(what) {
      case 1:
        // The sink has answered, so the watchdog stops announcing.
        this.watchDogStopped = true;
        missedHeartbeats = 0;
        Log.d(this.logTag, "onMessageReceived: Received MSG_SINK_AVAILABLE");
        // A repeat within 3 seconds is dropped, yet it still moves the timestamp, so repeats
        // spaced under 3 seconds apart keep being dropped. For example, messages at 0, 2000 and
        // 4000 ms give 0 accepted, 2000 dropped, and 4000 dropped because 4000 < 2000 + 3000.
        if (System.currentTimeMillis() < lastMessageTime + 3000L) {
          lastMessageTime = System.currentTimeMillis();
          return;
        }
        lastMessageTime = System.currentTimeMillis();

        // Sent before the payload is checked, so it goes out even when the size turns out invalid.
        // The position is reset so the whole buffer is sent.
        if(needsInitialConfig) {
          needsInitialConfig = false;
          synchronized(lock) {
            ((Buffer) initialConfigBuffer).position(0);
            transport.sendMessage(1, 12, initialConfigBuffer);
          }
        }

        // Needs at least three ints: width, height and density. A shorter payload is rejected
        // below.
        if (data.remaining() >= 12) {
          int width = data.getInt();
          int height = data.getInt();
          int densityDpi = data.getInt();
          // The trailing three ints are optional. When they are absent, framerate, bitrate and
          // audio mode keep their previous static values, which start from the static block
          // defaults. A frame rate of 0 keeps the previous one too.
          if (data.remaining() >= 12) {
            int sinkFramerate = data.getInt();
            if (sinkFramerate > 0) framerate = sinkFramerate;
            bitrate = data.getInt();
            audioCaptureMode = data.getInt();
          }
          transport.logger.log("  width = " + width + "  height = " + height + " framerate = " + framerate + " bitrate = " + bitrate + " mEnableMic=  " + audioCaptureMode);
          // A width of 65535 asks for the full display size, taken as displayHeight by
          // displayWidth.
          if (width == 65535) {
            width = displayHeight;
            height = displayWidth;
          }

          // A request larger than the display is clamped to the display.
          if (width > displayHeight || height > displayWidth) {
            width = displayHeight;
            height = displayWidth;
          }

          // Scans for an AVC encoder whose name starts with one of hardwareEncoderPrefixes;
          // encoders named otherwise are skipped.
          boolean b1920x1080Supported = false;
          int numCodecs = MediaCodecList.getCodecCount();
          for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
              String codecName = null;
              String[] types = codecInfo.getSupportedTypes();
              for (String type : types) {
                if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                  codecName = codecInfo.getName();
                  break;
                }
              }
              if (codecName == null) continue;
              boolean isHardware = false;
              for (String prefix : hardwareEncoderPrefixes) {
                if (codecName.startsWith(prefix)) {
                  isHardware = true;
                  break;
                }
              }
              if (!isHardware) continue;
              MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
              MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
              videoCapabilities.getSupportedHeights();
              Range<Integer> width_range = videoCapabilities.getSupportedWidths();
              // Only the first hardware AVC encoder found decides
              if (width_range.getUpper() > 1920) {
                b1920x1080Supported = true;
              }
              break;
            }
          }
          // If no matching encoder wider than 1920 is found, including when none matches at all,
          // the request falls to 1280x720 whatever the sink asked for.
          if (b1920x1080Supported == false) {
            width = 1280;
            height = 720;
          }

          // Starts from the display size rounded down to multiples of 8, for example 1083 & ~7 =
          // 1080.
          int w, h;
          w = displayHeight;
          h = displayWidth;
          w &= ~7;
          h &= ~7;
          // Only the requested width is used as the long-side limit; the requested height matters
          // no further. If width is 0 or less, the rounded display size is kept.
          if (width > 0) {
            // Fit the long side of the display into the requested width, keeping the aspect ratio
            boolean swapDimensions = h > w;
            int longSide = swapDimensions ? h : w;
            int shortSide = swapDimensions ? w : h;

            if (longSide > width) {
              // Adding 4 before masking rounds to the nearest multiple of 8. For example, with a
              // display of 2400x1080 and width 1920: 1080*1920/2400 = 864, (864+4) & ~7 = 864,
              // giving 1920x864.
              shortSide = (shortSide * width / longSide + 4) & ~7;
              longSide = width;
            }

            w = swapDimensions ? shortSide : longSide;
            h = swapDimensions ? longSide : shortSide;
          }

          Log.d(this.logTag, "  width = " + width + "  height = " + height + "  new_width = " + w + "  new_height = " + h);

          // Out-of-range sizes or densities (density must be 60 to 640) are ignored, and any
          // running display thread keeps going.
          if (w >= 0 && w <= 4096 && h >= 0 && h <= 4096 && densityDpi >= 60 && densityDpi <= 640) {
            Log.d(this.logTag, "handleSinkAvailable: Accessory display sink available: width=" + w + ", height=" + h + ", densityDpi=" + densityDpi);
            MediaControlBrocastFactory.sendServiceStatusBorocast(this.context, MediaControlBrocastFactory.EVENT_ID_DEVICE_CONNECTED);
            this.sinkWidth = w;
            this.sinkHeight = h;
            this.sinkDensityDpi = densityDpi;
            // The old display thread is stopped and joined on this message thread before the new
            // one starts, so only one encoder and display exist at a time.
            this.releaseVirtualDisplay();
            // The thread does not keep the density; the virtual display is created with a dpi of
            // 1.
            this.virtualDisplayThread = new VirtualDisplayThread(this.context, this.sinkWidth, this.sinkHeight, this.sinkDensityDpi);
            this.virtualDisplayThread.start();
          } else {
            Log.d(this.logTag, "onMessageReceived: Receive invalid MSG_SINK_AVAILABLE message.");
          }
        } else {
          Log.d(this.logTag, "onMessageReceived: Receive invalid MSG_SINK_AVAILABLE message.");
        }
        break;
      case 2:
        // Stops the watchdog and tears the display thread down; the projection is left running.
        MediaControlBrocastFactory.sendServiceStatusBorocast(this.context, MediaControlBrocastFactory.EVENT_ID_DEVICE_SINK_NOT_AVAILABLE);
        this.watchDogStopped = true;
        missedHeartbeats = 0;
        Log.d(this.logTag, "onMessageReceived: Received MSG_SINK_NOT_AVAILABLE");
        this.handleSinkNotAvailable();
        break;
      // Only keeps the heartbeat count at zero; it does not stop the watchdog.
      case 3:
        missedHeartbeats = 0;
        Log.d(this.logTag, "onMessageReceived: Received MSG_SINK_TEST");
    }

  }

  /**
   * Clearing the size fields alone does not stop the stream; releaseVirtualDisplay does that by
   * joining the thread.
   */
  public final void handleSinkNotAvailable() {
    Log.d(this.logTag, "handleSinkNotAvailable: Accessory display sink not available.");
    this.sinkWidth = 0;
    this.sinkHeight = 0;
    this.sinkDensityDpi = 0;
    this.releaseVirtualDisplay();
  }

  /**
   * resultCode and data are the screen-capture consent passed to getMediaProjection; 2 is handed
   * to BaseService.
   */
  public DisplaySourceService(Context context, Transport callbacks, int resultCode, Intent data, ByteBuffer config) {
    super(context, callbacks, 2);
    this.logTag = DisplaySourceService.class.getSimpleName();
    this.mediaProjection = null;
    this.sinkHeartBeatStopped = true;
    this.watchDogStopped = true;
    this.heartBeatStopped = true;
    this.virtualDisplayThread = null;
    this.lock = new Object();
    this.sizeBuffer = ByteBuffer.allocate(8);
    this.needsInitialConfig = true;
    this.audioThread = null;
    this.serviceManager = new ServiceManager();
    this.rotationChanged = new AtomicBoolean();
    this.context = context;
    initialConfigBuffer = config;
    needsInitialConfig = true;
    currentStats = new StreamStats();
    lastStats = new StreamStats();
    statsSnapshot = new StreamStats();
    frameCount = 0;
    lastMessageTime = 0;

    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
    // Rotations 0 and 180 use the metrics as they are; 90 and 270 swap them.
    if (((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() % 2 == 0) {
      displayHeight = metrics.heightPixels;
      displayWidth = metrics.widthPixels;
    } else {
      displayHeight = metrics.widthPixels;
      displayWidth = metrics.heightPixels;
    }
    // Reset here, so each new instance starts with audio allowed to run.
    audioStopRequested = new AtomicBoolean(false);

    try {
      if (this.mediaProjection != null) {
        getLogger().log("DisplaySourceService mediaProjection_.stop() !!!!");
        this.mediaProjection.stop();
        this.mediaProjection = null;
      }
    } catch (Exception e) {
      getLogger().log("DisplaySourceService mediaProjection_.stop() error!!!!");
      e.printStackTrace();
    }

    MediaProjectionManager projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    // The projection lives for the whole service; display threads and playback capture both use
    // it.
    this.mediaProjection = projectionManager.getMediaProjection(resultCode, data);

    // The callback only records the parity and raises a flag; the rebuild happens on the display
    // thread inside drainEncoder.
    this.serviceManager.getWindowManager().registerRotationWatcher(new IRotationWatcher.Stub() {
      @Override
      public void onRotationChanged(int rotation) {
        // Locks the service object itself, not lock, so it never waits on a transport send.
        synchronized(DisplaySourceService.this) {
          transport.logger.log("rotation  =  " + rotation);
          DisplaySourceService.rotationParity = rotation % 2;
          DisplaySourceService.this.rotationChanged.set(true);
        }
      }
    });

  }

  static {
    // Defaults until a sink message overrides them: 50,000,000 bit/s, 60 fps and microphone
    // capture.
    bitrate = 50000000;
    framerate = 60;
    audioStopRequested = new AtomicBoolean(false);
    audioCaptureMode = 1;
    rotationParity = 0;
  }

  /**
   * Matched with startsWith against encoder names when the output size is chosen.
   */
  public static final String[] hardwareEncoderPrefixes = {
          "OMX.qcom.",
          "OMX.Intel.",
          "OMX.Exynos.",
          "OMX.Nvidia",
          "OMX.SEC.",
          "OMX.IMG.",
          "OMX.k3.",
          "OMX.hisi.",
          "OMX.TI.",
          "OMX.MTK."
  };

  /**
   * Counts one per second after a one-second grace. At the third second it sets
   * transport.heartbeatTimeout to 1. Past the fourth, it stops itself and broadcasts IO error if
   * that flag is still 1, or disconnected otherwise. It never stops streaming by itself.
   */
  public class SinkHeartBeatRunnable implements Runnable {
    @Override
    public void run() {
      missedHeartbeats = 0;
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      while(!sinkHeartBeatStopped) {
        Log.d(logTag, "SinkHeartBeatThread");
        DisplaySourceService.sleepMillis(1000L);
        ++missedHeartbeats;
        if (missedHeartbeats == 3) {
          // The count rises by one per pass, so reaching 5 passes through 3 and sets this flag
          // before the check below.
          transport.heartbeatTimeout = 1;
        }

        if (missedHeartbeats > 4) {
          Log.d(logTag, "Disconnect by Sink");
          DisplaySourceService.this.sinkHeartBeatStopped = true;
          if (transport.heartbeatTimeout == 1) {
            MediaControlBrocastFactory.sendServiceStatusBorocast(context, MediaControlBrocastFactory.EVENT_ID_DEVICE_IO_ERROR);
          } else {
            MediaControlBrocastFactory.sendServiceStatusBorocast(context, MediaControlBrocastFactory.EVENT_ID_DEVICE_DISCONNECTED);
          }
        }
      }

    }
  }

  /**
   * Sends message 10 about once a second until heartBeatStopped is set.
   */
  public class HeartBeatRunnable implements Runnable {
    @Override
    public void run() {
      while(!heartBeatStopped) {
        Log.d(logTag, "HeartBeatThread");
        DisplaySourceService.sleepMillis(1000L);
        synchronized(lock) {
          transport.sendMessage(1, 10, null);
        }
      }

    }
  }

  /**
   * Sleeps 100 ms per pass and sends on every second pass, so message 1 goes out about every 200
   * ms until a message 1 or 2 from the sink sets watchDogStopped.
   */
  public class WatchDogRunnable implements Runnable {
    @Override
    public void run() {
      int count = 0;
      while(!watchDogStopped) {
        Log.d(logTag, "WatchDogThread");
        DisplaySourceService.sleepMillis(100L);
        ++count;
        if (count % 2 == 0) {
          synchronized(lock) {
            transport.sendMessage(1, 1, null);
          }
        }
      }
    }
  }

  /**
   * One instance per accepted sink size. It owns the encoder, its input surface and the virtual
   * display, and releases them when stopRequested ends drainEncoder.
   */
  public final class VirtualDisplayThread extends Thread {
    public final Context context;
    public volatile boolean stopRequested;
    public MediaCodec encoder;
    public Surface inputSurface;
    public VirtualDisplay virtualDisplay;
    public int width;
    public int height;
    public int rotation;
    public int sourceWidth;
    public int sourceHeight;

    /**
     * On API 34 and later, keptVirtualDisplay is non-null after an earlier thread, and the new
     * thread reuses it instead of creating another.
     */
    public VirtualDisplayThread(Context context, int width, int height, int densityDpi) {
      this.context = context;
      this.width = width;
      this.height = height;
      this.encoder = null;
      this.inputSurface = null;
      this.virtualDisplay = keptVirtualDisplay;
    }

    @Override
    public void run() {
      // The sink size is kept in sourceWidth and sourceHeight; width and height follow the
      // rotation. At rotation 0 a 1920x864 sink becomes 864x1920, and at rotation 90 it stays
      // 1920x864.
      this.sourceWidth = this.width;
      this.sourceHeight = this.height;
      WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
      this.rotation = windowManager.getDefaultDisplay().getRotation() % 2;
      if (this.rotation % 2 == 0) {
        this.width = this.sourceHeight;
        this.height = this.sourceWidth;
      } else {
        this.width = this.sourceWidth;
        this.height = this.sourceHeight;
      }

      // Announces the encoded size as message 11 before any encoded buffer, so the sink knows the
      // dimensions first.
      synchronized(lock) {
        ((Buffer) sizeBuffer).clear();
        sizeBuffer.putInt(this.width);
        sizeBuffer.putInt(this.height);
        ((Buffer) sizeBuffer).flip();
        transport.sendMessage(1, 11, sizeBuffer);
      }

      // If no virtual display results (for example, creation threw), drainEncoder is skipped and
      // the thread goes straight to teardown.
      this.setupEncoderAndDisplay();
      // Starts at most one audio thread, since one is started only while audioThread is null.
      // Playback capture also needs the projection.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DisplaySourceService.audioCaptureMode == 0) {
        if (DisplaySourceService.this.hasRecordAudioPermission() && mediaProjection != null && audioThread == null) {
          audioThread = new AudioCaptureThread();
          try {
            DisplaySourceService.audioStopRequested.set(false);
          } catch (Exception e) {
            e.printStackTrace();
          }

          audioThread.start();
        }
      } else if (DisplaySourceService.audioCaptureMode == 1 && DisplaySourceService.this.hasRecordAudioPermission() && audioThread == null) {
        audioThread = new AudioCaptureThread();
        try {
          DisplaySourceService.audioStopRequested.set(false);
        } catch (Exception e) {
          e.printStackTrace();
        }

        audioThread.start();
      }

      // This is reached only after drainEncoder returns, which happens once stopRequested is set.
      // Teardown then releases the display (from API 34 it is kept for the next thread instead),
      // encoder and surface, and signals audio to stop.
      if (virtualDisplay != null) {
        drainEncoder();

        try {
          // Below API 34 the display is released. From 34 it is handed to keptVirtualDisplay,
          // because the projection allows only one display.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) virtualDisplay.release(); else keptVirtualDisplay = virtualDisplay;
        } catch (Exception e) {
          transport.logger.log("virtualDisplay release failed");
        }

        virtualDisplay = null;
      }

      if (encoder != null) {
        try {
          encoder.stop();
        } catch (Exception e) {
          transport.logger.log("Media encoder stop failed");
        }

        try {
          encoder.release();
        } catch (Exception e) {
          transport.logger.log("Media encoder release failed");
        }

        encoder = null;
      }

      if (inputSurface != null) {
        try {
          inputSurface.release();
        } catch (Exception e) {
          transport.logger.log("surface release failed");
        }

        inputSurface = null;
      }

      // The audio thread is only signalled, not joined; it exits after its current read returns.
      if (DisplaySourceService.this.audioThread != null) {
        try {
          DisplaySourceService.audioStopRequested.set(true);
        } catch (Exception e) {
          e.printStackTrace();
        }

        DisplaySourceService.this.audioThread = null;
      }

    }

    /**
     * Called from run and after each rotation change. It expects the previous encoder and surface
     * to be released already. Setting stopRequested on a failed start makes the drain loop end.
     */
    public void setupEncoderAndDisplay() {
      try {
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
      } catch (IOException e) {
        throw new RuntimeException("failed to create video/avc encoder", e);
      }

      MediaFormat takeVideoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);

      takeVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      MediaCodecInfo.CodecCapabilities capabilities = encoder.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
      MediaCodecInfo.EncoderCapabilities encoderCaps = capabilities.getEncoderCapabilities();
      int maxBitrate = capabilities.getVideoCapabilities().getBitrateRange().getUpper();
      transport.logger.log("max_bitrate = " + maxBitrate + " ");
      // Example: the default 50,000,000 against an encoder maximum of 20,000,000 configures
      // 20,000,000.
      if (maxBitrate < DisplaySourceService.bitrate) {
        takeVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, maxBitrate);
      } else {
        takeVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, DisplaySourceService.bitrate);
      }

      takeVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, DisplaySourceService.framerate);
      takeVideoFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, DisplaySourceService.framerate);
      // Repeats the last frame after one frame period, 1,000,000 / 60 = 16,666 µs at 60 fps, so a
      // still screen keeps producing frames.
      takeVideoFormat.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / DisplaySourceService.framerate);

      // Prefers constant quality, then variable, then constant bit rate; if none is supported, the
      // codec's default mode is used.
      if (encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
        transport.logger.log("Setting bitrate mode to constant quality");
        takeVideoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
        takeVideoFormat.setInteger(MediaFormat.KEY_QUALITY, 4);
      } else if (encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
        transport.logger.log("Setting bitrate mode to variable bitrate");
        takeVideoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
      } else if (encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
        transport.logger.log("Setting bitrate mode to constant bitrate");
        takeVideoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
      }

      // A key frame every second, so a sink joining mid-stream can start decoding within about a
      // second.
      takeVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        takeVideoFormat.setFloat("max-fps-to-encoder", (float)DisplaySourceService.framerate);
      } else {
        transport.logger.log("Max FPS is only supported since Android 10, the option has been ignored");
      }

      // The input surface can only be created after configure and before start.
      encoder.configure(takeVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      inputSurface = encoder.createInputSurface();

      try {
        encoder.start();
      } catch (Exception e) {
        e.printStackTrace();
        // An encoder that did not start gives no output, so the thread winds down.
        stopRequested = true;
      }

      // Stats restart with each setup, so a rotation rebuild also restarts the one-second window.
      frameCount = 0;
      currentStats.reset();
      lastStats.reset();
      statsSnapshot.reset();

      try {
        // Below API 34 a new display is always created, since the earlier one was released. From
        // 34 a kept display is moved onto the new surface and resized instead. If creation throws,
        // virtualDisplay stays as it was.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          virtualDisplay = mediaProjection.createVirtualDisplay("Contoso Windows USB Display", this.width, this.height, 1, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);
        } else if (virtualDisplay != null) {
          virtualDisplay.setSurface(inputSurface);
          virtualDisplay.resize(this.width, this.height, 1);
          return;
        } else {
          virtualDisplay = mediaProjection.createVirtualDisplay("Contoso Windows USB Display", this.width, this.height, 1, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

    /**
     * Loops until stopRequested. Each pass first handles any pending rotation, then waits up to
     * one second for an encoded buffer and sends it.
     */
    public final void drainEncoder() {
      MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      while(!this.stopRequested) {
        // Rebuilds at the same sink size with width and height swapped by parity, the same rule
        // run uses. The encoder, the display below API 34 and the surface are released before the
        // new size goes out and setup runs again.
        if (rotationChanged.getAndSet(false)) {
          if (DisplaySourceService.rotationParity == 0) {
            this.width = this.sourceHeight;
            this.height = this.sourceWidth;
          } else {
            this.width = this.sourceWidth;
            this.height = this.sourceHeight;
          }

          if (encoder != null) {
            try {
              encoder.stop();
            } catch (Exception e) {
              transport.logger.log("Media encoder stop failed");
            }

            try {
              encoder.release();
            } catch (Exception e) {
              transport.logger.log("Media encoder release failed");
            }

            encoder = null;
          }

          if (virtualDisplay != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
              try {
                virtualDisplay.release();
              } catch (Exception e) {
                transport.logger.log("virtualDisplay release failed");
              }

              virtualDisplay = null;
            }
          }

          if (inputSurface != null) {
            try {
              inputSurface.release();
            } catch (Exception e) {
              transport.logger.log("surface release failed");
            }

            inputSurface = null;
          }

          synchronized(DisplaySourceService.this.lock) {
            ((Buffer) sizeBuffer).clear();
            sizeBuffer.putInt(this.width);
            sizeBuffer.putInt(this.height);
            ((Buffer) sizeBuffer).flip();
            transport.sendMessage(1, 11, sizeBuffer);
          }

          this.setupEncoderAndDisplay();
        }

        try {
          // The timeout is 1,000,000 µs, one second. Every negative result, including format or
          // buffer change notices, is treated alike: sleep 10 ms and try again.
          int result = encoder.dequeueOutputBuffer(bufferInfo, 1000000L);
          if (result < 0) {
            Log.d(logTag, "stream: Codec dequeue buffer timed out.");
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
          else {
            ByteBuffer outputBuffer = encoder.getOutputBuffer(result);
            // Once a second has passed since the window started, rates are logged over the
            // previous and current windows together, then the current window rolls into lastStats.
            // For example, 5,000,000 bytes over 2.0 s gives 20,000,000 bit/s, logged as 19531.25.
            if (frameCount == 0) {
              currentStats.startTime = System.currentTimeMillis();
            }

            ++frameCount;
            if (System.currentTimeMillis() >= currentStats.startTime + 1000) {
              StreamStats timeIntervalStats = new StreamStats();
              timeIntervalStats.add(lastStats);
              timeIntervalStats.add(currentStats);
              float currentTime = (System.currentTimeMillis() - timeIntervalStats.startTime) / 1000.0F;
              float frameRate;
              float bitRate;
              if (currentTime > 0) {
                frameRate = (float)timeIntervalStats.frameCount / currentTime;
                bitRate = (float)(timeIntervalStats.byteCount * 8) / currentTime;
              } else {
                frameRate = 0;
                bitRate = 0;
              }

              transport.logger.log("resolution  =  " + this.width + " X " + this.height + "  bitrate = " + bitRate / 1024 + "  framerate =  " + frameRate);

              statsSnapshot.add(currentStats);
              lastStats.set(currentStats);
              currentStats.reset();
              currentStats.startTime = System.currentTimeMillis();
            }

            // Counts the bytes between position and limit, the bytes sendMessage is handed.
            currentStats.byteCount += outputBuffer.limit() - outputBuffer.position();
            ++currentStats.frameCount;
            ++currentStats.bufferCount;
            // Codec config data goes out as message 3 and frames go out as message 2.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
              synchronized(DisplaySourceService.this.lock) {
                transport.sendMessage(1, 3, outputBuffer);
              }
            } else {
              synchronized(DisplaySourceService.this.lock) {
                transport.sendMessage(1, 2, outputBuffer);
              }
            }

            // The buffer goes back to the codec right after sendMessage returns, so its contents
            // may be overwritten after that.
            encoder.releaseOutputBuffer(result, false);
          }
        }
        catch (IllegalStateException ISException) {
          transport.logger.log("deliverOutput failed");
        }
      }
    }
  }

  /**
   * Records 44.1 kHz stereo 16-bit PCM and sends each read as message 4. Below API 29, or whenever
   * the mode is not 0, it records the microphone through VOICE_RECOGNITION; otherwise it captures
   * playback through the projection.
   */
  public class AudioCaptureThread extends Thread {
    @Override
    public void run() {
      AudioRecord audioRecord = null;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || DisplaySourceService.audioCaptureMode != 0) {
        // The recorder gets twice the minimum buffer, while each read asks for the minimum.
        int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        try {
          audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
          transport.logger.log("2 new AudioRecord: " + e.getMessage());
          return;
        }

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
          transport.logger.log("2 Creation or initialization of audio recorder failed.");
          audioRecord.release();
          return;
        }

        try {
          byte[] audioData = new byte[bufferSize];

          try {
            audioRecord.startRecording();
          } catch (IllegalStateException e) {
            transport.logger.log("2 AudioRecord.startRecording failed: " + e.getMessage());
            audioRecord.release();
            // Nulled so the outer finally does not release it a second time.
            audioRecord = null;
            return;
          }

          try {
            while(!audioStopRequested.get()) {
              int num = audioRecord.read(audioData, 0, bufferSize);

              // Negative error codes and empty reads are skipped; continue re-checks the stop
              // flag.
              if (num <= 0 || audioStopRequested.get()) continue;

              if ( (num == AudioRecord.ERROR_BAD_VALUE || num == AudioRecord.ERROR_INVALID_OPERATION || num != bufferSize) && num != num ) {
                Log.d(logTag, "length != BufferSize calling onRecordFailed");
              }

              // Wraps the shared array without copying, so the next read overwrites what was sent.
              ByteBuffer dataBuffer = ByteBuffer.wrap(audioData, 0, num);

              synchronized (lock) {
                transport.sendMessage(1, 4, dataBuffer);
              }
            }
          } finally {
            // Always stops recording before the outer finally releases the recorder.
            audioRecord.stop();
          }
        } finally {
          if (audioRecord != null) {
            audioRecord.release();
          }
        }
        return;
      }

      // Captures only playback tagged as unknown, media or game.
      AudioPlaybackCaptureConfiguration captureConfig = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
              .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
              .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
              .addMatchingUsage(AudioAttributes.USAGE_GAME)
              .build();

      AudioFormat audioFormat = new AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setSampleRate(44100)
              .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
              .build();

      int minBufferSize = AudioRecord.getMinBufferSize(
              44100,
              AudioFormat.CHANNEL_IN_STEREO,
              AudioFormat.ENCODING_PCM_16BIT);

      try {
        audioRecord = new AudioRecord.Builder()
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(minBufferSize * 2)
                .setAudioPlaybackCaptureConfig(captureConfig)
                .build();
      } catch (IllegalArgumentException | UnsupportedOperationException e) {
        transport.logger.log("1 new AudioRecord: " + e.getMessage());
        return;
      }

      // Same checks as the microphone path, with the Builder used for playback capture.
      if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
        transport.logger.log("1 Creation or initialization of audio recorder failed.");
        if (audioRecord != null) {
          audioRecord.release();
        }
        return;
      }

      try {
        byte[] audioData = new byte[minBufferSize];

        try {
          audioRecord.startRecording();
        } catch (IllegalStateException e) {
          transport.logger.log("1 AudioRecord.startRecording failed: " + e.getMessage());
          audioRecord.release();
          audioRecord = null;
          return;
        }

        try {
          while(!audioStopRequested.get()) {
            int num = audioRecord.read(audioData, 0, minBufferSize);
            if (num <= 0 || audioStopRequested.get()) continue;

            if ( (num == AudioRecord.ERROR_BAD_VALUE || num == AudioRecord.ERROR_INVALID_OPERATION || num != minBufferSize) && num != num ) {
              Log.d(logTag, "length != BufferSize calling onRecordFailed");
            }

            ByteBuffer dataBuffer = ByteBuffer.wrap(audioData, 0, num);

            synchronized (lock) {
              transport.sendMessage(1, 4, dataBuffer);
            }
          }
        } finally {
          audioRecord.stop();
        }
      } finally {
        // On a failed start, audioRecord was released and nulled above, so this release is
        // skipped.
        if (audioRecord != null) {
          audioRecord.release();
        }
      }

    }

    AudioCaptureThread() {
    }
  }

}
