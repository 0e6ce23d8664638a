/*
 * Shows the wired-connection panel by inflating wired_layout and starting the line_anim animation
 * on its line image as soon as either constructor runs.
 */
package com.solvario.droidusbsource.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solvario.droidusbsource.R;

public class WiredLayout extends RelativeLayout {
    Context mContext;

    ImageView line;

    public WiredLayout(Context context) {
        super(context);

        initView(context);
    }

    public WiredLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initView(context);
    }

    public void initView(Context context) {
        mContext = context;

        View view = View.inflate(mContext, R.layout.wired_layout, this);

        line = (ImageView) view.findViewById(R.id.line);

        // The animation starts during construction, before the view is attached. Whether it
        // repeats depends on line_anim, and nothing here stops it.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.line_anim);
        line.startAnimation(animation);
    }
}
