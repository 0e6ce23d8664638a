package com.solvario.droidusbsource.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.selvaro.droidusbsource.PhoneSourceService;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import standin.CaptureConsent;
import standin.PcUsbHost;
import usb.transport.core.UsbTransport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WiredActivityTest.AccessoryLink.class)
public class WiredActivityTest {
    /** Plays the system's part: the accessory opens onto the PC stand-in, permission requests are kept. */
    @Implements(UsbManager.class)
    public static class AccessoryLink extends ShadowUsbManager {
        static PcUsbHost host;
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
    private final UsbAccessory accessory = new UsbAccessory("SelvaRo", "SelvaRo Windows USB Display For SelvaRo", "", "1", "", "1");
    private PhoneSourceService service;

    @Before
    public void setUp() throws IOException {
        CastController.instance = null;
        DeviceControllerManager.getInstance().manager = null;
        WiredActivity.wireListeners.clear();
        // Discovery is not under test here.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DeviceSearchService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DLNAService.class));
        AccessoryLink.permissionRequest = null;
        AccessoryLink.host = new PcUsbHost(1920, 1080, 320);
        shadowOf(app.getSystemService(UsbManager.class)).setAttachedUsbAccessory(accessory);
        app.getSharedPreferences("CastSettings", 0).edit().putInt("MOBILE_NUMBER_ITEM0", 12).putInt("MOBILE_GROUP_ITEM0", 3).commit();
    }

    @After
    public void tearDown() throws IOException {
        if (service != null) {
            service.disconnect();
        }
        AccessoryLink.host.close();
    }

    private WiredActivity attach() {
        Intent attach = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        assertEquals(WiredActivity.class.getName(), app.getPackageManager().resolveActivity(attach, 0).activityInfo.name);
        service = Robolectric.buildService(PhoneSourceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PhoneSourceService.class), service.onBind(null));
        return Robolectric.buildActivity(WiredActivity.class, attach).setup().get();
    }

    private View castingView(Activity main) {
        return main.findViewById(R.id.castting_layout);
    }

    private void idleUntil(View view, int visibility) throws InterruptedException {
        for (int i = 0; i < 50 && view.getVisibility() != visibility; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(visibility, view.getVisibility());
    }

    private void stream(WiredActivity wired, Activity main) throws InterruptedException {
        ShadowActivity.IntentForResult consent = shadowOf(wired).getNextStartedActivityForResult();
        assertEquals(PhoneSourceService.RECORD_REQUEST_CODE, consent.requestCode);
        shadowOf(wired).receiveResult(consent.intent, Activity.RESULT_OK, CaptureConsent.grant());
        PcUsbHost host = AccessoryLink.host;
        assertTrue(host.await(1, 3000));
        assertTrue(host.await(12, 3000));
        assertEquals("12," + Build.MODEL + "," + Build.VERSION.RELEASE + ",3,3.8", new String(host.lastPayload(12), StandardCharsets.UTF_8));
        assertTrue(host.await(11, 3000));
        assertTrue(host.await(10, 3000));
        idleUntil(castingView(main), View.VISIBLE);
    }

    @Test
    public void attachConnectsAndStreams() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app.getSystemService(UsbManager.class)).grantPermission(accessory);
        WiredActivity wired = attach();
        assertTrue(service.isConnected());
        stream(wired, main);
    }

    @Test
    public void detachDisconnects() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app.getSystemService(UsbManager.class)).grantPermission(accessory);
        stream(attach(), main);
        UsbTransport transport = service.mTransport;
        app.sendBroadcast(new Intent(PhoneSourceService.ACTION_USB_STATE).putExtra("connected", false));
        idleUntil(castingView(main), View.GONE);
        assertFalse(service.isConnected());
        assertNull(service.mTransport);
        assertEquals(6, transport.state);
    }

    @Test
    public void permissionDenialConnectsNothing() throws Exception {
        WiredActivity wired = attach();
        assertFalse(service.isConnected());
        AccessoryLink.permissionRequest.send(app, 0,
                new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isConnected());
        assertNull(service.mTransport);
        assertNull(shadowOf(wired).getNextStartedActivityForResult());

        shadowOf(app.getSystemService(UsbManager.class)).grantPermission(accessory);
        service.requestAccessoryPermission();
        AccessoryLink.permissionRequest.send(app, 0,
                new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isConnected());
    }
}
