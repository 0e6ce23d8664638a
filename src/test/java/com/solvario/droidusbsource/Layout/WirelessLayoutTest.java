package com.solvario.droidusbsource.Layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.cast.prefs.NetworkPrefs;
import app.cast.session.CastConfig;
import app.dlna.CastController;
import app.dlna.DeviceDiscoveryTask;

import com.selvaro.icastsdk.capture.ConnectResultListener;
import com.selvaro.icastsdk.capture.MouseAccessibilityService;
import com.selvaro.icastsdk.data.DeviceInfo;
import com.selvaro.icastsdk.manager.DeviceControllerManager;
import com.selvaro.icastsdk.search.DLNAService;
import com.selvaro.icastsdk.search.DeviceSearchService;
import com.solvario.droidusbsource.MainActivity;
import com.solvario.droidusbsource.R;
import com.solvario.droidusbsource.Utils.DefaultScreenCaptureService;
import com.solvario.droidusbsource.Utils.UtilsClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.types.DeviceType;

import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.CaptureConsent;
import standin.TvMirrorSink;

/**
 * End-to-end tests of the wireless cast page. A receiver added through DeviceDiscoveryTask is
 * tapped to connect, and capture consent (request code 1) starts DefaultScreenCaptureService.
 * TvMirrorSink records what arrives, such as connections, the phone line and audio bytes, and
 * sends commands back. startApp resets the statics before each launch. Helpers poll the main
 * looper, because network threads post their results there.
 */
