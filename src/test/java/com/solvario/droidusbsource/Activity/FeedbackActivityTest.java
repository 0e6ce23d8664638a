/*
 * Checks the order of FeedbackActivity's send checks. Empty content is reported before the email
 * is looked at, then an empty or malformed email is reported. Only valid content together with a
 * valid email shows the success toast and finishes the activity.
 */
package com.solvario.droidusbsource.Activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import com.solvario.droidusbsource.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Test
    public void sendChecksContentThenEmail() {
        Activity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText email = a.findViewById(R.id.email);
        EditText content = a.findViewById(R.id.content);

        // The email is already valid here, so the content_null toast proves that content is
        // checked first.
        email.setText("me@example.com");
        a.findViewById(R.id.send_btn).performClick();
        assertEquals(a.getString(R.string.content_null), ShadowToast.getTextOfLatestToast());
        content.setText("no picture");
        // An empty address and one with two '@' both fail, and the activity stays open after each.
        for (String bad : new String[]{"", "me@a@b"}) {
            email.setText(bad);
            a.findViewById(R.id.send_btn).performClick();
            assertEquals(a.getString(R.string.email_failed), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(a.isFinishing());
        email.setText("me.too@example.com");
        a.findViewById(R.id.send_btn).performClick();
        assertEquals(a.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
