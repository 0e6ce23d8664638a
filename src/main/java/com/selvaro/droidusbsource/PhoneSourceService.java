/*
 * Finds one USB accessory, opens it and carries the phone's screen stream to it through a
 * UsbTransport, while running as a foreground service. On start() or onStartCommand the service
 * looks for the accessory, asks for permission if it lacks it, then opens it. The permission
 * answer comes back through UsbEventReceiver and re-enters onAccessoryAttached. Streaming begins
 * only when onActivityResult is handed the screen-capture result, which builds a
 * DisplaySourceService over the open transport. mConnected, mAccessory, mTransport and
 * mDisplaySourceService are cleared together by disconnect. Each state change is announced as an
 * int event on sigPhoneServiceNotify, and errors are posted to the main thread's onConnectError.
 */
package com.selvaro.droidusbsource;

import usb.transport.core.ServiceStatusListener;
import usb.transport.core.UsbTransport;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * As a ServiceStatusListener, status events pass through onServiceStatusEvent, which re-emits them
 * on sigPhoneServiceNotify.
 */
public class PhoneSourceService extends Service implements ServiceStatusListener {
    public final String TAG = PhoneSourceService.class.getSimpleName();
    /**
     * The same string names the PendingIntent built in requestAccessoryPermission and is
     * registered in onCreate's filter, so the two must stay equal or the permission answer is
     * never received.
     */
    public final static String ACTION_USB_ACCESSORY_PERMISSION = "com.selvaro.droidusbsource.ACTION_USB_ACCESSORY_PERMISSION";
    /**
     * UsbEventReceiver reads this broadcast's "connected" extra; a false value while connected
     * runs onAccessoryDetached.
     */
    public final static String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    public static final String VERSION = "3.8";

    // Error code for Connection failure
    public static final int ERROR_ACCESSORY_PERMISSION_DENY = 101;
    public static final int ERROR_OPEN_ACCESSORY_FAIL = 102;
    public static final int ERROR_CAPTURE_SERVICE_FAIL = 103;
    public static final int ERROR_NULL_ACCESSORY_FAIL = 104;
    public static final int ERROR_DISCONNECT = 105;

    public static final int RECORD_REQUEST_CODE  = 101;

    public FloatingControlService floatingControlService;
    public MediaControlBrocastFactory mMediaControlBorcastFactor;
    public UsbManager mUsbManager = null;
    public UsbEventReceiver mReceiver = null;

    /**
     * Set true only after openAccessory succeeds in connect. Set false by disconnect or when
     * streaming fails to start in onActivityResult.
     */
    public boolean mConnected = false;
    public UsbAccessory mAccessory = null;
    public UsbTransport mTransport = null;

    public DisplaySourceService mDisplaySourceService = null;
    /**
     * The signal is declared with one int argument, so every slot connected to it needs a public
     * method taking a primitive int. It carries DEVICE_START, DEVICE_STOP and every forwarded
     * status event.
     */
    public final SignalSlot.Signal sigPhoneServiceNotify = new SignalSlot.Signal(Integer.TYPE);

    /**
     * Errors are posted here rather than called directly, so onConnectError runs on the main
     * thread after the current callback returns.
     */
    public Handler mH = new Handler(Looper.getMainLooper());
    public String  CHANNEL_ONE_ID = "CHANNEL_ONE_ID_USB";
    public String  CHANNEL_ONE_NAME="CHANNEL_ONE_ID_USB";
    /**
     * Writes to logcat under TAG until start(Logger) replaces it.
     */
    public Logger mLogger = new TextLogger();


    /**
     * Gates starting, binding and unbinding FloatingControlService, and the floating-bar actions
     * in onStartCommand; nothing in this class sets it true.
     */
    public boolean useFloatingControls = false;
    public boolean isBound = false;
    /**
     * Zero means getExtMsg sends the device name instead of a number.
     */
    public int phone_number = 0;
    public int group_id = 0;

