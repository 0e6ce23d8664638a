/*
 * Starts FloatingControlService and checks its overlay bar. The bar must be attached to the
 * window, a tap must toggle the controls view, a drag must move the window without toggling, and
 * the stop and pause buttons must each start PhoneSourceService with a matching action.
 */
package com.selvaro.droidusbsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatingControlServiceTest {
    /**
     * Builds an event stamped with the current uptime. The 1 s idle afterwards runs any posted
     * work and spaces each gesture apart in time.
     */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void barTogglesMovesAndSendsEachButtonsAction() {
        FloatingControlService service = Robolectric.buildService(FloatingControlService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.controlsLayout.isAttachedToWindow());

        // A down and an up at the same point count as a tap and hide the controls.
        touch(service.controlsLayout, MotionEvent.ACTION_DOWN, 2, 2);
        touch(service.controlsLayout, MotionEvent.ACTION_UP, 2, 2);
        assertEquals(View.INVISIBLE, service.controlsView.getVisibility());
        touch(service.controlsLayout, MotionEvent.ACTION_DOWN, 2, 2);
        touch(service.controlsLayout, MotionEvent.ACTION_UP, 2, 2);
        assertEquals(View.VISIBLE, service.controlsView.getVisibility());

        // A move of 50 right and 70 down gives x 50 and y 170, which matches a start at (0, 100)
        // plus the finger's offset.
        touch(service.controlsLayout, MotionEvent.ACTION_DOWN, 2, 2);
        touch(service.controlsLayout, MotionEvent.ACTION_MOVE, 52, 72);
        touch(service.controlsLayout, MotionEvent.ACTION_UP, 52, 72);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.controlsLayout.getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(170, params.y);
        // A drag ends with the controls still visible, so it is not treated as a tap.
        assertEquals(View.VISIBLE, service.controlsView.getVisibility());

        int[] ids = {R.id.stop, R.id.pause};
        String[] actions = {"stoprecording", "pauserecording"};
        for (int i = 0; i < ids.length; i++) {
            service.controlsView.findViewById(ids[i]).performClick();
            // getNextStartedService returns started intents in order, so each click's intent is
            // checked right after that click.
            Intent sent = shadowOf(service).getNextStartedService();
            assertEquals(PhoneSourceService.class.getName(), sent.getComponent().getClassName());
            assertEquals("com.orpheusdroid.screenrecorder.services.action." + actions[i], sent.getAction());
        }
    }
}
