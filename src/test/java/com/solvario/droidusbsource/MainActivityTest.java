/*
 * Robolectric tests of MainActivity's launch screen. start() clears static fields and blocks
 * binding of the two search services before each launch. The tests then click the tab buttons and
 * walk through the agreement dialog shown at launch. openLink reads the dialog text as a Spanned,
 * fires the ClickableSpan under a link's title, and returns the url extra of the WebViewActivity
 * intent that this starts. The refuse-and-agree test launches three times within one test, so
 * whether a dialog reappears shows what the app kept from an earlier launch.
 */
package com.solvario.droidusbsource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.dlna.CastController;
import com.selvaro.icastsdk.manager.DeviceControllerManager;
import com.selvaro.icastsdk.search.DLNAService;
import com.selvaro.icastsdk.search.DeviceSearchService;
import com.solvario.droidusbsource.Activity.WebViewActivity;
import com.solvario.droidusbsource.Utils.UtilsClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the app as the launcher does, after resetting the statics that outlive a test. */
    public static MainActivity start() {
        CastController.instance = null;
        DeviceControllerManager.getInstance().manager = null;
        MainActivity.manager = null;
        UtilsClass.toast = null;
        // Robolectric would hand the search a null binder; search is not part of these screens.
        Application app = RuntimeEnvironment.getApplication();
        // With a component declared unbindable, bindService to it returns false, so the activity
        // gets no connection to either search service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DeviceSearchService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DLNAService.class));
        // setup() takes the activity through create, start and resume, so the dialog and the views
        // exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tabButtonsShowOneTabEach() {
        MainActivity a = start();
        int[][] tabs = {{R.id.btn_help, R.id.help_layout}, {R.id.btn_cast, R.id.cast_layout}, {R.id.btn_my, R.id.my_layout}};
        for (int[] tab : tabs) {
            a.findViewById(tab[0]).performClick();
            for (int[] other : tabs) {
                // This compares array identity, not contents: both loops walk the same row
                // objects, so exactly one row is the chosen one.
                boolean chosen = other == tab;
                // For example, after clicking btn_cast, cast_layout must be VISIBLE and btn_cast
                // #F15E26, while help_layout and my_layout are GONE and their buttons #888888.
                assertEquals(chosen ? View.VISIBLE : View.GONE, a.findViewById(other[1]).getVisibility());
                assertEquals(Color.parseColor(chosen ? "#F15E26" : "#888888"),
                        ((Button) a.findViewById(other[0])).getCurrentTextColor());
            }
        }
    }

    /** Clicks the view and returns the Intent it started for the expected screen. */
    public static Intent click(Activity a, int id, Class<?> expected) {
        a.findViewById(id).performClick();
        // This takes the oldest intent not yet read. If the click started nothing, it is null and
        // the next line throws, which still fails the test.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Taps the link on the text and returns the url that WebViewActivity gets. */
    private static String openLink(MainActivity a, Dialog dialog, String text) {
        TextView tv = dialog.findViewById(R.id.txt_name_agree_agreement_dialog);
        Spanned s = (Spanned) tv.getText();
        int at = s.toString().indexOf(text);
        // The span under the first character of the link title is fired directly, as a tap on it
        // would.
        s.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(tv);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("url");
    }

    @Test
    public void agreementLinksRefuseAndAgree() {
        MainActivity a = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("https://appvendor.example/terms-en.html", openLink(a, dialog, "User Agreement"));
        assertEquals("https://appvendor.example/privacy-policy-en.html", openLink(a, dialog, "Privacy Policy"));

        // The first refusal only shows a toast and keeps the activity; the second one finishes it.
        dialog.findViewById(R.id.txt_cancel_agree_agreement_dialog).performClick();
        assertEquals(a.getString(R.string.agreement_dialog_refuse_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        dialog.findViewById(R.id.txt_cancel_agree_agreement_dialog).performClick();
        assertTrue(a.isFinishing());

        start();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.txt_agree_agree_agreement_dialog).performClick();
        assertFalse(second.isShowing());
        start();
        // After agreeing, a launch shows no new dialog, so the latest dialog is still the one
        // agreed to.
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "zh")
    public void agreementLinksInChinese() {
        MainActivity a = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("https://appvendor.example/terms.html", openLink(a, dialog, "《服务条款》"));
        assertEquals("https://appvendor.example/privacy-policy.html", openLink(a, dialog, "《隐私政策》"));
    }
}
