/*
 * Builds the profile page from my_layout with four rows, each launching an activity through this
 * view's context. Two of those rows open the web view activity with a language-dependent url and a
 * localized title. Separately, the class reads and writes a boolean flag stored under the key
 * "Switch" in a private preferences file of the same name. Construction reads that flag once, and
 * this requires mContext to be assigned first.
 */
package com.solvario.droidusbsource.Layout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvario.droidusbsource.Activity.FeedbackActivity;
import com.solvario.droidusbsource.Activity.SettingsActivity;
import com.solvario.droidusbsource.Activity.WebViewActivity;
import com.solvario.droidusbsource.MainActivity;
import com.solvario.droidusbsource.R;

public class MyLayout extends RelativeLayout {

    Context mContext;

    LinearLayout userAgreementBtn;

    LinearLayout privacyPolicyBtn;

    LinearLayout settingsBtn;

    LinearLayout feedbackBtn;

    public MyLayout(Context context) {
        super(context);

        initView(context);
    }

    public MyLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initView(context);
    }

    public void initView(Context context) {
        mContext = context;

        View view = View.inflate(mContext, R.layout.my_layout, this);

        userAgreementBtn = (LinearLayout) view.findViewById(R.id.user_agreement_btn);
        privacyPolicyBtn = (LinearLayout) view.findViewById(R.id.privacy_policy_btn);
        feedbackBtn = (LinearLayout) view.findViewById(R.id.feedback_btn);
        // This must run after mContext is set because the preference lookup goes through it. It
        // needs nothing else, so running before the settingsBtn lookup is harmless.
        updateSwitch();
        settingsBtn = (LinearLayout) view.findViewById(R.id.settings_btn);

        userAgreementBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The English url is stored first and then replaced under the same key when
                // language is "zh", since putExtra overwrites an existing value for a key; any
                // other language keeps the English page.
                intent.putExtra("url", "https://site.example/terms-en.html");
                if (MainActivity.language.equals("zh")) {
                    intent.putExtra("url", "https://site.example/terms.html");
                }
                intent.putExtra("title", getResources().getString(R.string.user_agreement_title));
                intent.setClass(mContext, WebViewActivity.class);
                mContext.startActivity(intent);
            }
        });

        privacyPolicyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // This follows the same default-then-overwrite pattern as the agreement row, so a
                // null language would throw at the equals call below.
                intent.putExtra("url", "https://site.example/privacy-policy-en.html");
                if (MainActivity.language.equals("zh")) {
                    intent.putExtra("url", "https://site.example/privacy-policy.html");
                }
                intent.putExtra("title", getResources().getString(R.string.privacy_policy_title));
                intent.setClass(mContext, WebViewActivity.class);
                mContext.startActivity(intent);
            }
        });

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, SettingsActivity.class);
                mContext.startActivity(intent);
            }
        });

        feedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, FeedbackActivity.class);
                mContext.startActivity(intent);
            }
        });
    }

    private void updateSwitch() {
        getSwitchStatus();
    }

    /**
     * The flag returns false when the key was never written, for example on a fresh install,
     * because false is the default passed to getBoolean.
     */
    private boolean getSwitchStatus() {
        SharedPreferences preferences = mContext.getSharedPreferences("Switch", Context.MODE_PRIVATE);
        return preferences.getBoolean("Switch", false);
    }

    /**
     * commit() writes synchronously on the calling thread and returns whether the write succeeded,
     * unlike apply(). The result is ignored here, and a caller on the main thread pays the disk
     * write.
     */
    private void setSwitchStatus(boolean status) {
        SharedPreferences preferences = mContext.getSharedPreferences("Switch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("Switch", status);
        editor.commit();
    }
}
