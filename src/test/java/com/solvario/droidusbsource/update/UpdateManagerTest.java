/*
 * Robolectric tests of the update check that MainActivity runs at launch, against an UpdateServer
 * whose address goes in the system property update.server. setUp clears statics left by earlier
 * launches, grants internet and storage permissions, blocks the search services and reads the
 * installed versionCode, from which each test sets the server's version. Main records what
 * CheckUpdateListener is told. waitFor pumps the main looper until a condition holds, so work
 * finished on other threads reaches the activity. A newer version must be downloaded to update.apk
 * and installed once unknown sources are allowed; an equal version or a closed server must report
 * no update.
 */
package com.solvario.droidusbsource.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.dlna.CastController;
import com.selvaro.icastsdk.manager.DeviceControllerManager;
import com.selvaro.icastsdk.search.DLNAService;
import com.selvaro.icastsdk.search.DeviceSearchService;
import com.solvario.droidusbsource.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private int installed;

    @Before
    public void setUp() throws Exception {
        MainActivity.manager = null;
        CastController.instance = null;
        DeviceControllerManager.getInstance().manager = null;
        Application app = RuntimeEnvironment.getApplication();
        // Granting these makes permission checks for them pass in the activity under test.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the cast tab's search services play no part here: Android would not bind them
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DeviceSearchService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DLNAService.class));
        // The tests advertise this value or this plus one, so they hold whatever versionCode the
        // build has.
        installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    @After
    public void tearDown() {
        // Clearing the property keeps a later test from inheriting the address of a server that is
        // already closed.
        System.clearProperty("update.server");
    }

    /** The app's main screen, noting what its update listener hears. */
    public static class Main extends MainActivity {
        Boolean heard;

        @Override
        public void CheckUpdateListener(Boolean needUpdate) {
            // heard stays null until the listener first runs, which is the condition the tests
            // poll for.
            heard = needUpdate;
            super.CheckUpdateListener(needUpdate);
        }
    }

    private static Main startApp(String server) {
        System.setProperty("update.server", server);
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // This runs tasks posted to the main looper, where results from background threads
            // arrive. The 20 ms sleep lets those threads progress, for about 10 seconds at most.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private static Intent nextStarted(ShadowActivity shadow, String action) {
        Intent intent;
        // Started intents are discarded until one has the wanted action; the result is null once
        // the queue runs dry.
        while ((intent = shadow.getNextStartedActivity()) != null && !action.equals(intent.getAction())) { }
        return intent;
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledAfterUnknownSourcesSettings() throws Exception {
        byte[] apk = {1, 2, 3, 4, 5};
        try (UpdateServer server = new UpdateServer(0, installed + 1, apk)) {
            Main activity = startApp(server.url());
            ShadowActivity shadow = shadowOf(activity);
            File file = new File(activity.getExternalFilesDir(null), "update.apk");
            final ShadowActivity.IntentForResult[] settings = new ShadowActivity.IntentForResult[1];
            // The one-element array lets the lambda keep the intent it polled. Each poll consumes
            // an intent, so intents with other actions are dropped.
            waitFor(() -> (settings[0] = shadow.getNextStartedActivityForResult()) != null
                    && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(settings[0].intent.getAction()));
            assertEquals(Boolean.TRUE, activity.heard);
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            assertEquals(10086, settings[0].requestCode);

            // Installs are allowed before the result is delivered, so the activity sees the
            // settings screen as having granted them.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            shadow.receiveResult(settings[0].intent, Activity.RESULT_OK, null);
            Intent install = nextStarted(shadow, Intent.ACTION_VIEW);
            assertNotNull(install);
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install intent must point at the downloaded file, so its path ends in
            // /update.apk.
            assertTrue(install.getData().getPath().endsWith("/" + file.getName()));
        }
    }

    @Test
    public void sameVersionOrUnreachableServerMeansNoUpdate() throws Exception {
        UpdateServer server = new UpdateServer(0, installed, new byte[] {1});
        Main same = startApp(server.url());
        waitFor(() -> same.heard != null);
        assertEquals(Boolean.FALSE, same.heard);
        assertFalse(new File(same.getExternalFilesDir(null), "update.apk").exists());
        server.close();

        // The server is closed, so nothing answers at its url. The launch must still report false,
        // keep running and write no update.apk.
        Main unreachable = startApp(server.url());
        waitFor(() -> unreachable.heard != null);
        assertEquals(Boolean.FALSE, unreachable.heard);
        assertFalse(unreachable.isFinishing());
        assertFalse(new File(unreachable.getExternalFilesDir(null), "update.apk").exists());
    }
}
