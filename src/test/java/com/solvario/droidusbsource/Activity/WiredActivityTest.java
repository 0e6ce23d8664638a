package com.solvario.droidusbsource.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;


import app.dlna.CastController;
import com.selvaro.droidusbsource.FloatingControlService;
import com.selvaro.droidusbsource.PhoneSourceService;
import com.selvaro.droidusbsource.SignalSlot;
import com.selvaro.icastsdk.manager.DeviceControllerManager;
import com.selvaro.icastsdk.search.DLNAService;
import com.selvaro.icastsdk.search.DeviceSearchService;
import com.solvario.droidusbsource.MainActivity;
import com.solvario.droidusbsource.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.CaptureConsent;
import standin.PcUsbHost;
import usb.transport.core.UsbTransport;

/**
 * Tests the wired USB accessory path. An accessory-attached intent resolves to WiredActivity, and
 * PhoneSourceService connects through the AccessoryLink shadow, which opens the accessory onto a
 * PcUsbHost and keeps permission requests. Consent to capture finishes the screen while the
 * started service streams to the host; the host's message counts and payloads are checked.
 * Wire-listener statuses are collected in order in a list. Static app state is reset in setUp, and
 * the host is swapped before attaches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WiredActivityTest.AccessoryLink.class)
public class WiredActivityTest {
    /** Plays the system's part: the accessory opens onto the PC stand-in, permission requests are kept. */
    @Implements(UsbManager.class)
    public static class AccessoryLink extends ShadowUsbManager {
        /**
         * The host that every accessory open connects to. Tests replace it before an attach and
         * close it in tearDown.
         */
        static PcUsbHost host;
        /**
         * The last PendingIntent given to requestPermission, so a test can answer it as granted or
         * denied.
         */
        static PendingIntent permissionRequest;

        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            try {
                return host.phoneEnd();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Implementation
        protected void requestPermission(UsbAccessory accessory, PendingIntent pendingIntent) {
            permissionRequest = pendingIntent;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The accessory descriptor carried by the attach intent and reported as attached by the
     * shadowed manager.
     */
    private final UsbAccessory accessory = new UsbAccessory("SelvaRo", "SelvaRo Windows USB Display For SelvaRo", "", "1", "", "1");
    /**
     * Created on the first attach and reused by later ones, since the service outlives the screen.
     * It is disconnected in tearDown.
     */
    private PhoneSourceService service;
    private ActivityController<WiredActivity> wiredScreen;
    /** What the Cast tab is told, in order. */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Statics survive between tests in one JVM, so they are cleared here to give each test the
        // start a new process would have.
        CastController.instance = null;
        DeviceControllerManager.getInstance().manager = null;
        WiredActivity.wireListeners.clear();
        // Registered after the clear, so statuses is the only wire listener and records every
        // status in order.
        WiredActivity.registerWireListener(statuses::add);
        // As on Android, an unbind calls no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Discovery is not under test here.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DeviceSearchService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DLNAService.class));
        AccessoryLink.permissionRequest = null;
        AccessoryLink.host = new PcUsbHost(1920, 1080, 320);
        shadowOf(app.getSystemService(UsbManager.class)).setAttachedUsbAccessory(accessory);
        // Wired-mode settings 12 and 3. They reappear as the first and fourth comma-separated
        // fields of the payload checked in stream().
        app.getSharedPreferences("CastSettings", 0).edit().putInt("MOBILE_NUMBER_ITEM0", 12).putInt("MOBILE_GROUP_ITEM0", 3).commit();
    }

    @After
    public void tearDown() throws IOException {
        // Null when the test never attached, as in listenersMayLeaveDuringEmitOrBeMissing.
        if (service != null) {
            service.disconnect();
        }
        AccessoryLink.host.close();
    }

    /** The system's part of an attach: the service (created once, it outlives the screen) and a new WiredActivity. */
    private WiredActivity attach() {
        Intent attach = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        // Asserts that the manifest routes the attach action to WiredActivity, as the system would
        // when resolving it.
        assertEquals(WiredActivity.class.getName(), app.getPackageManager().resolveActivity(attach, 0).activityInfo.name);
        if (service == null) {
            service = Robolectric.buildService(PhoneSourceService.class).create().get();
            // Registers the service's binder, so WiredActivity's bindService connects to this same
            // instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PhoneSourceService.class), service.onBind(null));
        }
        // setup() drives create, start and resume, so anything the activity does on start, such as
        // the permission or consent request, has already happened.
        wiredScreen = Robolectric.buildActivity(WiredActivity.class, attach).setup();
        return wiredScreen.get();
    }

    /** The one consent request of this attach. */
    private ShadowActivity.IntentForResult consentRequest(WiredActivity wired) {
        ShadowActivity.IntentForResult consent = null;
        // Drains every intent started for a result. It asserts that exactly one carries
        // RECORD_REQUEST_CODE and ignores the others.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(wired).getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode == PhoneSourceService.RECORD_REQUEST_CODE) {
                assertNull(consent);
                consent = started;
            }
        }
        assertNotNull(consent);
        return consent;
    }

    private View castingView(Activity main) {
        return main.findViewById(R.id.castting_layout);
    }

    private void idleUntil(View view, int visibility) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart (about 5 s), idling the main looper each time so that
        // main-thread posts from the streaming threads run.
        for (int i = 0; i < 50 && view.getVisibility() != visibility; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(visibility, view.getVisibility());
    }

    /** Consent, then the screen goes away while the service, started, streams on. */
    private void stream(WiredActivity wired, Activity main) throws InterruptedException {
        // Granting consent must finish the screen and start the service with startService, so it
        // keeps streaming once the screen is destroyed below.
        shadowOf(wired).receiveResult(consentRequest(wired).intent, Activity.RESULT_OK, CaptureConsent.grant());
        assertTrue(wired.isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PhoneSourceService.class.getName(), started.getComponent().getClassName());
        wiredScreen.pause().stop().destroy();
        PcUsbHost host = AccessoryLink.host;
        // The host must see message types 1, 12, 11 and 10, each within 3 s. Type 12's payload
        // carries the saved settings and the device model and release.
        assertTrue(host.await(1, 3000));
        assertTrue(host.await(12, 3000));
        assertEquals("12," + Build.MODEL + "," + Build.VERSION.RELEASE + ",3,3.8", new String(host.lastPayload(12), StandardCharsets.UTF_8));
        assertTrue(host.await(11, 3000));
        assertTrue(host.await(10, 3000));
        idleUntil(castingView(main), View.VISIBLE);
        // The count of type 10 messages must then grow within about 3 s, so those messages keep
        // coming rather than arriving once.
        int beats = host.count(10);
        for (int i = 0; i < 30 && host.count(10) == beats; i++) {
            Thread.sleep(100);
        }
        assertTrue(host.count(10) > beats);
    }

    @Test
    public void attachConnectsAndStreams() throws Exception {
        // MainActivity is built first so its casting view can be watched for the visibility
        // change.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With permission granted in advance, attach connects at once and no permission request is
        // made.
        shadowOf(app.getSystemService(UsbManager.class)).grantPermission(accessory);
        WiredActivity wired = attach();
        assertTrue(service.isConnected());
        stream(wired, main);
    }

    @Test
    public void detachDisconnectsAndAttachAgainCastsOnce() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app.getSystemService(UsbManager.class)).grantPermission(accessory);
        // Two rounds, each with a new host and a cleared list. The status list must be exactly 0,
        // 2, 6 in each round, which an extra delivery of any status on the second attach would
        // break.
        for (int attach = 0; attach < 2; attach++) {
            statuses.clear();
            AccessoryLink.host.close();
            AccessoryLink.host = new PcUsbHost(1920, 1080, 320);
            stream(attach(), main);
            // Kept before the detach because the service clears mTransport. The old transport's
            // state is checked afterwards.
            UsbTransport transport = service.mTransport;
            // Detach is signalled by the ACTION_USB_STATE broadcast with "connected" set to false.
            app.sendBroadcast(new Intent(PhoneSourceService.ACTION_USB_STATE).putExtra("connected", false));
            idleUntil(castingView(main), View.GONE);
            assertFalse(service.isConnected());
            assertNull(service.mTransport);
            assertEquals(6, transport.state);
            assertEquals(List.of(0, 2, 6), statuses);
        }
    }

    @Test
    public void refusedConsentEndsTheLink() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app.getSystemService(UsbManager.class)).grantPermission(accessory);
        WiredActivity wired = attach();
        // A cancelled consent still finishes the screen and ends the link. The list shows 0 then
        // 6, with no 2, and the casting view never appears.
        shadowOf(wired).receiveResult(consentRequest(wired).intent, Activity.RESULT_CANCELED, null);
        assertTrue(wired.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isConnected());
        assertEquals(List.of(0, 6), statuses);
        assertEquals(View.GONE, castingView(main).getVisibility());
    }

    @Test
    public void silentPcEndsTheCast() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app.getSystemService(UsbManager.class)).grantPermission(accessory);
        stream(attach(), main);
        // Once the host stops answering, the loop waits up to about 10 s for status 6. The list
        // must show 5 between 2 and 6.
        AccessoryLink.host.answering = false;
        for (int i = 0; i < 100 && !statuses.contains(6); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(List.of(0, 2, 5, 6), statuses);
        assertFalse(service.isConnected());
        assertEquals(View.GONE, castingView(main).getVisibility());
    }

    @Test
    public void floatingBarIsUnboundOnceAndItsStopEndsTheCast() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app.getSystemService(UsbManager.class)).grantPermission(accessory);
        Intent bar = new Intent(app, FloatingControlService.class);
        // Maps the FloatingControlService intent to that service's binder, so the phone service's
        // bind to it connects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bar, bar.getComponent(), new FloatingControlService().mBinder);
        WiredActivity wired = attach();
        // Set before consent is given, and once streaming has started the service reports being
        // bound.
        service.useFloatingControls = true;
        stream(wired, main);
        assertTrue(service.isBound);
        // Status 6 arrives twice, but the bar's connection must appear only once among the unbound
        // connections.
        service.onServiceStatusEvent(6);
        service.onServiceStatusEvent(6);
        assertEquals(1, Collections.frequency(shadowOf(app).getUnboundServiceConnections(), service.serviceConnection));
        // The stop action delivered through onStartCommand must disconnect the service.
        service.onStartCommand(new Intent("com.orpheusdroid.screenrecorder.services.action.stoprecording"), 0, 1);
        assertFalse(service.isConnected());
    }

    /** A listener that leaves the signal at its first status. */
    public static class OneShot {
        /**
         * The statuses this instance received before leaving.
         */
        final List<Integer> got = new ArrayList<>();
        SignalSlot.Signal signal;

        public void onStatus(int status) {
            got.add(status);
            // Leaves the signal during delivery, so the signal's list of receivers changes while
            // it is iterating.
            signal.disconnectReceiver(this);
        }
    }

    @Test
    public void listenersMayLeaveDuringEmitOrBeMissing() {
        PhoneSourceService phone = Robolectric.buildService(PhoneSourceService.class).create().get();
        OneShot first = new OneShot(), second = new OneShot();
        first.signal = second.signal = phone.sigPhoneServiceNotify;
        // Two listeners that each leave during the same emit. A third connection names
        // "onRenamedStatus", a method OneShot lacks.
        phone.sigPhoneServiceNotify.connect(first, "onStatus");
        phone.sigPhoneServiceNotify.connect(second, "onStatus");
        phone.sigPhoneServiceNotify.connect(first, "onRenamedStatus");
        // disconnect emits 6 on the signal. Each OneShot must get it exactly once, and the missing
        // method must not stop the delivery.
        phone.disconnect();
        assertEquals(List.of(6), first.got);
        assertEquals(List.of(6), second.got);
    }

    @Test
    public void permissionDenialConnectsNothing() throws Exception {
        // Permission was not granted, so attach leaves the service unconnected and AccessoryLink
        // keeps the PendingIntent.
        WiredActivity wired = attach();
        assertFalse(service.isConnected());
        // A denied answer leaves no connection, no transport and no consent request.
        AccessoryLink.permissionRequest.send(app, 0,
                new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isConnected());
        assertNull(service.mTransport);
        assertNull(shadowOf(wired).getNextStartedActivityForResult());

        // Granting, asking again and answering granted then connects.
        shadowOf(app.getSystemService(UsbManager.class)).grantPermission(accessory);
        service.requestAccessoryPermission();
        AccessoryLink.permissionRequest.send(app, 0,
                new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isConnected());
    }
}
