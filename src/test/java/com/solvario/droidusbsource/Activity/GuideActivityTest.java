/*
 * GuideActivity uses its "index" extra to pick one title and to show exactly one of nine sections,
 * hiding the rest.
 */
package com.solvario.droidusbsource.Activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solvario.droidusbsource.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    @Test
    public void indexPicksTitleAndTheOneSection() {
        // The ids are listed in index order, so index 7 selects the eighth entry and its matching
        // title string.
        int[] sections = {R.id.huawei, R.id.xiaomi, R.id.oppo, R.id.vivo, R.id.yijia, R.id.sanxing, R.id.nubia, R.id.google, R.id.other};
        Intent intent = new Intent().putExtra("index", 7);
        Activity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        assertEquals(guide.getString(R.string.google), ((TextView) guide.findViewById(R.id.title)).getText().toString());
        // Only the section at the index is VISIBLE. Every other section must be GONE, not merely
        // INVISIBLE.
        for (int i = 0; i < sections.length; i++) {
            assertEquals(i == 7 ? View.VISIBLE : View.GONE, guide.findViewById(sections[i]).getVisibility());
        }
    }
}
