/*
 * Builds a two-tab casting screen by inflating cast_layout into itself. Tapping a tab shows either
 * the wired panel or the wireless panel and restyles both tabs so only the chosen one carries the
 * highlight color and focus background. At construction the wireless panel is asked to start a
 * device search if its list is empty. A view gets no activity callbacks, so the host activity must
 * forward destroy, activity-result and permission-result events through the three pass-through
 * methods, all of which go to the wireless panel.
 */
package com.solvario.droidusbsource.Layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvario.droidusbsource.Activity.CastSettingsActivity;
import com.solvario.droidusbsource.R;

public class CastLayout extends RelativeLayout implements View.OnClickListener {
    Context mContext;

    WiredLayout mWiredLayout;

    WirelessLayout mWirelessLayout;

    TextView mWiredBtn;

    TextView mWirelessBtn;

    public CastLayout(Context context) {
        super(context);

        initView(context);
    }

    public CastLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initView(context);
    }

    /**
     * Both constructors call this. The inflate call attaches cast_layout as children of this view,
     * so the lookups below resolve inside it, and the casts assume each id is bound to that widget
     * type.
     */
    public void initView(Context context) {
        mContext = context;

        View view = View.inflate(mContext, R.layout.cast_layout, this);

        mWiredLayout = (WiredLayout) view.findViewById(R.id.wired_layout);
        mWirelessLayout = (WirelessLayout) view.findViewById(R.id.wireless_layout);
        mWiredBtn = (TextView) view.findViewById(R.id.btn_wired);
        mWirelessBtn = (TextView) view.findViewById(R.id.btn_wireless);

        mWiredBtn.setOnClickListener(this);
        mWirelessBtn.setOnClickListener(this);

        // A search starts only when the wireless panel holds no entries yet, so building this view
        // while devices are already listed does not search again.
        if (mWirelessLayout.infoList.size() == 0) {
            mWirelessLayout.searchDevice();
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab branch sets both panels and both tabs together, so exactly one panel is visible
        // and one tab is highlighted. The unchosen tab's background is cleared with a fully
        // transparent ARGB color rather than a drawable.
        switch (v.getId()) {
            case R.id.btn_wired:
                mWiredLayout.setVisibility(VISIBLE);
                mWirelessLayout.setVisibility(GONE);
                mWiredBtn.setTextColor(Color.parseColor("#F15E26"));
                mWirelessBtn.setTextColor(Color.parseColor("#FFFFFF"));
                mWiredBtn.setBackgroundResource(R.drawable.btn_focus_shape);
                mWirelessBtn.setBackgroundColor(Color.parseColor("#00000000"));
                break;
            case R.id.btn_wireless:
                mWiredLayout.setVisibility(GONE);
                mWirelessLayout.setVisibility(VISIBLE);
                mWiredBtn.setTextColor(Color.parseColor("#FFFFFF"));
                mWirelessBtn.setTextColor(Color.parseColor("#F15E26"));
                mWiredBtn.setBackgroundColor(Color.parseColor("#00000000"));
                mWirelessBtn.setBackgroundResource(R.drawable.btn_focus_shape);
                break;
            case R.id.scan:
                Intent intent = new Intent();
                intent.setClass(mContext, CastSettingsActivity.class);
                mContext.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The owning activity must call this; only the wireless panel is told, and the wired panel
     * gets no teardown here.
     */
    public void onDestroy() {
        mWirelessLayout.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mWirelessLayout.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mWirelessLayout.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