    /**
     * Keeps floatingControlService and isBound in step, so onDestroy and the DEVICE_STOP path
     * unbind only while a binding exists.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          FloatingControlService.LocalBinder localBinder = (FloatingControlService.LocalBinder) service;
          floatingControlService = localBinder.getService();
          isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          floatingControlService = null;
          isBound = false;
        }
    };


    /**
     * Takes the screen-capture result (resultCode and data go straight into DisplaySourceService)
     * and turns an open accessory link into a live stream. It needs connect to have succeeded
     * first, since it uses mTransport. Each exit path either starts the transport or emits
     * DEVICE_STOP.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

      // A stream left from an earlier round is stopped first; if that throws, the capture error is
      // posted but setup still goes on.
      try {
        if (mDisplaySourceService != null) {
          mLogger.logError("mDisplaySourceService is not deinit!!!!");
          mDisplaySourceService.stopStreaming();
          mDisplaySourceService = null;
        }
      } catch (Throwable e) {
        mLogger.logError("mDisplaySourceService deinit error!!!!");
        mH.post(new Runnable() {
          public void run() {
            PhoneSourceService.this.onConnectError(ERROR_CAPTURE_SERVICE_FAIL);
          }
        });
      }

      // The cable may have been pulled while the user was answering the capture prompt; disconnect
      // has then already nulled mTransport, so stop here before it is used.
      if (!mConnected) {
          mLogger.logError("Phone Already Plug Out");
          this.sigPhoneServiceNotify.emit(Integer.valueOf(MediaControlBrocastFactory.EVENT_ID_DEVICE_STOP));
          return;
      }

      // Start and bind the floating control service
      if (useFloatingControls) {
        Intent float_ctl = new Intent(this, FloatingControlService.class);
        this.startService(float_ctl);

        this.bindService(float_ctl, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      boolean mDisplaySourceServiceInitFlag = false;
      try {
        mLogger.logError("mDisplaySourceService init!!!!");
        // Cleared before streaming starts so that the check below can tell whether startStreaming
        // changed it.
        mTransport.state = 0;
        mDisplaySourceService = new DisplaySourceService(this, mTransport, resultCode, data,getPhoneInfo());
        mDisplaySourceService.startStreaming();
        mDisplaySourceServiceInitFlag = true;
      } catch (Throwable e) {
        // Once streaming fails to start, the transport is released and the link counts as down. A
        // new connect() is needed before streaming can be retried.
        if (mTransport != null) {
            mTransport.close();
            mTransport = null;
        }
        mConnected = false;
        mLogger.logError("mDisplaySourceService init error!!!!");
        sigPhoneServiceNotify.emit(Integer.valueOf(MediaControlBrocastFactory.EVENT_ID_DEVICE_STOP));
        mH.post(
            new Runnable() {
                public void run() {
                    PhoneSourceService.this.onConnectError(ERROR_CAPTURE_SERVICE_FAIL);
                }
            });
      }

      // True only if both the constructor and startStreaming returned without throwing.
      if (mDisplaySourceServiceInitFlag) {
        // A state still at 0 after startStreaming starts the transport and keeps the session; any
        // other value tears it down below.
        if (mTransport.state == 0) {
          mTransport.start();
          return;
        }

        // Streaming stops before the transport closes, the same order disconnect uses.
        if (mDisplaySourceService != null) {
          mDisplaySourceService.stopStreaming();
          mDisplaySourceService = null;
        }

        if (mTransport != null) {
          mTransport.close();
          mTransport = null;
        }
        sigPhoneServiceNotify.emit(Integer.valueOf(MediaControlBrocastFactory.EVENT_ID_DEVICE_STOP));

      } else {
        mLogger.logError("mDisplaySourceServiceInitFlag is false!!!!");
        sigPhoneServiceNotify.emit(Integer.valueOf(MediaControlBrocastFactory.EVENT_ID_DEVICE_STOP));
      }

    }

    /**
     * Opens the accessory and builds the transport, but does not stream; that waits for
     * onActivityResult. Without permission it only sends the request and returns, and the
     * permission broadcast calls onAccessoryAttached to retry. On success it emits DEVICE_START.
     */
    private void connect(UsbAccessory accessory) {
        mLogger.logError("Vesion: " +  VERSION);
        mLogger.logError("connect: ");

        // An existing link is fully torn down first, which also runs onDisconnect and emits
        // DEVICE_STOP before the new link starts.
        if (mConnected) {
            disconnect(true);
        }

        if (mUsbManager == null) {
            mLogger.logError("connect: There is no devices");
            return;
        }

        if (!mUsbManager.hasPermission(accessory)) {
            mLogger.logError("connect: Prompting the user for access to the accessory.");
            requestAccessoryPermission(accessory);
            return;
        }

        mLogger.logError("connect: open openAccessory");
        // Returns null when the accessory cannot be opened; the failure is then posted as
        // ERROR_OPEN_ACCESSORY_FAIL and no state changes.
        ParcelFileDescriptor fileDescriptor = mUsbManager.openAccessory(accessory);
        if (fileDescriptor == null) {
            Log.e(TAG, "connect: Could not obtain accessory connection.");
            mH.post(new Runnable() {
                public void run() {
                    PhoneSourceService.this.onConnectError(ERROR_OPEN_ACCESSORY_FAIL);
                }
            });
            return;
        }
        mConnected = true;
        mAccessory = accessory;
        // The descriptor is kept only inside the transport; this class never closes it directly,
        // only through mTransport.close().
        mTransport = new UsbTransport(getApplicationContext(), mLogger, fileDescriptor);
        sigPhoneServiceNotify.emit(Integer.valueOf(MediaControlBrocastFactory.EVENT_ID_DEVICE_START));
    }

