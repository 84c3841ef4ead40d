/*
 * Shows the given phone number, lets the user request an SMS code through a VerificationHelper
 * bound to the action button, and submits the typed code with XDLoginService.loginWithCode. The
 * helper is created in onCreate and released in onStop, so any countdown it runs stops when the
 * dialog stops. After the login reply the dialog either clears the code field and stays open, or
 * dismisses itself.
 */
package com.xd.sdk.security;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class VerificationDialog extends XDDialog {

    private String phoneNumber;
    private String uid;
    private VerificationHelper helper;

    public VerificationDialog(Context context, String uid, String phoneNumber) {
        super(context);
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "xdsdk__page_verification_content"));
        // INVISIBLE rather than GONE keeps the back view's space in the layout, so the other views
        // do not shift.
        findViewById("back").setVisibility(View.INVISIBLE);

        TextView phone = (TextView) findViewById("phone_number");
        TextView code = (TextView) findViewById("code");
        Button action = (Button) findViewById("action");
        Button submit = (Button) findViewById("submit");

        phone.setText(phoneNumber);
        // Login mode, because the uid constructor leaves the phone views null. The helper attaches
        // its own click listener; it is kept so its countdown ends with the dialog.
        helper = new VerificationHelper(action, uid);

        // Every editor action submits, whatever the actionId, and returning true consumes it so
        // the keyboard's default handling does not also run.
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSubmit();
                return true;
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        helper.release();
    }

    private void onSubmit() {
        EditText code = (EditText) findViewById("code");
        CharSequence text = code.getText();
        // An empty or null code only shows an alert and sends nothing.
        if (TextUtils.isEmpty(text)) XDView.alert(getContext(), "กรุณาใส่รหัสยืนยันทาง SMS");
        else XDLoginService.loginWithCode(text.toString(), new JsonHttpResponseHandler() {
            // Set only in onSuccess and read in onFinish; on every other path it stays false,
            // which makes onFinish dismiss the dialog.
            private boolean keep;

            @Override
            public void onSuccess(JSONObject obj) {
                // keep becomes true only for an error reply that needs neither two-factor auth nor
                // a captcha and whose error text contains the fixed phrase below; a reply with an
                // error and needCaptcha true leaves keep false.
                if (obj.has("error")
                        && !obj.optBoolean("needTwoauth")
                        && !obj.optBoolean("needCaptcha")) {
                    String error = obj.optString("error");
                    keep = error != null && error.contains("รหัสยืนยัน");
                }
            }

            @Override
            public void onFinish() {
                // When keep is true the code field is cleared for another try and the dialog stays
                // open; otherwise it dismisses, a successful login included.
                if (keep) {
                    TextView c = (TextView) findViewById("code");
                    if (c != null) c.setText(null);
                } else dismiss();
            }
        });
    }

}
