/*
 * Builds and switches the account pages of one SDK dialog: password login, two-step verification,
 * account binding, registration, user center and the third-party sign-in launches. Each show
 * method calls setView with a layout and an animation, looks up that layout's widgets through
 * Res.id, wires listeners that call back into sibling show methods or XDPlatform/XDCore, then
 * calls setUpCloseButton and show, so the pages form a navigation graph inside one view. State
 * shared across pages lives in static flags on XDPlatform (isBinding, isIn3rdActivity,
 * isNeedCallback) and in XDUser. Native QQ, WeChat and TapTap sign-in show a progress bar first
 * and start the external login 500 ms later.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.LoginEntries.LoginEntriesUtils;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

public class XDView  extends XDViewCore
{
    /**
     * Timestamps of the last five hint-button taps, oldest first, kept in a static array so every
     * instance shares it. onClickHintView shifts this window and resets it after a trigger.
     */
    private static long [] mHints = new long[5];
    public static final String TAG = XDView.class.getSimpleName();
    public XDView(Context context)
    {
        super(context);
    }

    public XDView(Context context, Boolean landscape){
        super(context,landscape);
    }

    /**
     * Shows the second-factor page for a login that needs a code. Both the keyboard action on the
     * code field and the submit button call submitTwoAuth with the same field. Back rebuilds the
     * login page with the username and password passed in, so the user does not have to type them
     * again.
     */
    public void showTwoAuth(final String uid, String phoneNumber, final String username, final String password) {
        setView(Res.layout("xdsdk__twoauth"), AnimationEnum.PUSH);

        TextView phone = (TextView) findViewById(Res.id("phone_number"));
        final TextView code = (TextView) findViewById(Res.id("code"));
        Button action = (Button) findViewById(Res.id("action"));

        Button submit = (Button) findViewById(Res.id("submit"));

        new VerificationHelper(action, uid);

        phone.setText(phoneNumber);
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                submitTwoAuth(code);
                return true;
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTwoAuth(code);
            }
        });
        View back = findViewById(Res.id("back"));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogin(AnimationEnum.POP, username, password);
            }
        });
        View close = findViewById(Res.id("close"));
        // The tag is set before setUpCloseButton runs, so anything that method reads from the
        // close view's tag already sees the page name.
        close.setTag("Login");

        setUpCloseButton();
        show();
    }




    /**
     * Entry point with no arguments: pushes the login page with empty credential fields, through
     * the two overloads below.
     */
    @Override
    public void showLogin()
    {
        showLogin(AnimationEnum.PUSH);
    }

    @Override
    public void showLogin(AnimationEnum anim) {
        // Null credentials leave both fields empty, because TextView.setText treats null as empty
        // text.
        showLogin(anim, null, null);
    }


    /**
     * Builds the password login page and decides which sign-in options appear from XDPlatform's
     * hide flags and whether a WeChat app id is set. Every button shares one listener that checks
     * the legal checkbox first and then dispatches on the view id. The keyboard action on either
     * credential field submits directly, without the checkbox check.
     */
    public void showLogin(AnimationEnum anim, String usernameValue, String passwordValue)
    {
        setView(Res.layout("login"), anim);

        final Button forgetPassword = (Button)findViewById(Res.id("forget_password"));
        final Button switcher = (Button)findViewById(Res.id("switchToRegister"));
        final ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
        backButton.setVisibility(View.VISIBLE);

        final Button login = (Button)findViewById(Res.id("loginButton"));
        ImageView logo = (ImageView)findViewById(Res.id("xd_logo"));
        final ImageButton qq = (ImageButton)findViewById(Res.id("qqLogin"));
        final ImageButton vc = (ImageButton)findViewById(Res.id("verycdLogin"));
        final ImageButton vc2 = (ImageButton)findViewById(Res.id("verycd"));
        final ImageButton wx = (ImageButton)findViewById(Res.id("weixinLogin"));
        final ImageButton guest = (ImageButton)findViewById(Res.id("youke"));

        EditText username = (EditText) findViewById(Res.id("username"));
        EditText password = (EditText) findViewById(Res.id("password"));
        CheckBox legal = (CheckBox) findViewById(Res.id("legal_check"));

        username.setText(usernameValue);
        password.setText(passwordValue);

        LinearLayout leagalLinearLayout = (LinearLayout)findViewById(Res.id("legal_ll"));
        LinearLayout guestLoginLinearLayout = (LinearLayout)findViewById(Res.id("guest_loging_ll"));
        LinearLayout otherLoginTypeLinearLayout = (LinearLayout)findViewById(Res.id("other_login_type_ll"));
        View hintButton =  findViewById(Res.id("hint_button"));
        //如果隐藏了verycd 
        if(XDPlatform.getInstance().isHideVC()) {
            vc.setVisibility(View.GONE);
            vc2.setVisibility(View.GONE);
        }else {
            vc.setVisibility(View.VISIBLE);
            vc2.setVisibility(View.VISIBLE);
        }
        //如果隐藏微信登录，或者微信ID不存在
        if(XDPlatform.getInstance().isHideWX()|| XDCore.getWXAppId().equals(""))
            wx.setVisibility(View.GONE);
        //如果隐藏QQ登录
        if(XDPlatform.getInstance().isHideQQ())
            qq.setVisibility(View.GONE);

        // && binds tighter than ||, so this reads (WeChat shown) || (QQ shown). For example,
        // hideWX=true and hideQQ=false takes the first branch: the legal row turns invisible and
        // the guest row is removed. Only when both are hidden does the page fall back to
        // password-only mode, with no back button, no third-party row, and a guest button
        // controlled by isHideGuester.
        if (!XDPlatform.getInstance().isHideWX()&& !XDCore.getWXAppId().equals("")|| !XDPlatform.getInstance().isHideQQ()){
            // INVISIBLE keeps the row's space in the layout, while GONE on the guest row gives its
            // space away.
            leagalLinearLayout.setVisibility(View.INVISIBLE);
            guestLoginLinearLayout.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            otherLoginTypeLinearLayout.setVisibility(View.GONE);
            if (XDPlatform.getInstance().isHideGuester()){
                guest.setVisibility(View.GONE);
            } else {
                guest.setVisibility(View.VISIBLE);
            }

            if (XDPlatform.getLandscape()) {
                logo.setVisibility(View.GONE);

                LinearLayout loginTableLinearLayout = (LinearLayout)findViewById(Res.id("login_table_ll"));
                LinearLayout.LayoutParams loginTableLinearLayoutLayoutParams = (LinearLayout.LayoutParams) loginTableLinearLayout.getLayoutParams();
                // These margins are raw pixels, not converted through DensityUtil.dp2px as the
                // user center's margins are. The params object is changed in place before show, so
                // it takes effect on the first layout pass.
                loginTableLinearLayoutLayoutParams.setMargins(28,0,28,0);
            } else {
                logo.setVisibility(View.VISIBLE);
            }
        }

        // Shared click handler for every control on this page. The legal checkbox is consulted
        // even when its row was made invisible above, so an unchecked box blocks every button,
        // back and hint included, with an alert.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if (!legal.isChecked()) {
                    alert(v.getContext(), "ก่อนเข้าเกม โปรดอ่านและยอมรับ 《คำชี้แจงสิทธิ์ส่วนบุคคลของผู้ใช้》。", "เคล็ดลับการดำเนินงาน", null, null, "กลับ", null);
                    return;
                }

                int id = v.getId();

                if(id == Res.id("switchToRegister"))
                {
                    showRegister(false);
                }
                else if (id == Res.id("forget_password")) {
                    openWebView("https://auth.account-portal.example/forget_pass/");
                }
                else if(id == Res.id("loginButton"))
                {
                    submitLogin(username, password);
                }
                else if(id == Res.id("qqLogin")) {
                    // In emulator-pay mode, QQ and WeChat go through XDPlatform's own screens, an
                    // opened login view and a QR code, instead of the in-dialog flows.
                    if (XDCore.isEmulatorPay()) {
                        XDPlatform.getInstance().openLoginViewAndQQ();
                    } else {
                        showQQLogin(false);
                    }
                }
                else if(id == Res.id("verycdLogin") || id == Res.id("verycd"))
                {
                    showVCLogin(false);
                }
                else if(id == Res.id("weixinLogin"))
                {
                    if (XDCore.isEmulatorPay()){
                        XDPlatform.getInstance().openWechatQRCode();
                    } else {
                        showWXLogin(context_);
                    }
                }
                else if (id == Res.id("back")) {
                    // Dismisses this dialog first, asks XDPlatform to open its login entry again
                    // with the stored listener, and only then finishes the hosting activity.
                    XDView.this.dismiss();
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                    finishContainerActivity();
                }
                else if (id == Res.id("youke")){
                    checkGuester();
                }
                else if (id == Res.id("hint_button")){
                    onClickHintView();
                }
            }
        };



        // Any editor action submits, whatever actionId is. It returns false only for a non-null
        // ENTER key event, leaving that key to default handling; IME actions with a null event are
        // consumed.
        TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() {

            @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
                submitLogin(username, password);
                return (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER);
            }
        };

        View legalInfoTextView = findViewById(Res.id("legal_info"));

        legalInfoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                XDView.openWebView("http://www.xd.com/privacy");
            }
        });

        username.setOnEditorActionListener(action);
        password.setOnEditorActionListener(action);

        switcher.setOnClickListener(listener);
        login.setOnClickListener(listener);
        qq.setOnClickListener(listener);
        vc.setOnClickListener(listener);
        vc2.setOnClickListener(listener);
        wx.setOnClickListener(listener);
        backButton.setOnClickListener(listener);
        forgetPassword.setOnClickListener(listener);
        guest.setOnClickListener(listener);
        hintButton.setOnClickListener(listener);
        setUpCloseButton();
        show();
    }

    /**
     * Uses the entry-grid binding page when TapTap is enabled, otherwise the classic binding form
     * built on the login layout.
     */
    @Override
    public void showBind(boolean showBack) {
        if(XDPlatform.getInstance().isUseTapTap()){
            showBindWithTapTap(AnimationEnum.PUSH, showBack);
        } else {
            showBind(AnimationEnum.PUSH, showBack);
        }

    }

    /**
     * Reuses the login layout as an account-upgrade form. XDPlatform.isBinding is set to true
     * before the layout is built, so submitLogin and the third-party flows started here can tell
     * that they are binding a guest. Unlike showLogin, there is no legal-checkbox check and no
     * guest entry, and clicks go through an XDClickProxy.
     */
    @Override
    public void showBind(AnimationEnum anim, boolean showBack)
    {
        XDPlatform.isBinding = true;
        setView(Res.layout("login"), anim);

        final Button forgetPassword = (Button)findViewById(Res.id("forget_password"));
        final Button switcher = (Button)findViewById(Res.id("switchToRegister"));
        final ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
        if (showBack) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
        final Button login = (Button)findViewById(Res.id("loginButton"));
        // Relabels the login button as an account upgrade; the button still calls submitLogin.
        login.setText("อัปเกรดบัญชี");
        final ImageButton qq = (ImageButton)findViewById(Res.id("qqLogin"));
        final ImageButton vc = (ImageButton)findViewById(Res.id("verycdLogin"));
        final ImageButton wx = (ImageButton)findViewById(Res.id("weixinLogin"));

        EditText username = (EditText) findViewById(Res.id("username"));
        EditText password = (EditText) findViewById(Res.id("password"));

        LinearLayout leagalLinearLayout = (LinearLayout)findViewById(Res.id("legal_ll"));
            LinearLayout guestLoginLinearLayout = (LinearLayout)findViewById(Res.id("guest_loging_ll"));
        LinearLayout otherLoginTypeLinearLayout = (LinearLayout)findViewById(Res.id("other_login_type_ll"));

        if(XDPlatform.getInstance().isHideVC())
            vc.setVisibility(View.GONE);
        if(XDPlatform.getInstance().isHideWX()|| XDCore.getWXAppId().equals(""))
            wx.setVisibility(View.GONE);
        if(XDPlatform.getInstance().isHideQQ())
            qq.setVisibility(View.GONE);

        // The third-party row is always shown here, even when every entry inside it has been
        // hidden, and the legal and guest rows are always suppressed.
        otherLoginTypeLinearLayout.setVisibility(View.VISIBLE);

        leagalLinearLayout.setVisibility(View.INVISIBLE);
        guestLoginLinearLayout.setVisibility(View.GONE);


        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                int id = v.getId();


                if(id == Res.id("switchToRegister"))
                {
                    // Passing true tells the register page it was opened from binding, which
                    // setUpBackButton receives.
                    showRegister(true);
                }
                else if (id == Res.id("forget_password")) {
                    openWebView("https://auth.account-portal.example/security/forget_pass/");
                }
                else if(id == Res.id("loginButton"))
                {
                    submitLogin(username, password);
                }
                else if(id == Res.id("qqLogin"))
                {
                    showQQLogin(true);
                }
                else if(id == Res.id("verycdLogin"))
                {
                    showVCLogin(true);
                }
                else if(id == Res.id("weixinLogin"))
                {
                    showWXLogin(v.getContext());
                }
                else if (id == Res.id("back")){
                    // The binding mode flag is cleared before leaving, so later logins are not
                    // treated as binds.
                    XDPlatform.isBinding = false;
                    showUserCenter();
                }
            }
        };

        TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
                submitLogin(username, password);
                return (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER);
            }
        };

        username.setOnEditorActionListener(action);
        password.setOnEditorActionListener(action);

        // One proxy instance wraps the listener for every button, so any state the proxy keeps is
        // shared by all of them.
        XDClickProxy clickProxy = new XDClickProxy(listener);
        switcher.setOnClickListener(clickProxy);
        login.setOnClickListener(clickProxy);
        qq.setOnClickListener(clickProxy);
        vc.setOnClickListener(clickProxy);
        wx.setOnClickListener(clickProxy);
        backButton.setOnClickListener(clickProxy);
        forgetPassword.setOnClickListener(clickProxy);

        setUpCloseButton();
        show();
    }

    /**
     * Builds a binding page of up to three icon slots from XDPlatform's login-entry order. The
     * hide flags and the entry sequence go into a LoginEntriesUtils.Config, with "GUEST_LOGIN"
     * excluded, and resolveLoginEntriesSequence turns them into an ordered Entry array. Each
     * filled slot stores its Entry as the view tag, and the click listener dispatches on that tag.
     */
    public void showBindWithTapTap(AnimationEnum anim, boolean showBack) {
        XDPlatform.isBinding = true;
        setView(Res.layout("xdsdk_bind_without_xd"), anim);
        int[] sets = new int[]{Res.id("bind_entry_first"), Res.id("bind_entry_second"), Res.id("bind_entry_third")};
        int centerId = Res.id("bind_entry_center");
        LoginEntriesUtils.Config config = new LoginEntriesUtils.Config();
        // TapTap is hidden only when TapTap use is off. Since showBind routes here only when it is
        // on, this is normally false.
        config.hideTapTap = !XDPlatform.getInstance().isUseTapTap();
        config.hideWX = XDPlatform.getInstance().isHideWX();
        config.hideQQ = XDPlatform.getInstance().isHideQQ();
        config.hideGuester = XDPlatform.getInstance().isHideGuester();
        config.loginEntriesSequence = XDPlatform.getInstance().getLoginEntries();
        config.withoutEntries = new String[] { "GUEST_LOGIN" };
        Entry[] entries = LoginEntriesUtils.resolveLoginEntriesSequence(config);

        ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
        if (showBack) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                int id = v.getId();

                // This check and the tag check below both run. The back view also triggers an
                // entry flow only if it carries an Entry tag.
                if (id == Res.id("back")){
                    XDPlatform.isBinding = false;
                    showUserCenter();
                }
                if (v.getTag() != null && v.getTag() instanceof Entry) {
                    Entry entry = (Entry)v.getTag();
                    switch (entry) {
                        case WECHAT:
                            showWXLogin(v.getContext());
                            break;
                        case QQ:
                            showQQLogin(true);
                            break;
                        case TAPTAP:
                            // The cast requires the slot's context to be an Activity; any other
                            // context throws ClassCastException.
                            showTapTapLogin((Activity)v.getContext());
                            break;
                        case XINDONG:
                            // The SDK's own account entry falls back to the classic binding form,
                            // with back shown.
                            showBind(AnimationEnum.PUSH, true);
                            break;
                    }

                }
            }
        };

        XDClickProxy clickProxy = new XDClickProxy(listener);
        if(entries != null){
            // At most three slots are filled, so five resolved entries use only the first three. A
            // null array leaves every slot untouched.
            for (int i = 0; i < Math.min(entries.length, sets.length); i++) {
                ImageButton ib = (ImageButton) findViewById(sets[i]);
                // With exactly one entry, the single icon goes to the center slot instead of the
                // first slot. The loop then runs only for i=0.
                if(entries.length == 1) {
                    ib = (ImageButton) findViewById(centerId);
                }
                switch (entries[i]) {
                    case WECHAT:
                        // Indexes 0 and 1 get the "center" style of drawable and index 2 the
                        // "bottom" style. For example, the third entry in [QQ, WECHAT, TAPTAP]
                        // gets xdsdk_login_bottom_taptap.
                        ib.setImageResource(Res.drawable(i < 2?"xdsdk_login_center_wechat" : "xdsdk_login_bottom_wechat"));
                        ib.setTag(Entry.WECHAT);
                        break;
                    case QQ:
                        ib.setImageResource(Res.drawable(i < 2?"xdsdk_login_center_qq": "xdsdk_login_bottom_qq"));
                        ib.setTag(Entry.QQ);
                        break;
                    case TAPTAP:
                        ib.setImageResource(Res.drawable(i < 2?"xdsdk_login_center_taptap" : "xdsdk_login_bottom_taptap"));
                        ib.setTag(Entry.TAPTAP);
                        break;
                    case XINDONG:
                        ib.setImageResource(Res.drawable(i < 2?"xdsdk_login_center_xindong" : "xdsdk_login_bottom_xindong"));
                        ib.setTag(Entry.XINDONG);
                        break;
                    case GUEST:
                        ib.setImageResource(Res.drawable(i < 2? "xdsdk_login_center_guest": "xdsdk_login_bottom_guest"));
                        ib.setTag(Entry.GUEST);
                        break;
                }
                // Only filled slots are made visible here; slots without an entry keep whatever
                // visibility the layout gives them.
                ib.setVisibility(View.VISIBLE);
                ib.setOnClickListener(clickProxy);
            }
        }
        backButton.setOnClickListener(clickProxy);
        // Add close button
        setUpCloseButton();
        show();
    }


    /**
     * Phone-number registration page. The country-code field drives a "+" prefix label,
     * VerificationHelper works from the action view and the country-code and phone fields, and
     * submit requires the legal checkbox before calling the five-field submitRegister.
     * isFromBindView only decides how setUpBackButton configures back.
     */
    @Override
    public void showRegister(Boolean isFromBindView)
    {
        setView(Res.layout("xdsdk__page_register"), AnimationEnum.PUSH);

        final EditText username = (EditText) findViewById(Res.id("username"));
        final EditText password = (EditText) findViewById(Res.id("password"));
        final EditText countryCode = (EditText) findViewById(Res.id("country_code"));
        final EditText phoneNumber = (EditText) findViewById(Res.id("phone_number"));
        final EditText code = (EditText) findViewById(Res.id("code"));

        final TextView plus = (TextView) findViewById(Res.id("plus"));
        TextView action = (TextView) findViewById(Res.id("action"));

        countryCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The plus sign appears only while a country code is typed; null clears the label
                // when the field is emptied.
                plus.setText(editable.length() > 0 ? "+" : null);
            }
        });

        VerificationHelper helper = new VerificationHelper(action, countryCode, phoneNumber);
        // The runnable, when the helper invokes it, switches to the username/password registration
        // layout and carries over what the user has already typed.
        helper.setMaxRetryCount(999,new Runnable() {
            @Override
            public void run() {
                showRegister_(isFromBindView, username.getText().toString(), password.getText().toString());
            }
        });
        findViewById(Res.id("submit")).setOnClickListener(new View.OnClickListener() {
            // The checkbox is looked up once, when this listener is created, which is after
            // setView has built the page.
            private CheckBox legal = (CheckBox) findViewById(Res.id("legal_check"));

            @Override
            public void onClick(View view) {
                if (!legal.isChecked()) {
                    alert(view.getContext(), "โปรดอ่านและยอมรับ 《ข้อตกลงผู้ใช้และนโยบายความเป็นส่วนตัว》", "เคล็ดลับการดำเนินงาน", null, null, "กลับ", null);
                    return;
                }

                submitRegister(username, password, countryCode, phoneNumber, code);
            }
        });

        findViewById(Res.id("legal_info1")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                XDView.openWebView("http://www.xd.com/agreement/");
            }
        });

        findViewById(Res.id("legal_info2")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                XDView.openWebView("http://www.xd.com/contract/");
            }
        });


        View close = findViewById(Res.id("close"));
        close.setTag("Register");

        setUpBackButton(isFromBindView);

        setUpCloseButton();
        show();
    }

    /**
     * Username/password/confirm registration, reached from the phone registration page with the
     * typed credentials. It is shown with a null animation, and the keyboard action on any of the
     * three fields or the register button calls the three-field submitRegister.
     */
    private void showRegister_(Boolean isFromBindView, CharSequence un, CharSequence pw) {
        setView(Res.layout("register"), null);

        final EditText username = (EditText) findViewById(Res.id("reg_username"));
        final EditText password = (EditText) findViewById(Res.id("reg_password"));
        final EditText confirm = (EditText) findViewById(Res.id("reg_confirm"));

        username.setText(un);
        password.setText(pw);

        final Button securityButton= (Button) findViewById(Res.id("securityState"));
        final CheckBox checkBox = (CheckBox) findViewById(Res.id("register_checkbox"));

        View.OnClickListener viewActionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int id = v.getId();
                if (id ==  Res.id("securityState")) {
                    openWebView("http://www.xd.com/privacy");
                }
            }
        };

        securityButton.setOnClickListener(viewActionClickListener);
        TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
                submitRegister(username, password, confirm);
                return (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER);
            }
        };


        username.setOnEditorActionListener(action);
        password.setOnEditorActionListener(action);
        confirm.setOnEditorActionListener(action);
        final Button register = (Button) findViewById(Res.id("registerButton"));


        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegister(username, password, confirm);
            }
        });
        // The listener reacts only to changes, so the register button's first enabled state comes
        // from the layout. Checking the box enables it and unchecking disables it.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    register.setEnabled(true);
                }
                else
                {
                    register.setEnabled(false);
                }
            }
        });
        View close = findViewById(Res.id("close"));
        close.setTag("Register");

        setUpBackButton(isFromBindView);
        //Add close button
        setUpCloseButton();

        show();
    }


    /**
     * Any NullPointerException while the page is built, for instance when user data is missing, is
     * logged instead of thrown. Whatever setView already placed stays on screen.
     */
    @Override
    public void showUserCenter()
    {
        try {
            showUserCenter(AnimationEnum.POP);
        } catch (NullPointerException e) {
            Log.e("XDSDK", "Load user data failed.");
        }
    }

    /**
     * User center. It shows a default circular portrait, then for a non-guest user hides the
     * upgrade row, sets orientation-specific margins, fetches the auto-login URL and game name,
     * and loads the remote avatar. A guest keeps the upgrade row and the default portrait. Logout,
     * security and service each check the guest state again when clicked.
     */
    @Override
    public void showUserCenter(AnimationEnum anim)
    {
        setView(Res.layout("usercenter"), anim);
        final LinearLayout upgradeAcount = (LinearLayout)findViewById(Res.id("upgradeAcount"));
        Button logoutButton = (Button) findViewById(Res.id("logoutButton"));

        final ImageView portrait = (ImageView)findViewById(Res.id("userPortrait"));
        Bitmap bitmap = BitmapFactory.decodeResource(context_.getResources(), Res.drawable("xd_default_portrait"));

        // Placeholder portrait with an 8 dp border; the remote avatar replaces it later with a 2
        // dp border.
        portrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap, DensityUtil.dp2px(context_, 8f)));

        if(!XDUser.getUser().isGuester()) {
            upgradeAcount.setVisibility(View.GONE);

            LinearLayout security = (LinearLayout) findViewById(Res.id("security"));
            LinearLayout service = (LinearLayout) findViewById(Res.id("service"));
            LinearLayout leftLayout = (LinearLayout) findViewById(Res.id("leftLayout"));


            LinearLayout.LayoutParams securityLayoutParames = (LinearLayout.LayoutParams) security.getLayoutParams();
            LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();

            if (XDView.isLandscape) {
                securityLayoutParames.setMargins(0, DensityUtil.dp2px(context_, 31.5f), 0, 0);
                leftLayoutParams.setMargins(DensityUtil.dp2px(context_, 42f), DensityUtil.dp2px(context_, 45f), 0, 0);
                // In landscape, service receives the same LayoutParams object as security, so both
                // share the 31.5 dp top margin set just above.
                service.setLayoutParams(securityLayoutParames);
            } else {
                securityLayoutParames.setMargins(0, DensityUtil.dp2px(context_, 8f), 0, 0);
                leftLayoutParams.setMargins(0, DensityUtil.dp2px(context_, 8f), 0, 0);
                LinearLayout.LayoutParams logoutParams = (LinearLayout.LayoutParams) logoutButton.getLayoutParams();
                logoutParams.setMargins(0, DensityUtil.dp2px(context_, 50f), 0, 0);
                logoutButton.setLayoutParams(logoutParams);
                // In portrait, the logout button gets white text on the pay_submit background, 50
                // dp below the content.
                logoutButton.setTextColor(Color.parseColor("#FFFFFF"));
                logoutButton.setBackgroundResource(Res.drawable("pay_submit"));
            }


            security.setLayoutParams(securityLayoutParames);
            leftLayout.setLayoutParams(leftLayoutParams);

            XDLoginService.fetchAutoLoginUrl();
            XDLoginService.fetchGameName();
            TextView usernameView = (TextView) findViewById(Res.id("username"));

            String username = XDUser.getUserName();

            usernameView.setText(username);

            String uid = XDUser.getUser().getXdId();

            // Falls back to getID when the xdId is null or empty. The chosen id is appended to the
            // avatar request.
            if (uid == null || uid.length() ==0) {
                uid = XDUser.getUser().getID();
            }

            XDHTTPService.getImage("http://bbs.xd.com/ucenter/avatar.php?uid=" + uid, new XDHTTPService.bitmapHandler() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // Runs only on success; if the image cannot be fetched, the default portrait
                    // stays.
                    portrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap, DensityUtil.dp2px(context_, 2f)));
                }
            });
        }




        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A guest is warned that logging out may lose the account. The positive button
                // opens binding, and the negative button performs the logout.
                if (XDUser.getUser().isGuester()) {
                    alert(context_,
                            "ขณะนี้คุณกำลังใช้บัญชีนักท่องเที่ยว และข้อมูลบัญชีอาจสูญหายได้ง่ายหลังจากออกจากระบบ ขอแนะนำให้คุณผูกบัญชีของคุณ!",
                            "",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    XDView.this.showBind(true);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    XDUser.logout();
                                    XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                                    XDPlatform.getInstance().logout(new XDNotification.Logout() {
                                        @Override
                                        public void done() {
                                            XDPlatform.dismissProgressBar();
                                            // isNeedCallback false means one callback is due to be
                                            // replaced: the flag is reset to true and, on this
                                            // guest path, LOGIN_FAIL is reported instead of
                                            // LOGOUT_SUCCESS. XDView.close runs in either case,
                                            // after the progress bar is dismissed.
                                            if (!XDPlatform.isNeedCallback) {
                                                XDPlatform.isNeedCallback = true;
                                                XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, "");
                                            } else {
                                                XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
                                            }
                                            XDView.close();
                                        }
                                    });
                                }
                            },
                            "ผูกตอนนี้",
                            "ดำเนินการต่อเพื่อออก");
                        return;
                    }

                // Confirmation for a non-guest logout. The first listener is a no-op used for
                // cancel, and the logout runs from the second.
                alert(context_,
                        "คุณแน่ใจหรือไม่ว่าต้องการออก",
                        "",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                XDUser.logout();
                                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                                XDPlatform.getInstance().logout(new XDNotification.Logout() {
                                    @Override
                                    public void done() {
                                        XDPlatform.dismissProgressBar();
                                        // Same flag handling as the guest path, except that when
                                        // the flag was false no result is reported at all.
                                        if (!XDPlatform.isNeedCallback) {
                                            XDPlatform.isNeedCallback = true;
                                        } else {
                                            XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
                                        }
                                        XDView.close();
                                    }
                                });
                            }
                        },
                        "ยกเลิก",
                        "ยืนยัน");

            }
        });

        upgradeAcount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBind(true);
            }
        });

        LinearLayout securityButton= (LinearLayout)findViewById(Res.id("security"));
        LinearLayout serviceButton= (LinearLayout)findViewById(Res.id("service"));


        securityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are prompted to upgrade instead of opening the security page. The "later"
                // choice does nothing.
                if (XDUser.getUser().isGuester()) {
                    alert(context_,
                            "นักท่องเที่ยวต้องอัปเกรดบัญชีก่อน คุณต้องการอัปเกรดเลยหรือไม่",
                            "",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    XDView.this.showBind(true);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            },
                            "กำลังไปตอนนี้",
                            "ไว้ภายหลัง");
                    return;
                }
                openWebView("https://auth.account-portal.example/security/");
            }
        });

        serviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guest check as security, but a non-guest opens the page through openService
                // rather than openWebView.
                if (XDUser.getUser().isGuester()) {
                    alert(context_,
                            "นักท่องเที่ยวต้องอัปเกรดบัญชีก่อน คุณต้องการอัปเกรดเลยหรือไม่",
                            "",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    XDView.this.showBind(true);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            },
                            "กำลังไปตอนนี้",
                            "ไว้ภายหลัง");
                    return;
                }
                openService("https://auth.account-portal.example/service/");
            }
        });


        setUpCloseButton();
        show();

    }

    /**
     * Password changes are allowed only when the user's site value is the string "1".
     */
    private boolean canModifyPassord() {
        return XDUser.getUser().getSite().equals("1");
    }


    /**
     * Runs the QQ sign-in as an embedded web page inside this dialog. Back dismisses the dialog
     * and, if the flow started from the start view, reopens the platform login.
     */
    public void showQQLoginDirect(Boolean isFromStartView)
    {
        setView(Res.layout("little_web"));
        ImageButton switcher = (ImageButton)findViewById(Res.id("back"));
        switcher.setVisibility(View.VISIBLE);
        switcher.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        XDView.this.dismiss();
                        if(isFromStartView) {
                            XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                        }
                    }
                }
        );
        setUpWebView("https://auth.account-portal.example/oauth/qqwrap/true?scheme=jsios");
        show();
    }

    /**
     * Uses the native QQ client when it is installed, the QQ web flow is not forced, and a QQ app
     * id is configured; otherwise it opens the web login. isIn3rdActivity is set before leaving
     * the app.
     */
    @Override
    public void showQQLogin(Boolean isFromBindView)
    {

        if(QQAPIHelper.isQQClientAvailable(context_) && !XDPlatform.getInstance().isUseQQWeb() && !XDCore.getQqAppId().equals("")){
            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "รอการอนุญาต", false, false);
            XDPlatform.isIn3rdActivity = true;
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one, normally the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The login listener comes from QQAPIHelper, not from BaseUiListener.
                    QQAPIHelper.getQqApi().login(ActivityManager.getInstance().currentActivity(), "get_user_info", QQAPIHelper.getLoginListener(), true);

                }
            }, 500);


            return;
        }
        openWebView("https://auth.account-portal.example/oauth/sdk_qq_login", context_);
    }

    /**
     * Registers the TapTap callback each time it is called, shows a non-cancelable progress bar,
     * marks the third-party activity flag, and then requests public_profile login on the given
     * activity 500 ms later.
     */
    public void showTapTapLogin(final Activity activity){

        TapTapAPIHelper.INSTANCE.getLoginManager().registerCallback(TapTapAPIHelper.INSTANCE.getCallbackManager(),TapTapAPIHelper.INSTANCE.getCallback());
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "กำลังรอการอนุญาตแอป", false, false);
        XDPlatform.isIn3rdActivity = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TapTapAPIHelper.INSTANCE.getLoginManager().logInWithReadPermissions(activity,"public_profile");
            }
        }, 500);
    }

    /**
     * Shows the WeChat QR-code login as an embedded web page. Back behaves as in
     * showQQLoginDirect.
     */
    public void showWechatQRCode(Boolean isFromStartView) {
        setView(Res.layout("little_web"));
        ImageButton switcher = (ImageButton)findViewById(Res.id("back"));
        switcher.setVisibility(View.VISIBLE);

        switcher.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        XDView.this.dismiss();
                        if(isFromStartView) {
                            XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                        }
                    }
                }
        );
        setUpWebView("https://auth.account-portal.example/oauth/weixin_login?twoauth=xdsdk" );
        show();
    }

    @Override
    public void showVCLogin(Boolean isFromBindView)
    {
        openWebView("https://auth.account-portal.example/oauth/vcwrap?scheme=jsios");
    }

    /**
     * Creates the WeChat API on first use with the configured app id. If the app is installed and
     * web login is not forced, an app id equal to XDStartView.generalWxAppId is delegated to
     * XDPlatform.loginWithWX; any other id sends its own SendAuth request 500 ms later. Otherwise
     * a web login is opened, keyed by the SDK app id.
     */
    public void showWXLogin(Context ctx)
    {
        if(WXAPIHelper.getWxApi() == null){
            WXAPIHelper.init(ctx, XDCore.getWXAppId());
        }

        if(WXAPIHelper.getWxApi().isWXAppInstalled() && !XDPlatform.getInstance().isUseWXWeb()){
            if (XDCore.getWXAppId().equals(XDStartView.generalWxAppId)) {
                XDPlatform.getInstance().loginWithWX(ActivityManager.getInstance().currentActivity());
            } else {
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // This state value is sent with the request. If the receiver of the auth response
                // compares it, the two strings must match.
                req.state = "xdcompt";
                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "กำลังรอการอนุญาตแอป", false, false);
                XDPlatform.isIn3rdActivity = true;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                       WXAPIHelper.getWxApi().sendReq(req);
                    }
                }, 500);

            }
            return;
        }

        openWebView("https://auth.account-portal.example/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId(), ctx);
    }

    /**
     * A guest id is read from local storage for the platform app id. An empty id requests a new
     * guest user from the server; a stored id is checked through XDPlatform instead.
     */
    public void checkGuester() {
        GuestId guester = new GuestId(context_, XDPlatform.getAppid());
        String user_id = guester.getGuestId();
        if (user_id.equals("")) {
            XDLoginService service = new XDLoginService();
            service.getGuestUser(XDPlatform.getLis(), XDPlatform.getAppid());
        } else {
            XDPlatform.getInstance().checkGuester(user_id);
        }
    }

    /**
     * The phone-binding page opens only after the auto-login URL fetch has finished, inside its
     * completion runnable, with the callback passed through to the web view.
     */
    public void showBindPhone(com.xd.sdk.Callback callback) {
        XDLoginService.fetchAutoLoginUrl(new Runnable() {
            @Override
            public void run() {
                XDViewCore.openWebView("http://www.xd.com/mobile_verify/", callback);
            }
        });
    }

    /**
     * Five hint taps within 5000 ms trigger an action. For example, taps at 0, 1000, 2000, 3000
     * and 4000 ms leave mHints[0]=0 and now=4000, and 4000 ≤ 5000 fires. The window is then reset,
     * so five new taps are needed. The first trigger reveals the SDK version; a later trigger,
     * with the version already showing, sends usage and diagnostics information.
     */
    public void onClickHintView () {
        System.arraycopy(mHints, 1, mHints, 0, mHints.length-1);
        mHints[mHints.length-1] = SystemClock.uptimeMillis();
        // The window starts as zeros, and uptimeMillis counts from boot, so early taps fire only
        // if the device booted less than five seconds earlier.
        if (SystemClock.uptimeMillis() - mHints[0] <= 5000) {
            Log.e(TAG, "version");
            mHints = new long[5];
            TextView versionTextView = (TextView)findViewById(Res.id("version"));
            // Only INVISIBLE counts as hidden; a version view in any other state goes to the
            // diagnostics branch.
            if (versionTextView.getVisibility() == View.INVISIBLE) {
                versionTextView.setText(XDCore.getSDKVersion());
                versionTextView.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "sendUsageAndDiagnosticsInformation");
                XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
            }
        }
    }

    /**
     * QQ IUiListener that logs the outcome. A null response or an empty JSON object is logged as a
     * failure; anything else is logged and passed to doComplete. The response is cast to
     * JSONObject, so another type throws ClassCastException.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            if (response == null) {
                Log.d("คืนค่า", "การเข้าสู่ระบบล้มเหลว");
                return;
            } else {
                JSONObject jsonResponse = (JSONObject) response;
                if (jsonResponse != null && jsonResponse.length() == 0) {
                    Log.d("คืนค่า", "การเข้าสู่ระบบล้มเหลว");
                    return;
                } else {
                    Log.d("登录成功", response.toString());
                    doComplete(jsonResponse);
                }
            }
        }

        /**
         * Empty hook called with each non-empty response; a subclass has to override it to act on
         * the result.
         */
        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Log.d("error", "onError: " + e.errorDetail);
        }

        @Override
        public void onCancel() {
            Log.d("ยกเลิก", "onCancel: ");
        }
    }

}
