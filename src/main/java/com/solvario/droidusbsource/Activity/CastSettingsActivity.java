/*
 * Edits two numeric settings, a number and a group, kept separately for a wired or a wireless mode
 * that is picked by the "type" intent extra, and it also toggles a start/stop state on a main
 * button. Each field is checked on every keystroke and cleared when it falls out of range. A
 * field's value is written to the "CastSettings" preferences when that field loses focus.
 * Frame-rate, bit-rate and resolution choices are shown in a bottom popup list, and a selection
 * stores the tapped position for the current type. Showing the popup dims the activity window, and
 * the popup's dismiss listener restores it.
 */
package com.solvario.droidusbsource.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solvario.droidusbsource.R;
import com.solvario.droidusbsource.Utils.UtilsClass;
import com.solvario.droidusbsource.View.CommonPopupWindow;
import com.solvario.droidusbsource.View.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class CastSettingsActivity extends Activity implements View.OnClickListener {
    /**
     * Chooses which stored set is read and written, because it is appended to every preference
     * key, and it picks the title. onCreate overwrites it from the intent.
     */
    int settingType = WIRED_SETTINGS; //0:有线 1:无线

    Context mContext;
    private View activityPopup;
    private CommonPopupWindow window;
    /**
     * Backing list for the popup's adapter; initData refills it from the array chosen by type.
     */
    private List<String> datas = new ArrayList<>();
    /**
     * Option values for the popup; each *Index field holds a position into the matching array, so
     * bitRateIndex 2 means "3000".
     */
    private String[] frameRateList = {"10", "20", "30", "40", "50", "60"};
    private String[] bitRateList = {"2000", "2500", "3000", "3500", "4000", "4500"};
    private String[] resoulutionList = {"2560x1600", "1920x1200", "1680x1050", "1280x720", "800x640", "800x480"};
    private int frameRateIndex = 0;
    private int bitRateIndex = 0;
    private int resoulutionIndex = 0;

    private ListView dataList;
    Button okBtn;
    TextView title;
    ImageView exitBtn;
    Button mainBtn;
    /**
     * Selects the option set: 0 is frame rate, 1 is bit rate and 2 is resolution. It drives both
     * initData and the popup's item clicks.
     */
    private int type = 0;

    /**
     * Key prefixes; the mode is appended, so the wireless group is stored under
     * "MOBILE_GROUP_ITEM1".
     */
    public static final String MOBILE_NUMBER_ITEM = "MOBILE_NUMBER_ITEM";
    public static final String MOBILE_GROUP_ITEM = "MOBILE_GROUP_ITEM";
    public static final int WIRED_SETTINGS = 0; //有线设置
    public static final int WIRELESS_SETTINGS = 1; //无线设置
    EditText numberEtv;
    EditText groupEtv;
    /**
     * Set true by the main button and set back to false only when the stop dialog is confirmed.
     */
    boolean isPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cast_settings);
        mContext = this;

        // setStatusBarColor exists only from API 21, and the fullscreen layout flag lets content
        // draw under the now transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = CastSettingsActivity.this.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);

        }

        title = findViewById(R.id.title);

        activityPopup = findViewById(R.id.activity_popup);

        exitBtn = findViewById(R.id.exit_btn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mainBtn = findViewById(R.id.main_btn);
        mainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While playing, the pending toast is cancelled and the state is only reset from
                // the dialog's confirm button. Otherwise the first press switches straight to the
                // playing look.
                if (isPlaying) {
                    UtilsClass.toast.cancel();
                    showNoticeDialog(getString(R.string.wireless_mirroring_exit), getString(R.string.wireless_mirroring_exit_confirm), getString(R.string.wireless_mirroring_exit_cancel));
                } else {
                    UtilsClass.showToast(mContext, getString(R.string.wireless_mirroring_success), R.drawable.success, Gravity.CENTER, Toast.LENGTH_LONG);
                    isPlaying = true;
                    mainBtn.setText(getString(R.string.wireless_stop_mirroring));
                    mainBtn.setBackgroundResource(R.drawable.button_bg_shape);
                    mainBtn.setTextColor(Color.parseColor("#FFFFFF"));
                }

            }
        });

        // A missing extra falls back to wired; an unknown value leaves the title unset but is
        // still used as the key suffix.
        settingType = getIntent().getIntExtra("type", WIRED_SETTINGS);
        switch (settingType) {
            case WIRED_SETTINGS:
                title.setText(mContext.getResources().getString(R.string.settings_wired));
                break;
            case WIRELESS_SETTINGS:
                title.setText(mContext.getResources().getString(R.string.settings_wireless));
                break;
            default:
                break;
        }

        numberEtv = findViewById(R.id.mobile_number);
        groupEtv = findViewById(R.id.mobile_group);
        // The listeners are attached before initItemsVaule sets the text, so restored values also
        // pass through the watcher; stored values are in range, so nothing is cleared.
        setFocusChangeListener(numberEtv, MOBILE_NUMBER_ITEM);
        setFocusChangeListener(groupEtv, MOBILE_GROUP_ITEM);

        initItemsVaule();
    }

    /**
     * Clearing focus fires each field's focus listener with hasFocus false, which saves any valid
     * value before the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        clearEditTextFocus();
    }

    private void clearEditTextFocus() {
        numberEtv.clearFocus();
        groupEtv.clearFocus();
    }

    /**
     * Saved values are always at least 1 because isInRange rejects smaller ones, so 0 can stand
     * for "unset".
     */
    private void initItemsVaule() {
        // Leaves a field empty when nothing has been saved for this mode yet.
        int number = getSharedPreferencesValule(MOBILE_NUMBER_ITEM, settingType);
        int group = getSharedPreferencesValule(MOBILE_GROUP_ITEM, settingType);
        numberEtv.setText(number == 0 ? "" : "" + number);
        groupEtv.setText(group == 0 ? "" : "" + group);
    }

    /**
     * Focus is cleared first so the pending field values are saved, then the soft keyboard is
     * hidden through the tapped view's window token.
     */
    private void closeKeyboard(View v) {
        clearEditTextFocus();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Returns 0 when the key is absent; the key is item plus mode, for example
     * "MOBILE_NUMBER_ITEM0".
     */
    private int getSharedPreferencesValule(String item, int type) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("CastSettings", MODE_PRIVATE);
        return sharedPreferences.getInt(item + type, 0);
    }

    /**
     * commit() writes synchronously on the calling thread before returning.
     */
    private void setSharedPreferencesValule(String item, int valule, int type) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("CastSettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(item + type, valule);
        editor.commit();
    }

    /**
     * Returns true only for non-empty text that is within range for its item; item strings other
     * than the two keys pass unchecked. On a rejection it shows a toast and empties the field.
     */
    private boolean isInRange(EditText editText, String item, String text, int value) {
        if (text != null && !text.equals("")) {
            if (item.equals(MOBILE_NUMBER_ITEM)) {
                // The number must be 1–100: "150" and "0" are both rejected.
                if ((text.length() > 0 && Integer.valueOf(text) > 100) || Integer.valueOf(text) < 1) {
                    if (settingType == WIRED_SETTINGS) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.settings_wired_number_input_alert), Toast.LENGTH_SHORT).show();
                    }
                    if (settingType == WIRELESS_SETTINGS) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.settings_wired_number_input_alert), Toast.LENGTH_SHORT).show();
                    }
                    // Emptying the field re-enters the text watcher with "", which returns false
                    // without a second toast.
                    editText.setText("");
                    return false;
                }
            } else if (item.equals(MOBILE_GROUP_ITEM)) {
                // The group must be 1–20, so "25" is rejected.
                if (text.length() > 0 && (Integer.valueOf(text) > 20 || Integer.valueOf(text) < 1)) {
                    if (settingType == WIRED_SETTINGS) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.settings_wired_number_group_alert), Toast.LENGTH_SHORT).show();
                    }
                    if (settingType == WIRELESS_SETTINGS) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.settings_wired_number_group_alert), Toast.LENGTH_SHORT).show();
                    }
                    editText.setText("");
                    return false;
                }
            }
            return true;
        }
        // Null or empty text is rejected silently, so an emptied field is never saved.
        return false;
    }

    private void setFocusChangeListener(EditText editText, String item) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The result is ignored; the point is the clearing and the toast when input goes
                // out of range.
                isInRange(editText, item, s.toString(), 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This runs on both focus gain and focus loss. An empty or invalid field returns
                // early, so the previously stored value stays.
                if (!isInRange(editText, item, editText.getText().toString(), 1)){
                    return;
                }
                // Values are saved only when the field loses focus, not while the user is typing.
                if (!hasFocus) {
                    if (item.equals(MOBILE_NUMBER_ITEM)) {
                        setSharedPreferencesValule(MOBILE_NUMBER_ITEM, Integer.valueOf(editText.getText().toString()), settingType);
                    } else if (item.equals(MOBILE_GROUP_ITEM)) {
                        setSharedPreferencesValule(MOBILE_GROUP_ITEM, Integer.valueOf(editText.getText().toString()), settingType);
                    }
                }
            }
        });
    }

    /**
     * Any type other than 0–2 leaves the list empty.
     */
    private void initData() {
        datas.clear();
        if (type == 0) {
            for (int i = 0; i < frameRateList.length; i++) {
                datas.add(frameRateList[i]);
            }
        } else if (type == 1) {
            for (int i = 0; i < bitRateList.length; i++) {
                datas.add(bitRateList[i]);
            }
        } else if (type == 2) {
            for (int i = 0; i < resoulutionList.length; i++) {
                datas.add(resoulutionList[i]);
            }
        }
    }

    private void initPopupWindow() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        // The popup spans the full width and 35% of the screen height, so a 2000 px tall display
        // gives 700 px.
        window = new CommonPopupWindow(this, R.layout.popup_list, ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * 0.35)) {
            @Override
            protected void initView() {
                View view = getContentView();
                okBtn = view.findViewById(R.id.ok);
                dataList = view.findViewById(R.id.data_list);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(CastSettingsActivity.this,
                        R.layout.item_popup_list, datas);
                dataList.setAdapter(adapter);
            }

            @Override
            protected void initEvent() {
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Dismissing fires the onDismiss listener set in initWindow, which undoes
                        // the dimming.
                        window.getPopupWindow().dismiss();

                        switch (type) {
                            case 0:

                                break;
                            case 1:

                                break;
                            case 2:

                                break;
                        }

                    }
                });

                dataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The position maps directly into the matching array, since datas is
                        // filled from it in the same order.
                        switch (type) {
                            case 0:
                                frameRateIndex = position;
                                break;
                            case 1:
                                bitRateIndex = position;
                                break;
                            case 2:
                                resoulutionIndex = position;
                                break;
                        }
                    }
                });
            }

            @Override
            protected void initWindow() {
                super.initWindow();
                getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Undoes onClick's dimming by setting alpha back to 1.0 and clearing
                        // FLAG_DIM_BEHIND.
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 1.0f;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        getWindow().setAttributes(params);
                    }
                });
            }
        };
    }

    /**
     * An empty confirm or cancel string leaves that button out of the dialog.
     */
    private void showNoticeDialog(String message, String confirm, String cancel) {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setMessage(message);
        if (!confirm.equals("")) {
            builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Only this path ends playing and restores the idle label and colours.
                    isPlaying = false;
                    mainBtn.setText("确认投屏");
                    mainBtn.setBackgroundResource(R.drawable.toast_bg_shape);
                    mainBtn.setTextColor(Color.parseColor("#000000"));
                }
            });
        }
        if (!cancel.equals("")) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is closed first so that field values are saved before the popup covers the
        // screen.
        closeKeyboard(v);
        window.getPopupWindow();
        window.showAtLocation(activityPopup, Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Alpha 0.3 dims the activity behind the popup until the dismiss listener restores it.
        params.alpha = 0.3f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);
    }
}
