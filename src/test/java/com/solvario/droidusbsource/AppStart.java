/*
 * Launches the app against local servers: TvReceiver answers discovery and UpdateServer serves the
 * update check, and system properties point the app to both. After MainActivity is built, the
 * three discovery services are created and passed to its connections by hand. The first-run
 * agreement is printed and accepted, and the main looper runs for 3 s. The visible text is then
 * printed, and the screen is saved as a PNG under target.
 */
package com.solvario.droidusbsource;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dlna.CastController;

import com.selvaro.icastsdk.search.DLNAService;
import com.selvaro.icastsdk.search.DeviceSearchService;
import com.selvaro.icastsdk.search.SkyUpnpService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.TvMirrorSink;
import standin.TvReceiver;
import standin.UpdateServer;

/**
 * The README's start command (mvn test -Dtest=AppStart), not part of the test run: opens the app
 * the way a user does. The stand-ins of stubs/ run on 127.0.0.x (two TV receivers and the update
 * server), MainActivity is launched in Robolectric, and the services it binds are created and
 * handed to it as Android would. It prints what the screen shows and saves
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // Try-with-resources closes both servers even when a step fails. The receiver's actual
        // port is read back with getPort().
        try (TvReceiver receivers = new TvReceiver(0, "SolvaRio Living Room", "投屏助手 Bedroom");
             UpdateServer update = new UpdateServer(0, 1, "update".getBytes(StandardCharsets.UTF_8))) {
            // The sink is outside the try's resources, so it is closed by hand at the end.
            TvMirrorSink sink = new TvMirrorSink("127.0.0.2");
            // Set before MainActivity is built, so the properties are in place when the app
            // starts.
            System.setProperty("upnp.ssdp.host", "127.0.0.1");
            System.setProperty("upnp.ssdp.port", String.valueOf(receivers.getPort()));
            System.setProperty("update.server", update.url());
            // Granted up front so the app finds these permissions already held.
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Made unbindable so Robolectric does not connect these services itself. The real
            // instances are bound by hand below.
            for (Class<?> type : new Class<?>[]{DeviceSearchService.class, DLNAService.class, SkyUpnpService.class}) {
                shadowOf(app).declareComponentUnbindable(new ComponentName(app, type));
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // CastController.instance exists once setup has run, and its connection fields receive
            // the services.
            CastController controller = CastController.instance;
            // The search service is bound first because its own upnpConnection then receives
            // SkyUpnpService.
            DeviceSearchService search = (DeviceSearchService) bind(controller.searchConnection, DeviceSearchService.class);
            bind(controller.dlnaConnection, DLNAService.class);
            bind(search.upnpConnection, SkyUpnpService.class);
            // The latest dialog after launch is the agreement. Its visible text is printed before
            // the agree button is clicked.
            Dialog agreement = ShadowDialog.getLatestDialog();
            System.out.println("== first-run agreement dialog:");
            print(agreement.getWindow().getDecorView());
            agreement.findViewById(R.id.txt_agree_agree_agreement_dialog).performClick();
            // Three seconds for discovery and the update check to reach the screen.
            run(3000);
            show(activity, "main-screen");
            activity.finish();
            sink.close();
        }
    }

    /** Plays Android's part: creates the bound service and hands its binder to the connection. */
    private Service bind(ServiceConnection connection, Class<? extends Service> type) {
        // create() runs onCreate. The binder from onBind then goes straight to onServiceConnected,
        // as the system's delivery would.
        Service service = Robolectric.buildService(type).create().get();
        connection.onServiceConnected(new ComponentName(app, type), service.onBind(new Intent(app, type)));
        return service;
    }

    /** Lets the app's main thread and the network run for the given time. */
    private static void run(long millis) throws InterruptedException {
        // Idles the main looper every 20 ms until the deadline, then once more so that posts
        // queued during the last sleep also run.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": the screen shows");
        print(root);
        // Sized to the decor view's laid-out size. Drawing real pixels relies on the NATIVE
        // graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, and the folder is created if missing.
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // isShown is false under any hidden parent, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Prints only non-empty text, depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
