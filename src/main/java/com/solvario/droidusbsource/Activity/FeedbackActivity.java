/*
 * Checks a feedback form when the send button is pressed. The content must be non-empty, and after
 * that the email must match a simple pattern. Only the first failing check shows its toast. When
 * both checks pass, a success toast is shown and the screen closes; the exit button just closes
 * it.
 */
package com.solvario.droidusbsource.Activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvario.droidusbsource.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackActivity extends Activity implements View.OnClickListener {
    Context mContext;
    ImageView exitBtn;
    TextView sendBtn;
    EditText emailEt;
    EditText contentEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mContext = this;

        // setStatusBarColor needs API 21, and the flag lets the layout extend under the
        // transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = FeedbackActivity.this.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);

        }

        exitBtn = findViewById(R.id.exit_btn);
        exitBtn.setOnClickListener(this);

        sendBtn = findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);

        emailEt = findViewById(R.id.email);
        contentEt = findViewById(R.id.content);
    }

    /**
     * The pattern needs one or more letters, digits, "+", "_", "." or "-", then "@", then letters,
     * digits, "." or "-". So "a@b" passes, while "a@b_c" and an empty string fail.
     */
    String EMAIL_PATTERN = "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$";

    /**
     * matches() tests the whole string, not a substring; the pattern is compiled again on every
     * call.
     */
    public boolean isValidEmail(String email){
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.exit_btn:
                finish();
                break;
            case R.id.send_btn:
                boolean isFeedbackSuucessed = true;
                // The else-if means the email is checked only when content is present, so at most
                // one error toast appears.
                if (contentEt.getText().toString().equals("")){
                    Toast.makeText(mContext, mContext.getString(R.string.content_null), Toast.LENGTH_SHORT).show();
                    isFeedbackSuucessed = false;
                } else if (!isValidEmail(emailEt.getText().toString())){
                    Toast.makeText(mContext, mContext.getString(R.string.email_failed), Toast.LENGTH_SHORT).show();
                    isFeedbackSuucessed = false;
                }
                if (isFeedbackSuucessed){
                    Toast.makeText(mContext, mContext.getString(R.string.feedback_success), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
