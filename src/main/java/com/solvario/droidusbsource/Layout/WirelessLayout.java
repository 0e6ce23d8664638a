/*
 * Runs a wireless screen-mirroring screen. It searches for receivers through the
 * DeviceControllerManager singleton and lists them in a DeviceAdapter. When a device is tapped, it
 * gets audio permission and screen-capture consent, then starts DefaultScreenCaptureService with
 * the receiver's IP, audio port and saved cast settings. The host Activity must forward
 * onActivityResult, onRequestPermissionsResult and onDestroy to this view, because consent (code
 * 1) and the accessibility settings return (code 100) arrive there. Static mContext,
 * serviceConnection and wirelessState are shared across instances, so the static stopcreenCapture
 * can reach the service and a new layout can show the casting overlay again.
 */
package com.solvario.droidusbsource.Layout;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solvario.droidusbsource.Activity.CastSettingsActivity;
import com.solvario.droidusbsource.Activity.WiredActivity;
import com.solvario.droidusbsource.R;
import com.solvario.droidusbsource.Utils.DefaultScreenCaptureService;
import com.solvario.droidusbsource.Utils.DeviceAdapter;
import com.solvario.droidusbsource.Utils.UtilsClass;
import com.solvario.droidusbsource.View.CustomDialog;
import com.selvaro.droidusbsource.MediaControlBrocastFactory;
import com.selvaro.icastsdk.capture.ConnectResultListener;
import com.selvaro.icastsdk.capture.IDeviceInfoCallBack;
import com.selvaro.icastsdk.capture.MirClientService;
import com.selvaro.icastsdk.capture.MouseAccessibilityService;
import com.selvaro.icastsdk.data.DeviceInfo;
import com.selvaro.icastsdk.manager.DeviceControllerManager;

import java.util.ArrayList;
import java.util.List;

public class WirelessLayout extends RelativeLayout implements DefaultScreenCaptureService.WirelessDisplayListener, WiredActivity.WireListener {

    /**
     * Holds the last status given to WirelessDisplayListener. Because it is static, it survives a
     * new layout being built, and initView uses it to decide whether casttingLayout starts
     * visible.
     */
    private static int wirelessState;

    String TAG = "totem";
    /**
     * Request code used when opening the system accessibility settings. onActivityResult tells it
     * apart from code 1, the screen-capture consent.
     */
    private static final int PERM_ACTION_ACCESSIBILITY_SERVICE = 100;
    RelativeLayout searchLayout;
    RelativeLayout noDeviceLayout;
    RelativeLayout deviceLayout;
    RelativeLayout casttingLayout;
    Button refresh;

    /**
     * Each initView call overwrites this static with its own context. The casts to Activity in the
     * permission, result and runOnUiThread paths need it to be an Activity.
     */
    public static Context mContext;

    ListView deviceLv;
    /**
     * The adapter is built on this same list, and the item click picks the device by position from
     * it. The list and what the adapter shows must therefore stay in step.
     */
    public List<DeviceInfo> infoList;

    private DeviceAdapter adapter;
    Button device_layout_refresh;


    private MediaProjectionManager mMediaProjectionManager;

    /**
     * Empty until onConnectSuccess fills it in. Each item tap clears it again, and
     * startScreenCapture refuses to go on while it is empty.
     */
    private String connectIp = "";
    /**
     * Default audio port, replaced by the port of the device reported in onConnectSuccess before
     * it is passed to the service as "audioport".
     */
    private int audioPort = 8080;
    /**
     * Static so the static stopcreenCapture and unbindService can reach it. A null value means no
     * binding is held.
     */
    private static AppServiceConnection serviceConnection;
    private BroadcastReceiver stopReceiver;
    private Button stopBtn;


    private MirClientService appService = null;
    private ToggleButton remoteControl;
    private SettingsHelper settingsHelper = null;
    ImageView searching;

    public static int index;

    public WirelessLayout(Context context) {
        super(context);
        initView(context);
    }