    /**
     * On API 26 and later a notification must name an existing channel, so the channel is created
     * before building. Older releases use an empty Notification. Foreground id 1024 is fixed.
     */
    private void createNotification() {
      Notification notification;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ONE_ID,CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        notification = new Notification.Builder(this,CHANNEL_ONE_ID).build();
      } else {
        notification = new Notification();
      }
      startForeground(1024, notification);
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Prefers the Bluetooth adapter name. With no adapter, getDefaultAdapter returns null and the
     * NullPointerException is caught, so the brand is used; a null or empty name falls back the
     * same way.
     */
    public static String getDeviceName() {
        String deviceName = "";
        try {
            BluetoothAdapter myDevice= BluetoothAdapter.getDefaultAdapter();
            deviceName = myDevice.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (deviceName == null || "".equals(deviceName)) {
            deviceName = getDeviceBrand();
        }
        return deviceName;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }


    /**
     * Scans the attached accessories for the first one whose manufacturer and model both match
     * exactly. It returns null when there is no UsbManager, when the list is null, or when nothing
     * matches.
     */
    private UsbAccessory getTargetUsbAccessory() {

      if (mUsbManager == null) {
        mLogger.logError("getTargetUsbAccessory: There is no devices");
        return null;
      }

      UsbAccessory[] accessories = mUsbManager.getAccessoryList();
      mLogger.logError("getTargetUsbAccessory 1");
      if (accessories != null) {
        Log.d(TAG, "getTargetUsbAccessory 2");
        int i = 0;
        while (true) {
          if (i >= accessories.length) {
            return null;
          }

          UsbAccessory accessory = accessories[i];
          if ("SelvaRo".equals(accessory.getManufacturer())
                  && "SelvaRo Windows USB Display For SelvaRo".equals(accessory.getModel())) {
            return accessory;
          }

          ++i;
        }
      }
      return null;
    }

    /**
     * An ACCESSORY_ATTACHED intent names its accessory in the "accessory" extra; if that is
     * missing, it returns silently. Any other intent, such as a plain start, scans for the target
     * accessory and posts ERROR_NULL_ACCESSORY_FAIL when none is found.
     */
    private void handleIntentData(Intent intent) {
        UsbAccessory accessory;
        if ("android.hardware.usb.action.USB_ACCESSORY_ATTACHED".equals(intent.getAction())) {
            accessory = (UsbAccessory) intent.getParcelableExtra("accessory");
            if (accessory == null) {
                return;
            }
        } else {
            accessory = getTargetUsbAccessory();
            if (accessory == null) {
                mH.post(new Runnable() {
                    public void run() {
                        PhoneSourceService.this.onConnectError(ERROR_NULL_ACCESSORY_FAIL);
                    }
                });
                return;
            }
        }

        onAccessoryAttached(accessory);
    }

    /**
     * Attach events that arrive while a link is up are ignored here, so connect's own disconnect
     * branch is not reached through this path.
     */
    private void onAccessoryAttached(UsbAccessory accessory) {
        if (!mConnected) {
            connect(accessory);
        }
    }

    private void onAccessoryDetached() {
        mLogger.logError("onAccessoryDetached: ");
        if (mConnected) {
            disconnect(true);
        }
    }

    /**
     * The system fills the permission result and accessory into this intent, so on API 31 and
     * later it must be FLAG_MUTABLE. setPackage keeps the broadcast inside this app, and
     * FLAG_ONE_SHOT lets it fire once.
     */
    private void requestAccessoryPermission(UsbAccessory accessory) {
        Intent intent = new Intent(ACTION_USB_ACCESSORY_PERMISSION);
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, 0, intent, PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        mUsbManager.requestPermission(accessory, pendingIntent);
    }

    public void disconnect() {
        disconnect(false);
    }

    /**
     * Clears the flags first, then closes the transport, stops streaming, and always emits
     * DEVICE_STOP. Only a true argument also runs the onDisconnect hook; the public no-argument
     * form passes false.
     */
    public void disconnect(boolean ignore) {
        mLogger.logError("disconnect: Disconnecting from accessory: " + this.mAccessory);
        mConnected = false;
        mAccessory = null;
        if (mTransport != null) {
            mTransport.close();
            mTransport = null;
        }

        if (mDisplaySourceService != null) {
            mDisplaySourceService.stopStreaming();
            mDisplaySourceService = null;
        }

        if (ignore) {
            onDisconnect();
        }

        this.sigPhoneServiceNotify.emit(MediaControlBrocastFactory.EVENT_ID_DEVICE_STOP);
    }

    /**
     * Builds "name-or-number,model,release,group,version". With phone_number 0, a device name
     * "Phone", model "M1", release "13" and group_id 2, the result is "Phone,M1,13,2,3.8"; with
     * phone_number 7 it is "7,M1,13,2,3.8".
     */
    public String getExtMsg() {
        StringBuilder buf = new StringBuilder();
        buf.append(phone_number==0?getDeviceName():phone_number).append(",")
            .append(getSystemModel()).append(",")
            .append(getSystemVersion()).append(",")
            .append(group_id).append(",")
            .append(VERSION);
        return buf.toString();
    }

    public ByteBuffer getPhoneInfo() {

      String phoneInfo = getExtMsg();
      if (TextUtils.isEmpty(phoneInfo)) {
          phoneInfo = "mesg";
      }

      // The buffer wraps the UTF-8 bytes with position 0 and limit equal to their length, and it
      // is passed as is to DisplaySourceService.
      return ByteBuffer.wrap(phoneInfo.getBytes(Charset.forName("UTF-8")));
    }

    public String getSdkVersion() {
        return VERSION;
    }

    /**
     * False when no matching accessory is attached, without asking UsbManager.
     */
    public boolean hasAccessoryPermission() {
        UsbAccessory accessory = getTargetUsbAccessory();
        return accessory != null ?
                mUsbManager.hasPermission(accessory) : false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBinds");
        // The LocalBinder hands back this service object directly.
        return this.mBinder;
    }

    /**
     * Only ERROR_DISCONNECT is logged; every other code passes through with no effect here.
     */
    public void onConnectError(int code) {
        if (code == ERROR_DISCONNECT) {
          mLogger.log("onConnectError: onAccessoryDetached");
        }
    }

    /**
     * mUsbManager is set only here, which is why the other paths check it for null.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        mUsbManager = (UsbManager) getSystemService(USB_SERVICE);

        mMediaControlBorcastFactor = new MediaControlBrocastFactory(this);
        mMediaControlBorcastFactor.register(this);

        IntentFilter localIntentFilter = new IntentFilter();
        // Only these three actions are registered. The other branches in UsbEventReceiver run only
        // if those actions are delivered to it some other way.
        localIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // Only these three actions are registered. The other branches in UsbEventReceiver run only
        // if those actions are delivered to it some other way.
        localIntentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        localIntentFilter.addAction(ACTION_USB_STATE);
        localIntentFilter.addAction(ACTION_USB_ACCESSORY_PERMISSION);
        mReceiver = new UsbEventReceiver();
        registerReceiver(this.mReceiver, localIntentFilter);

    }

    /**
     * The receivers are unregistered before disconnecting, so no broadcast can reconnect during
     * teardown. disconnect() passes false, so onDisconnect is skipped here.
     */
    @Override
    public void onDestroy() {
      mLogger.logError("onDestroy");
      super.onDestroy();
      mMediaControlBorcastFactor.unregister();
      unregisterReceiver(mReceiver);
      if (mConnected) disconnect();
      if (isBound) unbindService(serviceConnection);
    }

    /**
     * Empty hook, called only from disconnect(true).
     */
    public void onDisconnect() {
    }

    /**
     * A disconnect or IO-error event posts ERROR_DISCONNECT. DEVICE_STOP drops the
     * floating-control binding when one exists. Every event, including those two, is then
     * re-emitted unchanged.
     */
    @Override
    public void onServiceStatusEvent(int event) {
      mLogger.logError("onServiceStatusEvent: " + event);
      if ((event == MediaControlBrocastFactory.EVENT_ID_DEVICE_DISCONNECTED) || (event == MediaControlBrocastFactory.EVENT_ID_DEVICE_IO_ERROR))
      {
        mH.post(new Runnable()
        {
          public void run()
          {
            PhoneSourceService.this.onConnectError(ERROR_DISCONNECT);
          }
        });
      }

      if( useFloatingControls && event == MediaControlBrocastFactory.EVENT_ID_DEVICE_STOP ) {
          if(isBound) {
            unbindService(serviceConnection);
            isBound = false;
          }
      }

      sigPhoneServiceNotify.emit(Integer.valueOf(event));
    }


    /**
     * START_REDELIVER_INTENT makes the system restart the service with the last intent, which runs
     * handleIntentData again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      Log.d(TAG, "onStartCommand");
      // The floating bar's actions: stop ends the cast; the session has no pause, so pause and
      // resume are only logged.
      if(useFloatingControls && "com.orpheusdroid.screenrecorder.services.action.stoprecording".equals(intent.getAction())) {
        disconnect();
      }
      // String.valueOf turns a null action into "null", so the prefix check cannot throw.
      if(useFloatingControls && String.valueOf(intent.getAction()).startsWith("com.orpheusdroid.screenrecorder.services.action.")) {
        mLogger.logError("onStartCommand!!!!");
        return START_REDELIVER_INTENT;
      }

      this.handleIntentData(intent);
      return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, "onUnbind");
        super.onUnbind(intent);
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    public void requestAccessoryPermission() {
        UsbAccessory accessory = getTargetUsbAccessory();
        if (accessory != null) {
            requestAccessoryPermission(accessory);
        }
    }

    /**
     * Read by getExtMsg, so the new values take effect in the phone info built at the next
     * onActivityResult.
     */
    public void setPhoneNumberGroup(int phoneNumber, int groupId) {
        this.phone_number = phoneNumber;
        this.group_id = groupId;
    }

    public class LocalBinder extends Binder {
        LocalBinder(){}

        public PhoneSourceService getService() {
            return PhoneSourceService.this;
        }
    }

    /**
     * Does nothing when no transport is open.
     */
    public void setRequestStartClick() {
        if (mTransport != null)
            mTransport.sendRequest(1, 1, null);
    }

    /**
     * The logger is replaced before anything else, so all later messages go to the caller's
     * logger. The service goes foreground, then connects to the matching accessory or posts
     * ERROR_NULL_ACCESSORY_FAIL.
     */
    public void start(Logger logger) {
        Log.d(TAG, "start");
        mLogger = logger;

        createNotification();
        UsbAccessory accessory = getTargetUsbAccessory();
        if (accessory != null) {
            onAccessoryAttached(accessory);
        } else {
            mH.post(
                new Runnable() {
                    public void run() {
                        PhoneSourceService.this.onConnectError(ERROR_NULL_ACCESSORY_FAIL);
                    }
                });
        }
    }

    /**
     * Every branch runs inside one try, so an exception, such as a missing extras bundle, is
     * logged and the broadcast is dropped. The synchronized blocks lock this receiver, not the
     * service.
     */
    public class UsbEventReceiver extends BroadcastReceiver {
        UsbEventReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (action.equalsIgnoreCase(ACTION_USB_STATE)) {
                    mLogger.logError(ACTION_USB_STATE);
                    if (!intent.getExtras().getBoolean("connected")) {
                        synchronized (this) {
                            if (mConnected) {
                                onAccessoryDetached();
                            }
                        }
                    }
                }
                else if (action.equalsIgnoreCase("oppo.intent.action.BATTERY_PLUGGED_CHANGED")) {
                    mLogger.logError("oppo.intent.action.BATTERY_PLUGGED_CHANGED");
                    if (intent.getExtras().getBoolean("plugType")) {
                        mLogger.logError("plugType = 1");
                    }
                    else {
                        mLogger.logError("plugType = 0");
                        synchronized (this) {
                            if (mConnected) {
                                onAccessoryDetached();
                            }
                        }
                    }
                }
                else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
                    mLogger.logError("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
                    synchronized (this) {
                        UsbAccessory accessory = (UsbAccessory) intent.getParcelableExtra("accessory");
                        onAccessoryAttached(accessory);
                    }
                }
                else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
                    synchronized (this) {
                        mLogger.logError("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
                        if (mConnected) {
                            onAccessoryDetached();
                        }
                    }
                }
                else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    mLogger.logError("android.hardware.usb.action.USB_DEVICE_DETACHED");
                    synchronized (this) {
                        if (mConnected) {
                            onAccessoryDetached();
                        }
                    }
                }
                else if (action.equals(ACTION_USB_ACCESSORY_PERMISSION)) {
                    mLogger.logError("com.selvaro.droidusbsource.ACTION_USB_ACCESSORY_PERMISSION");
                    // On a grant, the accessory from the answer goes back through
                    // onAccessoryAttached, which resumes the connect that stopped to ask.
                    if (intent.getBooleanExtra("permission", false)) {
                        synchronized (this) {
                            UsbAccessory accessory = (UsbAccessory) intent.getParcelableExtra("accessory");
                            onAccessoryAttached(accessory);
                        }
                    } else {
                        mLogger.logError("onReceive: Accessory permission denied.");
                        mH.post(new Runnable() {
                            public void run() {
                                PhoneSourceService.this.onConnectError(ERROR_ACCESSORY_PERMISSION_DENY);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                mLogger.logError("AccessoryReceiver: get unknow exception.");
                e.printStackTrace();
            }
        }
    }

    public class TextLogger extends Logger {
        TextLogger() {}

        @Override
        public void log(String message) {
            Log.d(TAG, message);
        }
    }

    /**
     * Field initializers run during construction, so this is set before the system can call
     * onBind.
     */
    public final IBinder mBinder = new LocalBinder();
}
