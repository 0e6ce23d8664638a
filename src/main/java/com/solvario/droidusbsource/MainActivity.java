/*
 * Hosts the app's three tab layouts, help, cast and "my", and switches between them with three
 * bottom buttons. onCreate starts the device controller SDK and may ask for exemption from battery
 * optimization. Until the user accepts, it also shows an agreement dialog whose answer is kept in
 * SharedPreferences. It then creates the shared UpdateManager and checks for an update only once
 * the storage and internet permissions are granted. If those are missing, the check runs from the
 * permission callback instead. Activity results and permission results with codes it doesn't own
 * are forwarded to CastLayout.
 */
package com.solvario.droidusbsource;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solvario.droidusbsource.Activity.WebViewActivity;
import com.solvario.droidusbsource.Layout.CastLayout;
import com.solvario.droidusbsource.Layout.HelpLayout;
import com.solvario.droidusbsource.Layout.MyLayout;
import com.solvario.droidusbsource.update.UpdateManager;
import com.selvaro.icastsdk.manager.DeviceControllerManager;

import java.util.Locale;

public class MainActivity extends Activity implements View.OnClickListener, UpdateManager.CheckUpdateListener{
    HelpLayout mHelpLayout;
    CastLayout mCastLayout;
    MyLayout mMyLayout;

    Button mHelpBtn;
    Button mCastBtn;
    Button mMyBtn;
    /**
     * Request codes are handled here, and every other code is forwarded to CastLayout, so these
     * three must not collide with codes that CastLayout uses.
     */
    private final static int INSTALL_PERMISSION_REQUEST_CODE = 10086;
    private final static int UNKNOWN_SOURCES_PERMISSION_REQUEST_CODE = 10087;
    private final static int OTHER_PERMISSIONS_REQUEST_CODE = 10088;
    /**
     * It is static so other classes can reach the instance; it is assigned in onCreate.
     */
    public static UpdateManager manager;
    /**
     * This holds the default locale's language code, such as "zh" or "en", and is compared with
     * "zh" here and in AddWhiteListActivity.
     */
    public static String language;

    /**
     * All three must be granted before the update check runs.
     */
    private static String[] OTHER_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK initialized here is released with destory() in onDestroy.
        DeviceControllerManager.getInstance().init(getApplicationContext());
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // On each launch where the app is not yet exempt, this can open the system exemption
        // prompt.
        ignoreBatteryOptimization(this);
        mHelpLayout = (HelpLayout) findViewById(R.id.help_layout);
        mCastLayout = (CastLayout) findViewById(R.id.cast_layout);
        mMyLayout = (MyLayout) findViewById(R.id.my_layout);

        mHelpBtn = (Button) findViewById(R.id.btn_help);
        mCastBtn = (Button) findViewById(R.id.btn_cast);
        mMyBtn = (Button) findViewById(R.id.btn_my);

        mHelpBtn.setOnClickListener(this);
        mMyBtn.setOnClickListener(this);
        mCastBtn.setOnClickListener(this);

