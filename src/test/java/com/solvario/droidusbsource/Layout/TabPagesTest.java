/*
 * Starts MainActivity through MainActivityTest.start and opens the Help and My tabs. It checks
 * that each entry starts the expected screen with the expected extras, reading the started Intent
 * that click returns. The white-list and settings screens are then launched from those intents,
 * and their own entries are checked the same way.
 */
package com.solvario.droidusbsource.Layout;

import static com.solvario.droidusbsource.MainActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.solvario.droidusbsource.Activity.*;
import com.solvario.droidusbsource.MainActivityTest;
import com.solvario.droidusbsource.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabPagesTest {
    @Test
    public void helpEntriesOpenTheirScreens() {
        Activity main = MainActivityTest.start();
        main.findViewById(R.id.btn_help).performClick();
        click(main, R.id.scan, CastSettingsActivity.class);
        // Both help pages come from the same site, and only the page name differs.
        assertEquals("https://site.example/connect_en.html", click(main, R.id.common_problem, WebViewActivity.class).getStringExtra("url"));
        assertEquals("https://site.example/autocast_en.html", click(main, R.id.autocast, WebViewActivity.class).getStringExtra("url"));

        Intent intent = click(main, R.id.add_white_list, AddWhiteListActivity.class);
        // The list screen is launched from the returned intent, as the system would launch it.
        Activity list = Robolectric.buildActivity(AddWhiteListActivity.class, intent).setup().get();
        // Item 5 is the sixth row. Its page address and title must reach WebViewActivity as the
        // "url" and "title" extras.
        shadowOf((ListView) list.findViewById(R.id.white_list)).performItemClick(5);
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://appvendor.example/sanxing_en.html", web.getStringExtra("url"));
        assertEquals(list.getString(R.string.sanxing), web.getStringExtra("title"));
    }

    @Test
    public void myEntriesOpenTheirScreens() {
        Activity main = MainActivityTest.start();
        main.findViewById(R.id.btn_my).performClick();
        assertEquals("https://site.example/terms-en.html", click(main, R.id.user_agreement_btn, WebViewActivity.class).getStringExtra("url"));
        assertEquals("https://site.example/privacy-policy-en.html", click(main, R.id.privacy_policy_btn, WebViewActivity.class).getStringExtra("url"));
        click(main, R.id.feedback_btn, FeedbackActivity.class);

        Intent intent = click(main, R.id.settings_btn, SettingsActivity.class);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The wired entry passes type 0 and the wireless entry type 1. The -1 default would expose
        // a missing extra.
        assertEquals(0, click(settings, R.id.settings_wired, CastSettingsActivity.class).getIntExtra("type", -1));
        assertEquals(1, click(settings, R.id.settings_wireless, CastSettingsActivity.class).getIntExtra("type", -1));
    }
}