@RunWith(RobolectricTestRunner.class)
public class WirelessLayoutTest {
    /**
     * The address the listed receiver and TvMirrorSink share.
     */
    private static final String TV = "127.0.0.1";
    private Application app;
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private TvMirrorSink sink;
    /**
     * Created once while it lives. It is destroyed in tearDown, or in endedByAndroid, which also
     * nulls it.
     */
    private ServiceController<DefaultScreenCaptureService> capture;
    /**
     * The app connection made when capture started, later checked to be unbound.
     */
    private ServiceConnection bound;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Discovery is not under test here: the TV is listed through DeviceDiscoveryTask.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DeviceSearchService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DLNAService.class));
        startApp();
    }

    @After
    public void tearDown() throws Exception {
        // Both checks are needed because not every test casts or opens a sink.
        if (capture != null) capture.destroy();
        if (sink != null) sink.close();
    }

    /** The app's start, with the statics a new process would have. */
    private void startApp() {
        CastController.instance = null;
        DeviceControllerManager.getInstance().manager = null;
        CastConfig.instance = null;
        NetworkPrefs.prefs = null;
        UtilsClass.toast = null;
        MouseAccessibilityService.instance = null;
        DefaultScreenCaptureService.listeners.clear();
        // wirelessState is a static field set through reflection, and it is reset along with the
        // other statics.
        ReflectionHelpers.setStaticField(WirelessLayout.class, "wirelessState", 0);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        // Cast tab, then the wireless page, so the device list and buttons are in the view tree.
        activity.findViewById(R.id.btn_cast).performClick();
        activity.findViewById(R.id.btn_wireless).performClick();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 10 s. The main looper is idled before each check, and a timeout fails with "timed
        // out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private ShadowActivity.IntentForResult startedForResult(int requestCode) {
        ShadowActivity.IntentForResult started;
        do {
            // Consumes and skips results with other request codes. It returns null once none are
            // pending.
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != requestCode);
        return started;
    }

    /** Discovery lists the TV; tapping its row connects and, 100 ms later, asks for capture. */
    private void tapReceiver() throws Exception {
        RemoteDevice tv = new RemoteDevice(new RemoteDeviceIdentity("uuid:tv", new URL("http://" + TV + ":49152/description.xml")),
                new DeviceType("urn:schemas-upnp-org:device:MediaRenderer:1"), new DeviceDetails("SolvaRio TV"));
        // run() adds the receiver as discovery would. Its description URL points at the TV
        // address.
        new DeviceDiscoveryTask(CastController.instance, tv).run();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.device_list);
        // Builds row 0 and clicks it, as a tap on the first listed receiver.
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connected(final DeviceInfo info) throws Exception {
        waitFor(() -> info.getStatus() == 1);
        // Advances the looper clock by 100 ms, so the delayed capture request is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Android's part: the capture service, created (once while it lives) and bound for the START intent, then started. */
    private void startCapture() throws Exception {
        if (capture == null) {
            capture = Robolectric.buildService(DefaultScreenCaptureService.class).create();
            // The binding is registered for the intent with the "START" action only.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, DefaultScreenCaptureService.class).setAction("START"),
                    new ComponentName(app, DefaultScreenCaptureService.class), capture.get().onBind(null));
        }
        shadowOf(activity).receiveResult(startedForResult(1).intent, Activity.RESULT_OK, CaptureConsent.grant());
        // Robolectric does not run onStartCommand for startService, so the test calls it with the
        // START intent the app sent.
        capture.get().onStartCommand(startIntent(), 0, 1);
        // The last entry in the bound connections is the one the app has just made.
        bound = shadowOf(app).getBoundServiceConnections().get(shadowOf(app).getBoundServiceConnections().size() - 1);
    }

    private void consentAndStart() throws Exception {
        startCapture();
        View casting = activity.findViewById(R.id.castting_layout);
        // Waits until the casting view shows and the sink has the command connection.
        waitFor(() -> casting.getVisibility() == View.VISIBLE && sink.has("command CONNECT"));
    }

    private Intent startIntent() {
        Intent started;
        do {
            // Drains started services until one has action "START". It returns null if none has.
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !"START".equals(started.getAction()));
        return started;
    }

    private void cast() throws Exception {
        // With the permission already held, the tap leads straight to the capture request and does
        // not ask for audio.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tapReceiver();
        connected(CastController.instance.devices.get(0));
        consentAndStart();
    }

    /** A tap on the listed receiver, which connects anew. */
    private void retap() throws Exception {
        DeviceInfo tv = CastController.instance.devices.get(0);
        // Status is reset to 0 so that connected() waits for the new connection instead of seeing
        // the old one.
        tv.setStatus(0);
        ListView list = activity.findViewById(R.id.device_list);
        list.getAdapter().getView(0, null, list).performClick();
        connected(tv);
    }

    /** Android ends the service once it is both unbound and stopped; the cast must end with it. */
    private void endedByAndroid() throws Exception {
        // The capture connection must be unbound, no AppServiceConnection may remain, and a stop
        // with action "STOP" must be recorded. Only then does the test destroy the service.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(bound));
        assertTrue(shadowOf(app).getBoundServiceConnections().stream().noneMatch(c -> c.getClass().getSimpleName().equals("AppServiceConnection")));
        assertEquals("STOP", shadowOf(app).getNextStoppedService().getAction());
        capture.destroy();
        capture = null;
        View casting = activity.findViewById(R.id.castting_layout);
        // After the destroy, the sink must get DISCONNECT and the casting view must go GONE.
        waitFor(() -> sink.has("command DISCONNECT") && casting.getVisibility() == View.GONE);
    }

    @Test
    public void tapAskingAudioThenConsentCastsToTheReceiver() throws Exception {
        sink = new TvMirrorSink(TV);
        // Wireless-mode values 7 and 3, saved under the ITEM1 keys. They must reach the sink as
        // the line "PHONE 7 3".
        app.getSharedPreferences("CastSettings", Context.MODE_PRIVATE).edit()
                .putInt("MOBILE_NUMBER_ITEM1", 7).putInt("MOBILE_GROUP_ITEM1", 3).commit();
        tapReceiver();
        connected(CastController.instance.devices.get(0));
        // Without audio permission, connecting makes the activity request RECORD_AUDIO. The grant
        // is delivered by hand with request code 1.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        consentAndStart();

        waitFor(() -> sink.has("video CONNECT") && sink.has("audio CONNECT") && sink.has("command CONNECT")
                && "PHONE 7 3".equals(sink.phone) && sink.audioBytes.get() > 0);
        TextView toast = UtilsClass.toast.getView().findViewById(R.id.toast_text);
        assertEquals(activity.getString(R.string.wireless_mirroring_success), toast.getText().toString());
    }

    @Test
    public void stopDialogAndStopBroadcastEachEndTheCast() throws Exception {
        // The receiving half is down at the first try; Stop ends the retried cast.
        sink = new TvMirrorSink(TV);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tapReceiver();
        connected(CastController.instance.devices.get(0));
        // The sink is closed after connecting, so the first capture start fails and the session
        // drops to null. A new sink and a re-tap are then needed.
        sink.close();
        startCapture();
        waitFor(() -> capture.get().session == null);
        sink = new TvMirrorSink(TV);
        retap();
        consentAndStart();
        // Stop opens a confirm dialog, and only its positive button ends the cast.
        activity.findViewById(R.id.stop_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        endedByAndroid();

        // Clears the old events so that the second round's CONNECT and DISCONNECT waits cannot
        // match the first round's events.
        sink.events.clear();
        retap();
        consentAndStart();
        // The second way to end the cast: the app-wide broadcast with Action "STOP".
        activity.sendBroadcast(new Intent("com.tv.screenmirror.BROADCAST").putExtra("Action", "STOP"));
        shadowOf(Looper.getMainLooper()).idle();
        endedByAndroid();
    }

    @Test
    public void unreachableReceiverOrRefusedConsentStartsNothing() throws Exception {
        final Exception[] error = new Exception[1];
        // Records the connect error so the test can wait for it.
        DeviceControllerManager.getInstance().addDeviceConnectCallBack(new ConnectResultListener() {
            @Override
            public void onConnectSuccess(DeviceInfo info) {
            }

            @Override
            public void onConnectError(Exception e) {
                error[0] = e;
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        sink = new TvMirrorSink(TV);
        tapReceiver();
        connected(CastController.instance.devices.get(0));
        // Refused consent shows the toast and starts no START service.
        shadowOf(activity).receiveResult(startedForResult(1).intent, Activity.RESULT_CANCELED, null);
        assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertNull(startIntent());

        // Gone now: the address of the earlier connection must not be used.
        sink.close();
        ListView list = activity.findViewById(R.id.device_list);
        // With the sink closed, the re-tap's connect fails. No capture is requested, and the toast
        // reports the empty address.
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> error[0] != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(startedForResult(1));
        assertEquals("Device ip address is empty!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteControlSwitchDrivesTheAccessibilityService() throws Exception {
        ToggleButton remote = activity.findViewById(R.id.remote_control_btn);
        remote.performClick();
        // Switching remote control on opens the accessibility settings for result 100. Writing the
        // service into the enabled list before the result acts as the user turning it on.
        ShadowActivity.IntentForResult settings = startedForResult(100);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, MouseAccessibilityService.class).flattenToString());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        // After a restart the switch reads the enabled setting and shows as checked.
        main.pause().stop().destroy();
        startApp();
        remote = activity.findViewById(R.id.remote_control_btn);
        assertTrue(remote.isChecked());

        MouseAccessibilityService mouse = Robolectric.buildService(MouseAccessibilityService.class).create().get();
        // Called through reflection, so the service runs the setup it does on connecting before
        // gestures are sent.
        ReflectionHelpers.callInstanceMethod(mouse, "onServiceConnected");
        sink = new TvMirrorSink(TV);
        cast();
        waitFor(() -> sink.commandSocket >= 0);
        // A TAP from the receiver must dispatch exactly one gesture.
        sink.send("TAP 10 20");
        waitFor(() -> shadowOf(mouse).getGesturesDispatched().size() == 1);

        // Switches remote control off. The SWIPE goes before UPDATE, and waiting for the update
        // toast gives the SWIPE time to be handled; a count still at 1 shows no gesture was sent.
        remote.performClick();
        sink.send("SWIPE 10 20 300 400 200");
        sink.send("UPDATE");
        waitFor(() -> activity.getString(R.string.txt_update_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, shadowOf(mouse).getGesturesDispatched().size());
    }

    @Test
    public void closedAppLeavesNoStopReceiver() {
        Intent stop = new Intent("com.tv.screenmirror.BROADCAST");
        main.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(stop).isEmpty());
        startApp();
        assertEquals(1, shadowOf(app).getReceiversForIntent(stop).size());
    }

    @Test
    public void receiverUpdateMessageShowsTheUpdateToast() throws Exception {
        // An UPDATE command from the receiver must show the update toast.
        sink = new TvMirrorSink(TV);
        cast();
        waitFor(() -> sink.commandSocket >= 0);
        sink.send("UPDATE");
        waitFor(() -> activity.getString(R.string.txt_update_message).equals(ShadowToast.getTextOfLatestToast()));
    }
}