        // This must be set before checkAgreement, which reads it to choose the link text and URLs.
        language = Locale.getDefault().getLanguage();
        Log.i("totem", "language->"+language);
        checkAgreement();
        manager = new UpdateManager(this, this);
        // If any permission is missing, a request is made and checkUpdate is deferred to
        // onRequestPermissionsResult.
        if (verifyOtherPermissions()) {
            manager.checkUpdate();
        }

    }

    /**
     * This reads "isAgree" from the "Agreement" preferences and gives false if it was never
     * written.
     */
    private boolean isAgree(){
        SharedPreferences sharedPreferences = getSharedPreferences("Agreement", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isAgree", false);
    }

    /**
     * commit() writes synchronously, so the stored answer is saved before the dialog is dismissed.
     */
    private void setAgree(boolean agree){
        SharedPreferences sharedPreferences = getSharedPreferences("Agreement", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isAgree", agree);
        editor.commit();
    }

    /**
     * 弹出提示框，提示用户是否同意协议，如果同意，点击确定，不同意，点击退出（最多连续点击两次退出提示框）
     */
    private void checkAgreement() {
        // Once the user has agreed, the dialog is never shown again.
        if (isAgree()) {
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.Dialog);
        // Back presses and outside taps can't close the dialog, so only the two buttons end it.
        dialog.setCancelable(false);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_homepage_agreement, null);
        dialog.setContentView(view);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The dialog is the screen width minus 94dp. For example, 1080px at density 3 gives 1080 −
        // (94·3+0.5 → 282) = 798px.
        lp.width = this.getResources().getDisplayMetrics().widthPixels - MainActivity.dp2Px(this, 94);
        view.setLayoutParams(lp);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();

        TextView textView = view.findViewById(R.id.txt_name_agree_agreement_dialog);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        String text = this.getResources().getString(R.string.agreement_dialog_content);
        spannableStringBuilder.append(text);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent();
                intent.putExtra("url", "https://appvendor.example/terms-en.html");
                if(language.equals("zh"))
                    intent.putExtra("url", "https://appvendor.example/terms.html");
                intent.putExtra("title", MainActivity.this.getResources().
                        getString(R.string.user_agreement_title));
                intent.setClass(MainActivity.this, WebViewActivity.class);
                MainActivity.this.startActivity(intent);
            }
        };

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent();
                intent.putExtra("url", "https://appvendor.example/privacy-policy-en.html");
                if(language.equals("zh"))
                    intent.putExtra("url", "https://appvendor.example/privacy-policy.html");
                intent.putExtra("title", MainActivity.this.getResources().
                        getString(R.string.privacy_policy_title));
                intent.setClass(MainActivity.this, WebViewActivity.class);
                MainActivity.this.startActivity(intent);
            }
        };
        // The localized agreement text must contain this exact phrase. Otherwise indexOf returns
        // -1 and the setSpan calls below throw.
        String agreementText = "User Agreement";
        if(language.equals("zh"))
            agreementText = "《服务条款》";
        int startIndex2 = text.indexOf(agreementText);
        int endIndex2 = startIndex2 + agreementText.length();
        String privacyText = "Privacy Policy";
        if(language.equals("zh"))
            privacyText = "《隐私政策》";
        int startIndex3 = text.indexOf(privacyText);
        int endIndex3 = startIndex3 + privacyText.length();

        // Each link span covers only its phrase, so a tap elsewhere in the text does nothing.
        spannableStringBuilder.setSpan(clickableSpan1, startIndex2, endIndex2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(clickableSpan2, startIndex3, endIndex3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableStringBuilder);

        // The links use the same orange as the selected tab.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#F15E26")), startIndex2, endIndex2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#F15E26")), startIndex3, endIndex3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableStringBuilder);

        TextView cancelView, agreeView;
        cancelView = view.findViewById(R.id.txt_cancel_agree_agreement_dialog);
        agreeView = view.findViewById(R.id.txt_agree_agree_agreement_dialog);

        // The first refusal only shows a toast; a second refusal closes the dialog and finishes
        // the activity. The agreement stays false either way.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAgree(false);
                // The index field counts refusals across taps and is never reset, so every later
                // tap also takes the exit branch.
                index ++;
                if(index == 1) {
                    Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.agreement_dialog_refuse_toast), Toast.LENGTH_SHORT).show();
                }else{
                    dialog.dismiss();
                    MainActivity.this.finish();
                }
            }
        });

        agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAgree(true);
                dialog.dismiss();
            }
        });
    }

    int index = 0;

    /**
     * This converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating.
     * For example, 10dp at density 2.75 gives 27.5+0.5 → 28.
     */
    public static int dp2Px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5F);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("totem", "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        Log.i("totem", "onDestroy");
        super.onDestroy();
        // The SDK is released first, then CastLayout does its own cleanup.
        DeviceControllerManager.getInstance().destory();
        mCastLayout.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case INSTALL_PERMISSION_REQUEST_CODE:
                Log.i("totem", "设置了安装未知应用后的回调。。。");
                // This returns without installing if the user did not grant install permission in
                // the settings screen (API 26+ call).
                if (!getPackageManager().canRequestPackageInstalls()) {
                    return;
                }
                manager.installApkO();
                break;
            case UNKNOWN_SOURCES_PERMISSION_REQUEST_CODE:
                try {
                    // This reads the older unknown-sources setting; if it is missing, the
                    // exception is swallowed and the install still goes ahead.
                    boolean value = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;

                    if (!value) {
                        //不允许安装
                        return;
                    }
                } catch (Settings.SettingNotFoundException e) {
                }
                manager.installApkO();
                break;
            default:
                // Any other request code belongs to CastLayout.
                mCastLayout.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // All three layouts are hidden and all buttons greyed first, so exactly one tab is visible
        // and highlighted after a known button is tapped.
        mHelpLayout.setVisibility(View.GONE);
        mCastLayout.setVisibility(View.GONE);
        mMyLayout.setVisibility(View.GONE);
        mHelpBtn.setTextColor(Color.parseColor("#888888"));
        mMyBtn.setTextColor(Color.parseColor("#888888"));
        mCastBtn.setTextColor(Color.parseColor("#888888"));

        switch (view.getId()) {
            case R.id.btn_help:
                mHelpLayout.setVisibility(View.VISIBLE);
                mHelpBtn.setTextColor(Color.parseColor("#F15E26"));
                break;
            case R.id.btn_cast:
                mCastLayout.setVisibility(View.VISIBLE);
                mCastBtn.setTextColor(Color.parseColor("#F15E26"));
                break;
            case R.id.btn_my:
                mMyLayout.setVisibility(View.VISIBLE);
                mMyBtn.setTextColor(Color.parseColor("#F15E26"));
                break;
            default:
                break;
        }
    }

    @Override
    public void CheckUpdateListener(Boolean needUpdate) {
        // An update result triggers no extra handling here.
        if (needUpdate) {
            // 无需额外处理
        }
    }

    /**
     * 判断是否拥有该权限
     * @param permission
     * @return
     */
    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }
    /**
     * 申请权限
     *
     * @param options
     */
    private void requestPermissions(int requestCode, String[] options) {
        ActivityCompat.requestPermissions(this, options, requestCode);
    }

    /**
     * 判断是否具有其他权限
     *
     * @return
     */
    public boolean verifyOtherPermissions() {
        boolean access = true;
        for (String permission : OTHER_PERMISSIONS) {
            // This uses short-circuit AND, so checks stop after the first missing permission.
            access = access && hasPermission(permission);
        }
        if (!access) {
            // The whole array is requested, including permissions that are already granted.
            requestPermissions(OTHER_PERMISSIONS_REQUEST_CODE, OTHER_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case OTHER_PERMISSIONS_REQUEST_CODE:
                boolean isAllGranted = true;
                // If grantResults is empty, the loop doesn't run and isAllGranted stays true, so
                // checkUpdate still runs.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        isAllGranted = false;
                        break;
                    }
                }
                if (isAllGranted) {
                    manager.checkUpdate();
                }
                break;
            default:
                // Permission requests from CastLayout come back here and are passed on.
                mCastLayout.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * 申请加入白名单，忽略电池优化权限，后台服务保活
     */
    private void ignoreBatteryOptimization(Activity activity) {

        // Battery optimization exemption exists only on API 23 and above, so the method does
        // nothing on older versions.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());

        // 判断当前APP是否有加入电池优化的白名单，如果没有，弹出加入电池优化的白名单的设置对话框。

        if (!hasIgnored) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            // The settings screen is started only if some activity resolves the intent, which
            // avoids ActivityNotFoundException.
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            Log.d("ignoreBattery", "hasIgnored");
        }
    }

}
