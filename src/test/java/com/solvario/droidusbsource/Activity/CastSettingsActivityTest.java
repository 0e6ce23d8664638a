/*
 * Robolectric tests of CastSettingsActivity, which the "type" extra opens in one of two modes.
 * Out-of-range input in either field raises that field's alert toast and clears the field.
 * In-range input is saved to the "CastSettings" preferences under keys that end in the mode number
 * once focus leaves the field. In wireless mode the main button starts mirroring, and a later
 * click stops it only after a confirm dialog.
 */
package com.solvario.droidusbsource.Activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solvario.droidusbsource.R;
import com.solvario.droidusbsource.Utils.UtilsClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CastSettingsActivityTest {
    /**
     * Clears UtilsClass.toast so a later read sees only this activity's toast, then launches with
     * the given type. The title check maps 0 to the wired title and every other value to the
     * wireless one.
     */
    private static Activity open(int type) {
        UtilsClass.toast = null;
        Activity a = Robolectric.buildActivity(CastSettingsActivity.class, new Intent().putExtra("type", type)).setup().get();
        assertEquals(a.getString(type == 0 ? R.string.settings_wired : R.string.settings_wireless),
                ((TextView) a.findViewById(R.id.title)).getText().toString());
        return a;
    }

    @Test
    public void inRangeValuesSavedPerModeWhenFocusLeaves() {
        SharedPreferences prefs = null;
        // The rejected inputs, in order: the first two go to the number field and the last two to
        // the group field. So 101 and 0 are refused as numbers, and 21 and 0 are refused as
        // groups.
        String[] bad = {"101", "0", "21", "0"};
        for (int type = 0; type < 2; type++) {
            Activity a = open(type);
            EditText number = a.findViewById(R.id.mobile_number);
            EditText group = a.findViewById(R.id.mobile_group);
            for (int i = 0; i < 4; i++) {
                EditText field = i < 2 ? number : group;
                // The reset lets the assertion see only the toast raised by this one setText.
                ShadowToast.reset();
                field.setText(bad[i]);
                assertEquals(a.getString(i < 2 ? R.string.settings_wired_number_input_alert : R.string.settings_wired_number_group_alert),
                        ShadowToast.getTextOfLatestToast());
                assertEquals("", field.getText().toString());
            }
            // Focus moves number, group, number, so each field loses focus once after its value is
            // set. That loss of focus is when the value is expected to be stored.
            number.requestFocus();
            // Type 0 enters 100 and 20, and type 1 enters 99 and 19, so the two modes' saved
            // values can be told apart.
            number.setText("" + (100 - type));
            group.requestFocus();
            group.setText("" + (20 - type));
            number.requestFocus();
            // Both modes write the same preferences file, so the handle from the last pass can
            // read the values of both.
            prefs = a.getSharedPreferences("CastSettings", Activity.MODE_PRIVATE);
        }
        // Suffix 0 holds the wired pass (100, 20) and suffix 1 holds the wireless pass (99, 19).
        // The 0 default would expose a value that was never saved.
        assertEquals(100, prefs.getInt("MOBILE_NUMBER_ITEM0", 0));
        assertEquals(20, prefs.getInt("MOBILE_GROUP_ITEM0", 0));
        assertEquals(99, prefs.getInt("MOBILE_NUMBER_ITEM1", 0));
        assertEquals(19, prefs.getInt("MOBILE_GROUP_ITEM1", 0));
    }

    @Test
    public void mainButtonStartsAndConfirmedStop() {
        Activity a = open(1);
        Button main = a.findViewById(R.id.main_btn);
        main.performClick();
        // The success message is read from the custom toast view kept in UtilsClass.toast, not
        // from ShadowToast.
        assertEquals(a.getString(R.string.wireless_mirroring_success),
                ((TextView) UtilsClass.toast.getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals(a.getString(R.string.wireless_stop_mirroring), main.getText().toString());
        assertEquals(Color.WHITE, main.getCurrentTextColor());

        // While mirroring, the button asks for confirmation through a dialog instead of stopping
        // at once.
        main.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.wireless_mirroring_exit), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertFalse(dialog.isShowing());
        // Confirming closes the dialog and turns the text black again. The next click starts
        // mirroring again and shows the stop label.
        assertEquals(Color.BLACK, main.getCurrentTextColor());
        main.performClick();
        assertEquals(a.getString(R.string.wireless_stop_mirroring), main.getText().toString());
    }
}
