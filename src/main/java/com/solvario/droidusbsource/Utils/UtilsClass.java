package com.solvario.droidusbsource.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvario.droidusbsource.R;

public class UtilsClass {
    /**
     * The toast last shown by showToast, kept so that callers can cancel it.
     */
    public static Toast toast;

    /**
     * Shows text with an icon in a toast placed by gravity.
     */
    public static void showToast(Context context, String text, int iconRes, int gravity, int duration) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        ((ImageView) view.findViewById(R.id.toast_icon)).setImageResource(iconRes);
        ((TextView) view.findViewById(R.id.toast_text)).setText(text);

        toast = new Toast(context);
        toast.setView(view);
        toast.setGravity(gravity, 0, 0);
        toast.setDuration(duration);
        toast.show();
    }
}
