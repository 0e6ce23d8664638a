/*
 * Shows a list of phone brands and, when a row is tapped, opens WebViewActivity with that brand's
 * page and name. The rows and the tap handler read three parallel static arrays by the same list
 * position: the label resource from brandList, and the URL from zhUrlList or enUrlList. Which URL
 * array is used depends on the language code that MainActivity stores. The exit button closes the
 * screen.
 */
package com.solvario.droidusbsource.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvario.droidusbsource.MainActivity;
import com.solvario.droidusbsource.R;

public class AddWhiteListActivity extends Activity implements View.OnClickListener {
    ListView whiteListLv;
    ImageView exitBtn;
    Context mContext;

    /**
     * brandList, zhUrlList and enUrlList are parallel, so entry i of each belongs to the same row.
     * The adapter takes its row count from brandList, so both URL arrays must be at least as long
     * (nine entries each now).
     */
    public static int[] brandList = new int[]{
            R.string.huawei,
            R.string.xiaomi,
            R.string.oppo,
            R.string.vivo,
            R.string.yijia,
            R.string.sanxing,
            R.string.nubia,
            R.string.google,
            R.string.other
    };

    /**
     * These pages are used only when MainActivity.language is "zh".
     */
    public static  String[] zhUrlList = new String[]{
            "https://appvendor.example/huawei.html",
            "https://appvendor.example/xiaomi.html",
            "https://appvendor.example/oppo.html",
            "https://appvendor.example/vivo.html",
            "https://appvendor.example/yijia.html",
            "https://appvendor.example/sanxing.html",
            "https://appvendor.example/nubia.html",
            "https://appvendor.example/google.html",
            "https://appvendor.example/others.html"
    };

    /**
     * These pages are the default for every language other than "zh".
     */
    public static  String[] enUrlList = new String[]{
            "https://appvendor.example/huawei_en.html",
            "https://appvendor.example/xiaomi_en.html",
            "https://appvendor.example/oppo_en.html",
            "https://appvendor.example/vivo_en.html",
            "https://appvendor.example/yijia_en.html",
            "https://appvendor.example/sanxing_en.html",
            "https://appvendor.example/nubia_en.html",
            "https://appvendor.example/google_en.html",
            "https://appvendor.example/others_en.html"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_white_list);
        mContext = this;

        // On API 21 and above the content is drawn under a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        exitBtn = (ImageView) findViewById(R.id.exit_btn);
        exitBtn.setOnClickListener(this);
        whiteListLv = (ListView) findViewById(R.id.white_list);
        whiteListLv.setAdapter(new MyAdapter());
        whiteListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                               @Override
                                               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                   Log.i("totem", "position->"+position);
                                                   Intent intent = new Intent();
                                                   // The row position indexes the arrays directly, for
                                                   // example position 2 gives the third brand, its
                                                   // label and its URL. The English page is picked
                                                   // first and replaced only for Chinese.
                                                   String url = enUrlList[position];
                                                   // This reads the static code set in
                                                   // MainActivity.onCreate, so that activity must have
                                                   // run in this process before this screen opens.
                                                   if(MainActivity.language.equals("zh"))
                                                        url = zhUrlList[position];
                                                   intent.putExtra("url", url);
                                                   // The title extra is the brand's resolved string, so
                                                   // WebViewActivity gets text, not a resource id.
                                                   intent.putExtra("title", mContext.getResources().getString(brandList[position]));
                                                   intent.setClass(mContext, WebViewActivity.class);
                                                   mContext.startActivity(intent);
                                               }
                                           });
    }

    @Override
    public void onClick(View v) {
        // Only the exit button is registered with this listener, so any other id is ignored.
        switch (v.getId()) {
            case R.id.exit_btn:
                finish();
                break;
        }
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return brandList.length;
        }

        @Override
        public Object getItem(int position) {
            // This returns the boxed string resource id, not the displayed text.
            return brandList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView passes back a recycled row when one is available, so a row is inflated only
            // when convertView is null, and its title is always rewritten.
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.white_list_item, null);
            }
            TextView brandName;
            brandName = convertView.findViewById(R.id.title);
            // setText(int) treats the value as a string resource id and looks up the localized
            // brand name.
            brandName.setText(brandList[position]);

            return convertView;
        }
    }
}
