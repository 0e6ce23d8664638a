/*
 * Runs MainActivity against a TvReceiver that answers SSDP on loopback, reached through the
 * upnp.ssdp.host and upnp.ssdp.port system properties. Android's binding step is played by hand:
 * each service is declared unbindable, so bindService only records the connection, and bind then
 * creates the service and passes its binder to that connection. The tests check the cast tab's
 * list, its layout visibility and the IDeviceInfoCallBack reports as renderers enter the search
 * service's registry. Singletons are cleared before each test and the properties afterwards.
 */
package com.selvaro.icastsdk.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.cast.prefs.NetworkPrefs;
import app.dlna.CastController;

import com.selvaro.icastsdk.capture.IDeviceInfoCallBack;
import com.selvaro.icastsdk.data.DeviceInfo;
import com.selvaro.icastsdk.manager.DeviceControllerManager;
import com.solvario.droidusbsource.MainActivity;
import com.solvario.droidusbsource.R;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.types.DeviceType;

import standin.TvReceiver;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    private TvReceiver receiver;
    /**
     * Holds every service created by bind so tearDown can destroy them all.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private MainActivity activity;
    private DeviceSearchService search;

    @Before
    public void reset() {
        // Clears the singletons so the activity builds fresh ones instead of reusing an earlier
        // test's state.
        CastController.instance = null;
        DeviceControllerManager.getInstance().manager = null;
        NetworkPrefs.prefs = null;
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        receiver.close();
        // Clearing these properties keeps later tests from discovering on this test's receiver.
        System.clearProperty("upnp.ssdp.host");
        System.clearProperty("upnp.ssdp.port");
    }

    /** Starts the app on a network with the given receivers and plays Android's part in binding. */
    private void start(String... names) throws Exception {
        receiver = new TvReceiver(0, names);
        System.setProperty("upnp.ssdp.host", "127.0.0.1");
        // The receiver's actual port is read back with getPort and passed in through the property.
        System.setProperty("upnp.ssdp.port", String.valueOf(receiver.getPort()));
        // binding only records the connection; the test hands it the service's binder below
        for (Class<?> type : new Class<?>[]{DeviceSearchService.class, DLNAService.class, SkyUpnpService.class}) {
            // An unbindable component lets bindService record the connection without calling
            // onServiceConnected.
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                    new ComponentName(RuntimeEnvironment.getApplication(), type));
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceControllerManager.getInstance().addDeviceInfoCallBack(new IDeviceInfoCallBack() {
            public void onDeviceConnectResult(DeviceInfo deviceInfo) {
            }

            public void onSearchDeviceError() {
                reports.add("error");
            }

            public void onSearchDeviceComplete(List<DeviceInfo> list) {
                reports.add("complete " + list.size());
            }
        });
        // The activity's setup has already asked to bind. SkyUpnpService is bound last because its
        // connection belongs to the search service, which exists only after the first bind.
        CastController controller = CastController.instance;
        search = (DeviceSearchService) bind(controller.searchConnection, DeviceSearchService.class);
        bind(controller.dlnaConnection, DLNAService.class);
        bind(search.upnpConnection, SkyUpnpService.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Service bind(ServiceConnection connection, Class<? extends Service> type) {
        // Fails the test if the app never asked to bind with this connection.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection));
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.add(service);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Calls onBind directly and passes the binder as Android would.
        connection.onServiceConnected(new ComponentName(RuntimeEnvironment.getApplication(), type), service.get().onBind(intent));
        return service.get();
    }

    /** Waits (bounded) until the search has registered this many renderers, then runs the posted work. */
    private void awaitRenderers(int count) throws InterruptedException {
        // Idles at least once, then keeps polling until the registry holds count devices or 10 s
        // pass. The final idle runs work posted by the last registration.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (DeviceSearchService.getBinder(search).remoteDevices.size() < count && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, DeviceSearchService.getBinder(search).remoteDevices.size());
    }

    private List<String> listed() {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.device_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((DeviceInfo) adapter.getItem(i)).getName());
        }
        return names;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void castTabListsTheTwoReceiversOnceRefreshesAndReportsComplete() throws Exception {
        // Three receivers answer, but only the first two names are expected in the list.
        start("SolvaRio Living Room", "投屏助手 Bedroom", "Kitchen Renderer");
        awaitRenderers(3);
        List<String> expected = Arrays.asList("SolvaRio Living Room", "投屏助手 Bedroom");
        assertEquals(expected, listed());
        assertEquals(View.VISIBLE, visibility(R.id.device_layout));

        // Refresh empties the list at once, and rediscovery brings back the same two names in the
        // same order.
        activity.findViewById(R.id.device_layout_refresh).performClick();
        assertEquals(0, listed().size());
        awaitRenderers(3);
        assertEquals(expected, listed());

        // Ten simulated seconds end the search: completion is reported with the 2 listed devices
        // and searchBinder is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, visibility(R.id.device_layout));
        assertEquals("complete 2", reports.get(0));
        assertNull(CastController.instance.searchBinder);
    }

    @Test
    public void noDeviceViewAfterFiveSecondsThenErrorAndOneRowPerIp() throws Exception {
        // With no receivers, the no-device view replaces the search view after 5 s, and after
        // another 5 s one error is reported.
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, visibility(R.id.search_layout));
        assertEquals(View.VISIBLE, visibility(R.id.no_device_layout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("error"), reports);

        // two renderers behind one IP (different UDNs)
        URL location = new URL("http://127.0.0.9:1/description.xml");
        DeviceType type = DeviceType.valueOf("urn:schemas-upnp-org:device:MediaRenderer:1");
        for (String[] device : new String[][]{{"uuid:a", "都玩投屏 A"}, {"uuid:b", "都玩投屏 B"}}) {
            DeviceSearchService.getUpnpService(search).getRegistry().addDevice(new RemoteDevice(new RemoteDeviceIdentity(device[0], location), type,
                    new DeviceDetails(device[1])));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("都玩投屏 A"), listed());
        assertEquals(View.VISIBLE, visibility(R.id.device_layout));

        // Removing all remote devices from the registry must also empty the controller's device
        // list.
        DeviceSearchService.getUpnpService(search).getRegistry().removeAllRemoteDevices();
        assertTrue(CastController.instance.devices.isEmpty());
    }
}
