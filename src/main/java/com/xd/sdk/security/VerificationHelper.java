/*
 * Requests SMS verification codes and turns the given action view into a send button with a
 * 60-second resend countdown. The two-argument constructor works in login mode with a user id, the
 * three-argument one in register mode, reading the country code and phone fields. A click runs
 * onAction, which checks the phone field and the retry limit before doAction posts the request;
 * each JSON reply counts a retry, records the static send time and restarts the countdown. Because
 * lastSentRealtime is static, a helper built within a minute of an earlier send starts disabled
 * and counting down. Callers should call release when their screen stops.
 */
package com.xd.sdk.security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

public class VerificationHelper {

    public static final String TAG = VerificationHelper.class.getSimpleName();
    private CountDownTimer timer;

    private TextView countryCode;
    private TextView phoneNumber;
    private TextView action;

    /**
     * retryCount counts JSON replies to send requests; a maxRetryCount of zero, the default, turns
     * the limit off.
     */
    private int retryCount, maxRetryCount;
    private Runnable onMaxRetry;

    /**
     * Shared by every instance: the elapsedRealtime of the last JSON reply, zero until one
     * arrives.
     */
    private static long lastSentRealtime;
    private static final long TIMER_MILLIS = 60 * 1000;

    private String uid;

    public VerificationHelper(TextView action, String uid) {
        // Leaving both phone views null is what makes doAction send the login request with uid.
        this(action, null, null);
        this.uid = uid;
    }

    public VerificationHelper(TextView action, TextView countryCode, TextView phoneNumber) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.action = action;

        this.action.setText("ส่งรหัสยืนยัน");
        this.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });

        // Example: a send recorded 20000 ms ago gives delta 20000, so the button starts blank and
        // disabled with a 40000 ms countdown.
        long delta = SystemClock.elapsedRealtime() - lastSentRealtime;
        if (delta < TIMER_MILLIS) {
            this.action.setText(null);
            this.action.setEnabled(false);
            doTimer(TIMER_MILLIS - delta);
        }
    }

    /**
     * The parameter sets maxRetryCount only; retryCount keeps its count, and the limit is checked
     * on the next click.
     */
    public void setMaxRetryCount(int retryCount, Runnable onMaxRetry) {
        maxRetryCount = retryCount;
        this.onMaxRetry = onMaxRetry;
    }

    public void release() {
        // Cancelling also stops onFinish, so the button keeps its current label and disabled
        // state; timer is null when no countdown runs.
        if (timer != null) timer.cancel();
    }

    private void onAction() {
        if (action.isEnabled()) {
            if (phoneNumber != null && TextUtils.isEmpty(phoneNumber.getText())) {
                phoneNumber.requestFocus();
                XDView.alert(action.getContext(), "กรุณากรอกหมายเลขโทรศัพท์");
            } else if (maxRetryCount > 0 && retryCount >= maxRetryCount) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                if (onMaxRetry != null) onMaxRetry.run();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                doAction();
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(action.getContext())
                        .setTitle("ไม่ได้รับรหัสยืนยัน?")
                        .setMessage("你可以选择重新发送验证码，或者选择跳过手机验证，但是跳过手机验证，你的账号将有巨大的被盗风险，建议你再次尝试，或者使用第三方账号登录。")
                        .setPositiveButton("ส่งต่อไป", dialogListener)
                        .setNeutralButton("ข้ามไป", dialogListener)
                        .setNegativeButton("กลับ", dialogListener)
                        .show();
            } else doAction();
        }
    }

    private void doTimer(long millis) {
        // The extra 100 ms and the rounding give whole-second labels: a 60000 ms countdown starts
        // at about 60100, shown as round(60.1) = 60s, and about 59100 later shows 59s. onFinish
        // re-enables the button and clears timer, so release then has nothing to cancel.
        this.timer = new CountDownTimer(millis + 100, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                action.setText(Math.round(millisUntilFinished / 1000f) + "s");
            }

            @Override
            public void onFinish() {
                action.setText("ส่งซ้ำ");
                action.setEnabled(true);
                timer = null;
            }
        };
        this.timer.start();
    }

    private void doAction() {
        // Disabled at once so that onAction ignores further clicks until a reply arrives.
        action.setEnabled(false);
        action.setText("กำลังดึงข้อมูล...");
        final String url = "https://auth.sample-game.example/apimob/get_mobile_verify_code";
        RequestParams params = new RequestParams();
        if (this.phoneNumber == null) {
            params.put("type", "login");
            params.put("user_id", uid);
        } else {
            String countryCode = this.countryCode.getText().toString();
            // An empty country code field falls back to its hint text.
            if (TextUtils.isEmpty(countryCode)) countryCode = this.countryCode.getHint().toString();
            String phoneNumber = this.phoneNumber.getText().toString();
            params.put("type", "register");
            params.put("area_code", countryCode);
            params.put("mobile", phoneNumber);
        }
        params.put("client_id", XDPlatform.getAppid());
        XDHTTPService.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject obj) {

                // Counted for every JSON object reply, whatever its status; the toast shows only
                // when status is true, but the send time and countdown are set either way.
                retryCount++;

                Log.d("get_mobile_verify_code", "onResponse: " + obj);
                if (obj.optBoolean("status")) Toast.makeText(action.getContext(), "ส่งรหัสยืนยันแล้ว กรุณาตรวจสอบ", Toast.LENGTH_SHORT).show();
                lastSentRealtime = SystemClock.elapsedRealtime();
                doTimer(TIMER_MILLIS);
            }

            @Override
            public void onFailure(Throwable e, JSONObject obj) {
                Log.d("get_mobile_verify_code", "onError: " + obj);
                // A failure with a JSON body re-enables resending at once, with no countdown and
                // no retry counted, and shows error_description when present.
                action.setText("ส่งซ้ำ");
                action.setEnabled(true);
                if (obj != null && obj.has("error_description"))
                    XDView.alert(action.getContext(), obj.optString("error_description"));
            }

            @Override
            public void onFailure(Throwable e) {
                // An answer that is not a JSON object, such as a gateway's error page, ends here.
                action.setText("ส่งซ้ำ");
                action.setEnabled(true);
            }
        });
    }

}
