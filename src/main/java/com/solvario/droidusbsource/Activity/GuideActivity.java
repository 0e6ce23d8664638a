/*
 * Shows one brand guide panel out of nine, chosen by the "index" intent extra. The title comes
 * from AddWhiteListActivity.brandList at the same index. On each resume every panel is hidden and
 * then the one matching the index is made visible. The exit button closes the screen.
 */
package com.solvario.droidusbsource.Activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvario.droidusbsource.R;

public class GuideActivity extends Activity implements View.OnClickListener {
    Context mContext;
    ImageView exitBtn;
    TextView titleTv;

    LinearLayout huawei;
    LinearLayout xiaomi;
    LinearLayout oppo;
    LinearLayout vivo;
    LinearLayout yijia;
    LinearLayout sanxing;
    LinearLayout nubia;
    LinearLayout google;
    LinearLayout other;

    /**
     * Position into AddWhiteListActivity.brandList; it also selects the panel in onResume.
     */
    int index = 0; //品牌

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_guide);

        // setStatusBarColor needs API 21, and the flag lets content draw under the transparent
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);

        }

        exitBtn = findViewById(R.id.exit_btn);
        exitBtn.setOnClickListener(this);
        titleTv = findViewById(R.id.title);

        huawei = findViewById(R.id.huawei);
        xiaomi = findViewById(R.id.xiaomi);
        oppo = findViewById(R.id.oppo);
        vivo = findViewById(R.id.vivo);
        yijia = findViewById(R.id.yijia);
        sanxing = findViewById(R.id.sanxing);
        nubia = findViewById(R.id.nubia);
        google = findViewById(R.id.google);
        other = findViewById(R.id.other);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is read on every resume, so the panel always follows the launching intent; without
        // the extra it falls back to 0, the first panel.
        index = getIntent().getIntExtra("index", 0);
        titleTv.setText(AddWhiteListActivity.brandList[index]);

        // Every panel is hidden first so only one shows afterwards; an index outside 0–8 leaves
        // them all hidden.
        huawei.setVisibility(View.GONE);
        xiaomi.setVisibility(View.GONE);
        oppo.setVisibility(View.GONE);
        vivo.setVisibility(View.GONE);
        yijia.setVisibility(View.GONE);
        sanxing.setVisibility(View.GONE);
        nubia.setVisibility(View.GONE);
        google.setVisibility(View.GONE);
        other.setVisibility(View.GONE);

        // The case order must match the order of brandList, since both are keyed by the same
        // index.
        switch (index) {
            case 0:
                huawei.setVisibility(View.VISIBLE);
                break;
            case 1:
                xiaomi.setVisibility(View.VISIBLE);
                break;
            case 2:
                oppo.setVisibility(View.VISIBLE);
                break;
            case 3:
                vivo.setVisibility(View.VISIBLE);
                break;
            case 4:
                yijia.setVisibility(View.VISIBLE);
                break;
            case 5:
                sanxing.setVisibility(View.VISIBLE);
                break;
            case 6:
                nubia.setVisibility(View.VISIBLE);
                break;
            case 7:
                google.setVisibility(View.VISIBLE);
                break;
            case 8:
                other.setVisibility(View.VISIBLE);
                break;

            default:
                break;
            }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.exit_btn) {
            finish();
        }
    }
}
