/*
 * WebViewActivity puts the "title" extra in its header and loads the "url" extra into its WebView.
 * The loaded address is read back from the WebView's Robolectric shadow.
 */
package com.solvario.droidusbsource.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvario.droidusbsource.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Test
    public void showsTitleAndLoadsUrl() {
        Intent intent = new Intent().putExtra("url", "https://site.example/a.html").putExtra("title", "A");
        Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("A", ((TextView) web.findViewById(R.id.web_title)).getText().toString());
        assertEquals("https://site.example/a.html", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
