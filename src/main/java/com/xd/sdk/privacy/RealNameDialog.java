/*
 * Shows a real-name verification form as a dialog and reports the outcome as a result code through
 * an OnResultListener. checkRealName reads a login response. When authoriz_state is "0", it either
 * opens this dialog directly (strict 1 or 3) or first shows a softer prompt that can lead to it;
 * otherwise it reports login success at once. onSubmit checks the two fields, shows a progress bar
 * and sends them through RealNameHelper.fetch, then either closes on success or alerts on failure.
 * The caller's strict value picks the texts, decides whether closing cancels or succeeds, and sets
 * the buttons of the exit prompt.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.Certify;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.DensityUtil;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameDialog extends XDDialog {
    private static final String TAG = RealNameDialog.class.getSimpleName();
    /**
     * Token sent with the form; both the submit button and the keyboard action pass it to
     * onSubmit.
     */
    private String accessToken =  "";
    private boolean isTmp = false;
    private boolean isRegistering = false;
    /**
     * Mode chosen by the caller: 1 and 3 treat skipping verification as a cancel, 2 lets the close
     * button report success with no prompt, and any other value shows a softer prompt whose
     * confirm reports success.
     */
    private int strict=0;

    /**
     * Only stores its arguments; the layout and its views exist only after onCreate runs when the
     * dialog is shown.
     */
    public RealNameDialog(Context context, String access_token, boolean is_tmp,boolean is_registering, OnResultListener onResultListener,int strict_mode) {
        super(context);
        accessToken = access_token;
        this.onResultListener = onResultListener;
        this.isTmp = is_tmp;
        this.isRegistering = is_registering;
        this.strict=strict_mode;
    }

    /**
     * Receives the result code; the close handlers skip it when it is null.
     */
    private OnResultListener onResultListener;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "xdsdk__page_real_name_content"));
        // INVISIBLE hides the back control but keeps its space in the layout.
        findViewById("back").setVisibility(View.INVISIBLE);

        final TextView name = (TextView) findViewById("name");
        final TextView id_number = (TextView) findViewById("id_number");
        final Button submit = (Button) findViewById("submit");

        // Any editor action on the ID field, such as the keyboard's done key, submits the form;
        // returning true marks the action as handled.
        id_number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSubmit(accessToken, isTmp);
                return true;
            }
        });

        // The title depends only on whether the dialog follows a fresh registration.
        if(isRegistering){
            ((TextView)findViewById("title")).setText("注册成功");
        }else{
            ((TextView)findViewById("title")).setText("การตรวจสอบชื่อจริงที่ปลอดภัย");
        }

        ((TextView)findViewById("content")).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Modes 1 and 3 get the longer notice about required identity verification; every other
        // mode gets the shorter one.
        if(strict==1||strict==3){
            ((TextView)findViewById("content")).setText("你的账号尚未通过实名认证\n根据文化部《网络游戏管理暂行办法》的相关要求，游戏用户需使用有效身份证件进行实名认证。海外用户请联系【心动客服】进行人工认证。");
        }else {
            ((TextView) findViewById("content")).setText("ตามข้อกำหนดที่เกี่ยวข้องของ  《มาตรการชั่วคราวสำหรับการบริหารเกมออนไลน์》");
        }
        // Pulls the form up with a negative top margin of 10 dp; the cast requires the form's
        // parent to be a FrameLayout, otherwise a ClassCastException is thrown.
        FrameLayout.LayoutParams t =(FrameLayout.LayoutParams)findViewById("form_content").getLayoutParams();
        t.topMargin= DensityUtil.dp2px(getContext(),-10);
        // Setting the params again makes the view lay itself out with the changed margin.
        findViewById("form_content").setLayoutParams(t);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(accessToken, isTmp);
            }
        });
        findViewById("close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 2 closes without asking and reports success, so the game goes on
                // unverified.
                if(strict ==2){
                    if (onResultListener != null) {
                        onResultListener.onResult(Constants.XD_ACTION_RET_LOGIN_SUCCESS, "");
                    }
                    dismiss();
                }else {
                    //提示文本
                    String title="";
                    // Mode 1 gets a stronger warning; every other mode gets a note that some
                    // features may be affected.
                    if(strict==1){
                        title="ผู้ใช้ที่ไม่มีการตรวจสอบชื่อจริงจะไม่สามารถเล่นได้ตามปกติ ยืนยันที่จะออก?";
                    }else {
                        title = "未进行实名认证可能会影响部分游戏功能的体验。";
                    }
                    XDView.alert(
                            title,
                            "",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming the prompt leaves verification: modes 1 and 3
                                    // report a cancel, other modes report success, and the form is
                                    // dismissed either way.
                                    if (onResultListener != null) {
                                        if(strict==1||strict==3) {
                                            onResultListener.onResult(Constants.XD_ACTION_RET_LOGIN_CANCEL, "Real name verify cancel.");
                                        }else {
                                            onResultListener.onResult(Constants.XD_ACTION_RET_LOGIN_SUCCESS, "");
                                        }
                                    }
                                    dismiss();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                // Empty handler, so this form stays open for another try.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            },
                            strict==1?"ออก":(strict==3?"กลับสู่เกมส์":"เข้าสู่เกม"),
                            strict==1?"รับรองต่อไป":"ไปที่การรับรองความถูกต้อง");
                }

            }
        });
    }

    /**
     * Reads both fields from the views again. An empty name is reported before an empty ID, and a
     * request is sent only when both are non-empty.
     */
    private void onSubmit(String accessToken, boolean isTmp) {
        final TextView name = (TextView) findViewById("name");
        final TextView id_number = (TextView) findViewById("id_number");
        final String nameText = name.getText().toString();
        final String idText = id_number.getText().toString();
        if (TextUtils.isEmpty(nameText)) {
            XDView.alert(getContext(), "กรุณากรอกชื่อจริงของคุณ");
        } else if (TextUtils.isEmpty(idText)) {
            XDView.alert(getContext(), "กรุณากรอกข้อมูลใบรับรองที่แท้จริงและถูกต้อง");
        } else {
            // The progress bar stays up until one of the callbacks below dismisses it.
            XDPlatform.showProgressBar(getContext());
            RealNameHelper.fetch(nameText, idText, accessToken, isTmp, new Callback() {
                @Override
                public void onSuccess(Object... params) {
                    Log.i(TAG, XDPlatform.buildMessage(""));
                    // When a TapTap session exists, the same name and ID are also sent to Certify;
                    // its result is ignored and the dialog does not wait for it.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        Certify.certify(nameText, idText, new Certify.ICertifyCallback() {
                            @Override
                            public void certifyInfo(boolean success, Throwable tr) {

                            }
                        });
                    }
                    // Success is reported before the progress bar and the dialog are closed.
                    onResultListener.onResult(Constants.XD_ACTION_RET_LOGIN_SUCCESS, "");
                    XDPlatform.dismissProgressBar();
                    dismiss();
                }

                @Override
                public void onFailure(Object... params) {
                    Log.e(TAG, XDPlatform.buildMessage("รับรองความถูกต้องล้มเหลว"));
                    XDPlatform.dismissProgressBar();
                    String msg="รับรองความถูกต้องล้มเหลว";
                    // The first parameter becomes the message only when it is a String.
                    // RealNameHelper passes either a fixed network message or the server's
                    // error_description; with no such key, that is an empty string, which replaces
                    // the default text.
                    if(null!=params && params.length>0 && params[0] instanceof String){
                          msg= (String) params[0];
                    }
                    XDView.alert(getContext(), msg);
                }
            });
        }
    }

    /**
     * Shortcut with isTmp and isRegistering both false.
     */
    public static void checkRealName(final Context context,
                                     final JSONObject data,
                                     OnResultListener onResultListener,int strict) {
        checkRealName(context, data, false, false, onResultListener,strict);
    }

    public static void checkRealName(final Context context,
                                     final JSONObject data,
                                     final boolean isRegistering,
                                     final OnResultListener onResultListener,int strict) {

        // isTmp is always false on this path.
        checkRealName(context, data, false, isRegistering, onResultListener,strict);
    }

    public static void checkRealName(final Context context,
                                     final JSONObject data,
                                     final boolean isTmp,
                                     final boolean isRegistering,
                                     final OnResultListener onResultListener,final int strict) {
        try {
            // Only an authoriz_state of "0" starts verification; a missing key or any other value
            // reports login success at once.
            if (data.has("authoriz_state") && data.getString("authoriz_state").equals("0")) {
                final String token;
                // Prefers the token from the response and otherwise falls back to the current
                // XDUser token.
                if (data.has("access_token")) {
                    token = data.getString("access_token");
                }else{
                    token = XDUser.getUser().getToken();
                }
                // The dialog is built and shown on the current activity's UI thread, but it is
                // still created with the context that was passed in.
                ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Modes 1 and 3 open the form directly. Other modes first offer a
                            // choice: enter the game, which reports success, or go to
                            // verification, which opens the form.
                            if(strict==1||strict==3) {
                                RealNameDialog realNameDialog = new RealNameDialog(context, token, isTmp, isRegistering, onResultListener,strict);
                                realNameDialog.show();
                            }else {
                                XDView.alert(
                                        "บัญชีของคุณไม่ผ่านการยืนยันชื่อจริง ซึ่งอาจส่งผลต่อประสบการณ์ของฟังก์ชั่นเกมบางอย่าง",
                                        "",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (null != onResultListener) {
                                                    onResultListener.onResult(Constants.XD_ACTION_RET_LOGIN_SUCCESS, "");
                                                }
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                RealNameDialog realNameDialog = new RealNameDialog(context, token, isTmp, isRegistering, onResultListener,strict);
                                                realNameDialog.show();
                                            }
                                        },

                                        "เข้าสู่เกม",
                                        "ไปที่การรับรองความถูกต้อง");
                            }
                        } catch (Exception ex) {
                            // Exceptions while building or showing the UI are only printed, and no
                            // result reaches the listener.
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                onResultListener.onResult(Constants.XD_ACTION_RET_LOGIN_SUCCESS, "");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            // A response that cannot be read as expected reports login failure.
            onResultListener.onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, "Real name verify failed.");
        }
    }

    /**
     * Opens the form on demand for the current user, using the user's token and the guest flag as
     * isTmp. It always uses mode 3, so closing the form reports a cancel.
     */
    public static void openRealName(){
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    RealNameDialog realNameDialog = new RealNameDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), XDUser.getUser().isGuester(), false, new OnResultListener() {
                        @Override
                        public void onResult(int what, String msg) {
                            // Maps the dialog's login codes to real-name codes: login success
                            // becomes real-name success, and a cancel or any other code becomes
                            // failure with its message.
                            if(what==Constants.XD_ACTION_RET_LOGIN_SUCCESS){
                                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_SUCCESS, "");
                            }else {
                                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, msg);
                            }
                        }
                    },3);

                    realNameDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // valueOf turns a null exception message into the text "null" rather than
                    // passing null.
                    XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, String.valueOf(ex.getMessage()));

                }
            }
        });
    }


}