    public WirelessLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * What 0 means here: the search timeout posted by searchDevice. If it fires before
     * onDeviceConnectResult removes it, the spinner gives way to the no-device view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {
                searchLayout.setVisibility(GONE);
                noDeviceLayout.setVisibility(VISIBLE);
            }
        }
    };

    /**
     * The key is the item followed by the type, e.g. "MOBILE_NUMBER_ITEM" with 1 reads
     * "MOBILE_NUMBER_ITEM1". A missing key gives 0.
     */
    private int getSharedPreferencesValule(String item, int type) {
        // Values live in the private "CastSettings" preferences file, keyed as the item name
        // followed by the settings type number.
        SharedPreferences pref = mContext.getSharedPreferences("CastSettings", Context.MODE_PRIVATE);
        return pref.getInt(item + type, 0);
    }

    /**
     * Starts the service in the foreground and binds to it with a fresh connection stored in the
     * static field.
     */
    private void startService() {
        final Intent intent = new Intent(mContext, DefaultScreenCaptureService.class);
        ContextCompat.startForegroundService(mContext, intent);
        serviceConnection = new AppServiceConnection();
        mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds first, so this view no longer holds a binding that keeps the service alive, then
     * asks the system to stop the service.
     */
    private void stopService() {
        unbindService();
        Intent intent = new Intent(mContext, DefaultScreenCaptureService.class);
        mContext.stopService(intent);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running, but it is only bound, not
     * started, so it lives only as long as the binding.
     */
    private void bindService() {
        final Intent intent = new Intent(mContext, DefaultScreenCaptureService.class);
        serviceConnection = new AppServiceConnection();
        mContext.bindService (intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing when no binding is held. The field is cleared after unbinding because unbinding
     * a connection that is no longer registered throws IllegalArgumentException.
     */
    private static void unbindService() {
        if (serviceConnection == null)
            return;

        mContext.unbindService(serviceConnection);
        serviceConnection = null;
    }

    /**
     * The order of steps matters: initSettings runs before the remote-control switch is read,
     * because both the switch listener and isRemoteControlEnabled use settingsHelper.
     */
    public void initView(Context context) {
        mContext = context;
        View v = View.inflate(mContext, R.layout.wireless_layout, this);
        searching = (ImageView) v.findViewById(R.id.searching);
        searching.setImageResource(R.drawable.searching);
        // The cast only works if the searching drawable resource is an animation list. Starting it
        // makes the search spinner animate.
        AnimationDrawable drawable = (AnimationDrawable) searching.getDrawable();
        drawable.start();
        searchLayout = (RelativeLayout) v.findViewById(R.id.search_layout);
        noDeviceLayout = (RelativeLayout) v.findViewById(R.id.no_device_layout);
        deviceLayout = (RelativeLayout) v.findViewById(R.id.device_layout);
        casttingLayout = (RelativeLayout) v.findViewById(R.id.castting_layout);
        stopBtn = (Button) v.findViewById(R.id.stop_btn);
        stopBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showNoticeDialog(mContext.getString(R.string.wireless_mirroring_exit),
                        mContext.getString(R.string.wireless_mirroring_exit_confirm),
                        mContext.getString(R.string.wireless_mirroring_exit_cancel));
            }
        });

        initSettings();
        remoteControl = (ToggleButton)findViewById(R.id.remote_control_btn);
        remoteControl.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setBackground(mContext.getDrawable(isChecked? R.drawable.bg_button_on : R.drawable.bg_button_off));
                remoteControlEnable(isChecked);
            }
        });
        // setChecked(true) fires the listener above. That calls remoteControlEnable(true), which
        // may open the accessibility settings screen right away if the service is off.
        if (settingsHelper.isRemoteControlEnabled())
            remoteControl.setChecked(true);
        deviceLv = v.findViewById(R.id.device_list);

        if (null == infoList)
            infoList = new ArrayList<DeviceInfo>();

        adapter = new DeviceAdapter(mContext, infoList);
        deviceLv.setAdapter(adapter);

        refresh = v.findViewById(R.id.refresh);
        refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                searchDevice();
            }
        });

        device_layout_refresh = v.findViewById(R.id.device_layout_refresh);
        device_layout_refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                searchDevice();
            }
        });

        mMediaProjectionManager = (MediaProjectionManager)mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // Called for each device found. A device whose IP matches the currently connected device
        // is marked with status 1. The pending timeout is cancelled, and the list view is shown
        // with the device added.
        DeviceControllerManager.getInstance().addDeviceInfoCallBack(new IDeviceInfoCallBack() {
            @Override
            public void onDeviceConnectResult(DeviceInfo deviceInfo) {
                if (DeviceControllerManager.getInstance().getConnectDevice() != null) {
                    if (DeviceControllerManager.getInstance().getConnectDevice().getDeviceIP().equals(deviceInfo.getDeviceIP())){
                        deviceInfo.setStatus(1);
                    }
                }

                if (handler.hasMessages(0))
                    handler.removeMessages(0);

                searchLayout.setVisibility(GONE);
                deviceLayout.setVisibility(VISIBLE);
                noDeviceLayout.setVisibility(GONE);
                adapter.addDevice(deviceInfo);
            }

            @Override
            public void onSearchDeviceError() {
                Log.i(TAG, "onSearchDeviceError");
            }

            @Override
            public void onSearchDeviceComplete(List<DeviceInfo> list) {
                Log.i(TAG, "onSearchDeviceComplete: " + list.toString());
            }
        });


        // Stores the connected device's IP and audio port. onActivityResult later passes them to
        // the capture service.
        DeviceControllerManager.getInstance().addDeviceConnectCallBack(new ConnectResultListener() {
            @Override
            public void onConnectSuccess(DeviceInfo info) {
                connectIp = info.getDeviceIP();
                audioPort = info.getAudioPort();

                adapter.setConnectDevice(info);


            }

            @Override
            public void onConnectError(Exception e) {

            }
        });


        // A tap selects the device and schedules startScreenCapture 100 ms later. If
        // onConnectSuccess has not set connectIp by then, the user gets the empty-address toast
        // and capture does not start.
        adapter.setOnItemClick(new DeviceAdapter.OnItemClick() {
            @Override
            public void onClick(DeviceInfo info, int position) {
                connectIp = "";
                DeviceControllerManager.getInstance().setConnectDevice(infoList.get(position));


                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startScreenCapture();
                    }
                }, 100);

            }
        });

        // Reacts only to the "com.tv.screenmirror.BROADCAST" action when its "Action" extra is
        // "STOP". It then drops the binding and stops capture through the controller manager.
        mContext.registerReceiver(stopReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent == null){
                    return;
                }
                String action = intent.getAction();
                if (!action.equals("com.tv.screenmirror.BROADCAST")){
                    return;
                }
                Bundle extras = intent.getExtras();
                String actionName = extras.getString("Action");
                if(TextUtils.isEmpty(actionName)){
                    return;
                }
                if(actionName.equals("STOP")){
                    unbindService();
                    DeviceControllerManager.getInstance().stopScreenCapture(mContext, DefaultScreenCaptureService.class);
                }
            }
        }, new IntentFilter("com.tv.screenmirror.BROADCAST"));
        
        // Both registrations are static calls, so the service and the wired activity call back
        // into this instance when capture state changes.
        DefaultScreenCaptureService.registerWirelessDisplayListener(this);
        WiredActivity.registerWireListener(this);

        Log.i("totem", "wirelessState->" + wirelessState);
        // Brings back the casting overlay when a new layout is built while mirroring is still
        // active.
        if (wirelessState == DefaultScreenCaptureService.WIRELESS_DISPLAY_CREATE) {
            casttingLayout.setVisibility(VISIBLE);
        } else {
            casttingLayout.setVisibility(GONE);
        }
    }

    /**
     * Passing an empty string for a button label leaves that button out. The positive button ends
     * capture through stopcreenCapture, and the negative one only closes the dialog.
     */
    private void showNoticeDialog(String title, String positiveButton, String nagativeButton) {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setMessage (title);
        if (!positiveButton.equals(""))
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    stopcreenCapture();
                }
            });

        if (!nagativeButton.equals(""))
            builder.setNegativeButton(nagativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    private void toast (String str) {
        Toast.makeText(mContext,
                str,
                Toast.LENGTH_SHORT)
                .show();

    }

    /**
     * Below Android 6.0, permissions are granted at install time, so the check is skipped and true
     * is returned.
     */
    private boolean hasVoicePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    private final int MY_PERMISSIONS_RECORD_AUDIO = 1;
    /**
     * Both branches send the same request with code 1. The rationale branch only adds a toast
     * first. The answer arrives in onRequestPermissionsResult.
     */
    private void requestAudioPermissions() {
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,
                    Manifest.permission.RECORD_AUDIO)) {

                Toast.makeText(mContext, "Please grant permissions to record audio", Toast.LENGTH_LONG).show();

                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);

            }
        } else {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {

            }
        }


    }

    /**
     * Handles two request codes. Code 100 means the user came back from the accessibility
     * settings: remote control is enabled if the service is now on, otherwise the switch is turned
     * off. Code 1 is screen-capture consent: with RESULT_OK, a START intent carrying the consent
     * result, IP, port, number and group is sent to the service.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1 && requestCode != PERM_ACTION_ACCESSIBILITY_SERVICE)
            return;

        if (requestCode == PERM_ACTION_ACCESSIBILITY_SERVICE) {
            if(isAccessibilityServiceEnabled())
                enableAccessibilityService(true);
            else
                resetRemoteControlSwitch();
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            toast("权限被拒绝");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Intent s = new Intent(mContext, DefaultScreenCaptureService.class);
            s.setAction("START");
            s.putExtra("resultCode", resultCode);
            s.putExtra("data", data);
            s.putExtra("serverip", connectIp);
            s.putExtra("audioport", audioPort);
            // For example, if WIRELESS_SETTINGS were 1, this would read the key
            // "MOBILE_NUMBER_ITEM1" and send 0 when that key was never saved.
            s.putExtra("number", getSharedPreferencesValule("MOBILE_NUMBER_ITEM", CastSettingsActivity.WIRELESS_SETTINGS));
            s.putExtra("group", getSharedPreferencesValule("MOBILE_GROUP_ITEM", CastSettingsActivity.WIRELESS_SETTINGS));

            // Drops any earlier binding before the new connection is bound, so the static field
            // never holds two bindings at once.
            unbindService();
            // From Android 8.0, starting a service while the app may be in the background must go
            // through startForegroundService, and the service then has to call startForeground
            // soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(s);
                serviceConnection = new AppServiceConnection();
                mContext.bindService(s, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                mContext.startService(s);
                serviceConnection = new AppServiceConnection();
                mContext.bindService(s, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    /**
     * A grant continues the flow that startScreenCapture began, by launching the screen-capture
     * consent with request code 1, which lands in onActivityResult.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    ((Activity) mContext).startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), 1);
                } else {

                    // permission denied
                    Toast.makeText(mContext, "Permissions Denied to record audio", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Shows the spinner, hides the other views and clears old results before asking the controller
     * manager to search. Found devices come back through onDeviceConnectResult.
     */
    public void searchDevice() {
        searchLayout.setVisibility(VISIBLE);
        deviceLayout.setVisibility(GONE);
        noDeviceLayout.setVisibility(GONE);

        // shows the "no device" view if nothing is found within 5 seconds
        handler.sendEmptyMessageDelayed(0, 5000);

        adapter.clear();

        DeviceControllerManager.getInstance().findDevice();

    }

    /**
     * Needs a connected device's IP first. With audio permission it goes straight to the consent
     * screen; otherwise it asks for permission first. Below Android 5.0 nothing happens.
     */
    private void startScreenCapture() {

        if (TextUtils.isEmpty(connectIp)) {
            Toast.makeText(mContext, "Device ip address is empty!", Toast.LENGTH_LONG).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (hasVoicePermission()) {
                Log.i(TAG, "createScreenCaptureIntent");
                ((Activity) mContext).startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), 1);

            } else {
                requestAudioPermissions();
            }
        }
    }

    /**
     * Static so the STOP dialog and WireListener can call it. It unbinds, then sends stopService
     * with action STOP, and logs any Exception or Error instead of throwing it.
     */
    public static void stopcreenCapture() {
        unbindService();
        try {
            Intent s = new Intent(mContext, DefaultScreenCaptureService.class);
            s.setAction("STOP");
            mContext.stopService(s);
        } catch (Exception | Error e) {
            Log.e("STOP_SERVICE", "stopForegroundScreenCapture: " + e.getMessage());
        }
    }

    @Override
    public void WirelessDisplayListener(final int status) {
        Log.i(TAG, "status->" + status);
        wirelessState = status;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                adapter.setDisplayState(status);

                if (status == DefaultScreenCaptureService.WIRELESS_DISPLAY_CREATE) {
                    UtilsClass.showToast(mContext, mContext.getString(R.string.wireless_mirroring_success), R.drawable.success, Gravity.CENTER, Toast.LENGTH_SHORT);
                    casttingLayout.setVisibility(VISIBLE);
                } else {
                    casttingLayout.setVisibility(GONE);
                }
            }

        });
    }

    @Override
    public void WireListener(final int status) {
        Log.i("totem", "status->" + status);

        if (status == MediaControlBrocastFactory.EVENT_ID_DEVICE_CONNECTED) {
            casttingLayout.setVisibility(VISIBLE);
            stopcreenCapture();
        } else if (status == MediaControlBrocastFactory.EVENT_ID_DEVICE_STOP) {
            casttingLayout.setVisibility(GONE);
        }
    }

    /**
     * Works only if the bound service returns a MirClientService.LocalBinder; any other binder
     * makes the cast fail.
     */
    private class AppServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MirClientService.LocalBinder binder = (MirClientService.LocalBinder) service;

            appService = binder.getService();

            // Applies the saved remote-control choice to the newly bound service, but only when
            // the system accessibility service is already enabled.
            if (isAccessibilityServiceEnabled()) {
                appService.accessibilityServiceSet(mContext, settingsHelper.isRemoteControlEnabled());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            appService = null;
            Log.e(TAG, "Service unexpectedly exited");
        }
    }

    /**
     * The choice is saved even when no service is bound. onServiceConnected applies it again on
     * the next binding.
     */
    private void enableAccessibilityService(boolean enable) {
        settingsHelper.setRemoteControlEnabled(enable);
        if(appService != null)
            appService.accessibilityServiceSet(mContext, enable);
    }

    /**
     * ENABLED_ACCESSIBILITY_SERVICES is a list of flattened component names separated by colons. A
     * substring check on "package/class" finds this app's service among them.
     */
    private boolean isAccessibilityServiceEnabled() {
        ComponentName expectedComponentName = new ComponentName(mContext, MouseAccessibilityService.class);

        String enabledServicesSetting = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if(enabledServicesSetting == null)
            return false;

        final String expectedFlattenedComponentName = expectedComponentName.flattenToString();
        return enabledServicesSetting != null && enabledServicesSetting.contains(expectedFlattenedComponentName);
    }

    /**
     * Must run before anything reads settingsHelper. initView calls it before reading the
     * remote-control switch.
     */
    public void initSettings() {
        settingsHelper = new SettingsHelper(mContext);
    }

    /**
     * After this, settingsHelper is null, and any switch change or service connection that reads
     * it would throw NullPointerException.
     */
    public void uninitSettings() {
        settingsHelper.close();
        settingsHelper = null;
    }

    /**
     * Checking the switch fires its listener, so this has the same effect as the user turning
     * remote control on.
     */
    private void setRemoteControlSwitch() {
        ToggleButton rcSwitch = (ToggleButton)findViewById(R.id.remote_control_btn);
        rcSwitch.setChecked(true);
    }

    /**
     * Unchecking fires the listener, which calls remoteControlEnable(false) and saves remote
     * control as disabled.
     */
    private void resetRemoteControlSwitch() {
        ToggleButton rcSwitch = (ToggleButton)findViewById(R.id.remote_control_btn);
        rcSwitch.setChecked(false);
    }

    /**
     * Enabling while the accessibility service is off only opens the system settings with code
     * 100. onActivityResult finishes the change once the user returns.
     */
    private void remoteControlEnable(boolean enable) {

        if(enable){
            // 檢查是否啟用無障礙服務，若無則打開無障礙服務設定頁面，觸發使用者進行啟用
            if (!isAccessibilityServiceEnabled()){
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                ((Activity) mContext).startActivityForResult(intent, PERM_ACTION_ACCESSIBILITY_SERVICE);
            }
            // 啟用無障礙服務
            else
                enableAccessibilityService(true);
        } else {
            // 關閉無障礙服務
            enableAccessibilityService(false);
        }

    }

    /**
     * Unbinds and unregisters the STOP receiver. A started capture service keeps running, and
     * settingsHelper is null afterwards.
     */
    public void onDestroy(){
        unbindService();
        // getContext() is this view's own context, the one the receiver was registered on, even if
        // a later instance has since replaced the static mContext.
        getContext().unregisterReceiver(stopReceiver);
        uninitSettings();
    }
}
