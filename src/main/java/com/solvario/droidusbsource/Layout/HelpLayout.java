/*
 * Builds a help page from help_layout with four tappable entries, each of which starts another
 * activity through this view's context. Two entries open fixed screens. The other two open the web
 * view activity with a url extra chosen by the app-wide MainActivity.language value and a title
 * extra. The language is read from a static field at tap time, so it must be set before any of
 * these entries is pressed.
 */
package com.solvario.droidusbsource.Layout;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvario.droidusbsource.Activity.AddWhiteListActivity;
import com.solvario.droidusbsource.Activity.CastSettingsActivity;
import com.solvario.droidusbsource.Activity.WebViewActivity;
import com.solvario.droidusbsource.MainActivity;
import com.solvario.droidusbsource.R;

public class HelpLayout extends RelativeLayout {

    Context mContext;

    ImageView mScanBtn;

    LinearLayout addWhiteListBtn;

    LinearLayout commonProblemBtn;

    LinearLayout autocastBtn;

    public HelpLayout(Context context) {
        super(context);

        initView(context);
    }

    public HelpLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initView(context);
    }

    public void initView(Context context) {
        mContext = context;

        View view = View.inflate(mContext, R.layout.help_layout, this);

        // The scan entry is an ImageView here, and tapping it opens the cast settings screen
        // directly.
        mScanBtn = (ImageView) view.findViewById(R.id.scan);
        addWhiteListBtn = (LinearLayout) view.findViewById(R.id.add_white_list);
        commonProblemBtn = (LinearLayout) view.findViewById(R.id.common_problem);
        autocastBtn = (LinearLayout) view.findViewById(R.id.autocast);

        mScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, CastSettingsActivity.class);
                mContext.startActivity(intent);
            }
        });

        addWhiteListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, AddWhiteListActivity.class);
                mContext.startActivity(intent);
            }
        });

        commonProblemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The Chinese page is chosen only when language equals "zh" exactly; any other
                // value, including a regional code such as "zh-CN", gets the English page, and a
                // null language would throw here.
                intent.putExtra("url", MainActivity.language.equals("zh") ? "https://site.example/connect.html" : "https://site.example/connect_en.html");
                // The title comes from string resources and so follows the device locale, while
                // the url follows MainActivity.language, so the two can differ.
                intent.putExtra("title", mContext.getResources().getString(R.string.common_problem_title));
                intent.setClass(mContext, WebViewActivity.class);
                mContext.startActivity(intent);
            }
        });

        autocastBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("url", MainActivity.language.equals("zh") ? "https://site.example/autocast.html" : "https://site.example/autocast_en.html");
                // An empty title is passed rather than leaving the extra out, so the receiver
                // reads an empty string, not null.
                intent.putExtra("title", "");
                intent.setClass(mContext, WebViewActivity.class);
                mContext.startActivity(intent);
            }
        });
    }
}
