/*
 * Base dialog that hosts the SDK's login, registration, payment and web screens inside one
 * fixed-size, scaled window, and supplies the shared actions those screens wire to their buttons.
 * The constructor sizes the window from fixed landscape or portrait dimensions, scales the content
 * down on phones, and scrolls it so an oversized window stays centred. Subclasses swap content
 * into the inner layout through setView, and a stack of markers decides whether a POP gets a slide
 * animation. Button handlers report outcomes through XDCore's result callback, reading and
 * updating XDPlatform's isBinding and isNeedCallback flags. Static helpers open web pages with the
 * auto-login redirect applied and show alert dialogs on the current activity.
 */
package com.xd.sdklib.helper;

import android.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.Stack;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public abstract class XDViewCore extends Dialog implements XDViewIF {

    /**
     * Context passed to the constructor; inflation, toasts and the pay dialogs use it, and
     * isContextChanged compares against it by reference.
     */
    public Context context_;
    /**
     * Root view inflated from the dialog layout and set as the dialog's content; the constructor
     * scrolls it to centre an oversized window.
     */
    protected LinearLayout layoutall;
    /**
     * Inner container found inside layoutall; every setView overload clears it and adds the new
     * screen, so only one screen is shown at a time.
     */
    protected LinearLayout layout;

    protected LayoutInflater mInflater;
    protected float scale;
    /**
     * Stored by setContainerActivity.
     */
    protected Activity containerActivity;
    protected DisplayMetrics screenSize;         //取得螢幕大小


    /**
     * Static, so it is shared by every instance and by getXDWindowSize; each constructor
     * overwrites it, and the most recently built dialog's orientation decides the size that all
     * later calls see.
     */
    protected static Boolean isLandscape = false;

    @SuppressLint("NewApi")
	public XDViewCore(Context context){
        // Defaults to portrait layout.
        super(context, Res.style("dialog"));
        goonInit(context, false);
    }

    public XDViewCore(Context context, Boolean landscape) {
        super(context, Res.style("dialog"));
        goonInit(context, landscape);
    }


    @SuppressLint("NewApi")
    private void goonInit(Context context, Boolean landscape) {
    	// The transparent background lets the rounded dialog layout show without the default
    	// dialog frame.
    	this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    	// Must be created before any setView with an animation or dismiss runs, since both use the
    	// stack.
    	animStack = new Stack<R.integer>();
        // Set before the size calls below, because getXDWindowSize reads it.
        isLandscape = landscape;
        // Reads metrics from the context cast to Activity, then swaps width and height when the
        // platform is landscape but the display still reports portrait.
        screenSize = setScreenSize(getDisplayMetrics(context));
        Log.v("log", "screenSize = " + screenSize.toString());
        this.context_ = context;
        this.mInflater = (LayoutInflater) this.context_
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutall = (LinearLayout) mInflater.inflate(
                Res.layout("dialoglayout"), null);
        this.layout = (LinearLayout) layoutall.findViewById(Res.id("dialoglayout"));

        // The same fixed dp size is used for the inner layout and for the window below, so the
        // content fills the window exactly.
        layout.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dp2px(context_,getXDWindowSize().widthPixels),
                DensityUtil.dp2px(context_,getXDWindowSize().heightPixels)));
        this.setContentView(layoutall);

        hideNavigationBar();

        // Pan mode moves the window up for the keyboard instead of resizing the fixed-size layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.height = DensityUtil.dp2px(context_,getXDWindowSize().heightPixels);
        lp.width = DensityUtil.dp2px(context_,getXDWindowSize().widthPixels);
        // Dims the screen behind the dialog to 30 percent.
        lp.dimAmount=0.3f;  //set the dim amount
        getWindow().setAttributes(lp);
        // Fallback scale, kept if getTransformScale throws because no platform context is
        // available yet.
        float scale=0.67f;

        try{
            scale = getTransformScale();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        // Scaling happens around the view's centre, so the layout keeps its full size and only its
        // drawing shrinks.
        layout.setScaleX(scale);
        layout.setScaleY(scale);

        // Scroll the content so the oversized window stays centered on screen
        if(isLandscape){
            if(DensityUtil.dp2px(context_,getXDWindowSize().heightPixels)>screenSize.heightPixels){
              // Scrolls by half the overflow, for example a converted height of 1200 on a
              // 1080-pixel screen gives (1200 - 1080) / 2 = 60.
              float yChange=(DensityUtil.dp2px(context_,getXDWindowSize().heightPixels)-screenSize.heightPixels)/2f;
                layoutall.scrollTo(0, (int) yChange);
           }
        }else{
            // In portrait the width is checked instead; a converted width of 1305 on a 1080-pixel
            // screen scrolls by 112.
            if(DensityUtil.dp2px(context_,getXDWindowSize().widthPixels)>screenSize.widthPixels){
                float xChange=(DensityUtil.dp2px(context_,getXDWindowSize().widthPixels)-screenSize.widthPixels)/2f;
                layoutall.scrollTo((int) xChange, 0);
            }
        }
    }
    public void setContainerActivity(Activity activity){
        containerActivity = activity;
    }
    /**
     * Phones get two thirds of the layout size and tablets full size, judged by isPad on the
     * platform context's display.
     */
    public static float getTransformScale(){
        float scale;
        if (isPad(getDisplayMetrics(XDPlatform._context))){
            scale = 1f;
        } else{
            scale = 0.6666667f;
        }
        return scale;
    }
    
    /**
     * Returns a fresh object with only widthPixels and heightPixels filled; the values are dp
     * sizes that callers pass through DensityUtil.dp2px: 577 by 390 in landscape, 435 by 495 in
     * portrait.
     */
    public static DisplayMetrics getXDWindowSize(){
        DisplayMetrics dmDisplayMetrics = new DisplayMetrics();

        if(isLandscape) {
            dmDisplayMetrics.widthPixels = 577;
            dmDisplayMetrics.heightPixels = 390;
        }else {
            dmDisplayMetrics.widthPixels = 435;
            dmDisplayMetrics.heightPixels = 450 + 45;
        }
       
        return dmDisplayMetrics;
    }

    /**
     * Uses the platform context, which must be an Activity for getDisplayMetrics to succeed.
     */
    public static DisplayMetrics getScreenSize(){
        return setScreenSize(getDisplayMetrics(XDPlatform._context));
    }
    
    /**
     * Estimates the diagonal in inches from pixels divided by dpi; 1080x1920 at 480 dpi gives 2.25
     * and 4.0, about 4.59 inches and so not a pad, while 1536x2048 at 320 dpi gives 4.8 and 6.4,
     * exactly 8 inches and so a pad.
     */
    public static boolean isPad(DisplayMetrics dm) {
    	double wi = (double) dm.widthPixels / (double) dm.densityDpi;
    	double hi = (double) dm.heightPixels / (double) dm.densityDpi;
    	double x = Math.sqrt(Math.pow(wi, 2) + Math.pow(hi, 2));
    	if (x > 6.5)
    	return true;
    	else
    	return false;
    }
    //第一次调用: 初始画面
    public void show(int viewid) {
        this.setView(viewid);
        this.show();
    }

    @Override
    public void show() {
        // Guards against calling Dialog.show again on a dialog that is already on screen.
        if (!this.isShowing())
            super.show();
    }

    /**
     * Sends the URL, wrapped by the auto-login redirect, to whatever app handles ACTION_VIEW,
     * usually an external browser.
     */
    protected static void openBroser(String url) {
    	url = XDLoginService.getAutoLoginUrlWithRedirect(url);
        Log.d("open Browser", url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        XDPlatform._context.startActivity(browserIntent);
    }

    /**
     * These overloads all end in the private version below and differ only in which context starts
     * the activity and whether a callback is attached.
     */
    protected static void openWebView(String url) {
    	openWebView(url, XDPlatform._context);
    }
    
    protected static void openWebView(String url, com.xd.sdk.Callback callback) {
    	openWebView(XDPlatform._context, url, callback);
    }
    
    protected static void openWebView(String url, Context context) {
    	openWebView(context, url, null);
    }
    
    /**
     * The intent is built with the platform context but started from the given one; a callback is
     * stored through Callbacks.register and only the returned handle travels in the intent.
     */
    private static void openWebView(Context context, String url, com.xd.sdk.Callback callback) {
    	url = XDLoginService.getAutoLoginUrlWithRedirect(url);
        Log.e("open webview", url);
        Intent intent = new Intent(XDPlatform._context, XDWebView.class);
        intent.putExtra("url", url);
        if (callback != null)
        	intent.putExtra("callback", Callbacks.register(callback));
        context.startActivity(intent);
    }
    
    /**
     * Same as openWebView, plus a userFeedback flag that XDWebView reads.
     */
    protected static void openService(String url) {
    	url = XDLoginService.getAutoLoginUrlWithRedirect(url);
        Intent intent = new Intent(XDPlatform._context, XDWebView.class);
        intent.putExtra("url", url);
        intent.putExtra("userFeedback", true);
        XDPlatform._context.startActivity(intent);
    }
    
    public static void openReport(String url) {
        url = XDLoginService.getAutoLoginUrlWithRedirect(url);
        Intent intent = new Intent(XDPlatform._context, XDWebView.class);
        intent.putExtra("url", url);
        XDPlatform._context.startActivity(intent);
    }




    /**
     * Compares by identity, so an equal but different context object counts as changed.
     */
    public boolean isContextChanged(Context c) {
        if (context_ != c)
            return true;
        else
            return false;
    }
    //动画效果的堆栈,用于控制PUSH/POP是否可显示出ANIMATION效果
    protected Stack<R.integer> animStack;
    protected void setView(View v) {
        this.layout.removeAllViews();
        this.layout.addView(v);
    }

    protected void setView(int viewid) {
        this.layout.removeAllViews();
        this.layout.addView(mInflater.inflate(viewid, null));
    }

    /**
     * The animation is set after the new view is added, so it plays when the layout next draws.
     */
    protected void setView(int viewid, AnimationEnum anim) {
        this.layout.removeAllViews();
        this.layout.addView(mInflater.inflate(viewid, null));
        
        Animation animation=null;
        if(anim==AnimationEnum.PUSH){
        	animStack.push(new R.integer());
        	animation = AnimationUtils.loadAnimation(this.context_, Res.anim("animation_from_right_slide"));
        }else if(anim==AnimationEnum.POP&&(!animStack.isEmpty())){
        	animStack.pop();
        	animation = AnimationUtils.loadAnimation(this.context_, Res.anim("animation_from_left_slide"));
        }
        layout.setAnimation(animation);

    }

    /**
     * Precondition: cx must be an Activity, otherwise the cast throws ClassCastException.
     */
    protected static DisplayMetrics getDisplayMetrics(Context cx) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) cx).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * Makes the back button visible and returns to the bind screen when opened from the bind flow,
     * otherwise to login, both with the POP animation.
     */
    protected void setUpBackButton(final Boolean isFromBindView) {
        ImageButton switcher = (ImageButton) findViewById(Res.id("back"));
        switcher.setVisibility(View.VISIBLE);
        switcher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isFromBindView)
                    XDViewCore.this.showBind(AnimationEnum.POP, true);
                else
                    XDViewCore.this.showLogin(AnimationEnum.POP);
            }

        });
    }

    /**
     * Back from the payment screen counts as cancelling: it closes the dialog, shows a toast and
     * reports the payment-cancel result code.
     */
    protected void setUpAlipayBackButton() {
        ImageButton switcher = (ImageButton) findViewById(Res.id("back"));
        switcher.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                XDViewCore.this.dismiss();
                Toast.makeText(XDViewCore.this.context_, "การชำระเงินถูกยกเลิก", Toast.LENGTH_SHORT).show();
                XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_CANCEL, "");
            }

        });
    }

    /**
     * The view's tag picks the result code. UserCenter reports login success the first time
     * isNeedCallback is false, setting it true, and platform back afterwards. Login behaves the
     * same only while binding, clearing isBinding, and otherwise reports login cancel.
     */
    protected void setUpCloseButton() {
        ImageButton close = (ImageButton) findViewById(Res.id("close"));
        final View.OnClickListener mClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                if (id == Res.id("close")){
                    Integer resultCode = null;
                    if (v.getTag().equals("UserCenter")){
                        if( !XDPlatform.isNeedCallback){
                            XDPlatform.isNeedCallback = true;
                            resultCode = Constants.XD_ACTION_RET_LOGIN_SUCCESS;
                        }else {
                            resultCode = Constants.XD_ACTION_RET_PLATFORM_BACK;
                        }

                    }else if (v.getTag().equals("Login")) {
                        if (XDPlatform.isBinding) {
                            XDPlatform.isBinding = false;
                            if(!XDPlatform.isNeedCallback) {
                                XDPlatform.isNeedCallback = true;
                                resultCode = Constants.XD_ACTION_RET_LOGIN_SUCCESS;
                            } else {
                                resultCode = Constants.XD_ACTION_RET_PLATFORM_BACK;
                            }
                        }else
                            resultCode = Constants.XD_ACTION_RET_LOGIN_CANCEL;
                    } else if ("Register".equals(v.getTag())) {
                        if (XDPlatform.isBinding) {
                            XDPlatform.isBinding = false;
                        } else
                            resultCode = Constants.XD_ACTION_RET_LOGIN_CANCEL;
                        if(!XDPlatform.isNeedCallback) {
                            XDPlatform.isNeedCallback = true;
                            resultCode = Constants.XD_ACTION_RET_LOGIN_SUCCESS;
                        }
                    }
                    // The dialog and the container activity are closed before the result callback
                    // runs, so the host app gets control with the SDK UI gone.
                    XDViewCore.this.dismiss();

                    finishContainerActivity();
                    if(resultCode!=null){
                        XDCore.getInstance().getRetInfo().onResult(resultCode, "");
                    }
                }
            }
        };
        close.setOnClickListener(mClick);
    }

    protected void finishContainerActivity() {
        ActivityManager.getInstance().finishActivity(XDViewActivity.class);
    }



    /**
     * Checks fields in order and focuses the first empty one without a message; only when both are
     * filled does it hand them to the login service.
     */
    protected void submitLogin(EditText u, EditText p) {
        if (u.getText().toString().length() <= 0) {
            Log.d("login", "ไอดีว่างเปล่า");
            u.requestFocus();
        } else if (p.getText().toString().length() <= 0) {
            Log.d("login", "รหัสผ่านว่างเปล่า");
            p.requestFocus();
        } else {
            Log.d("login", "เริ่มเข้าสู่ระบบ");
            XDLoginService.loginWithUsername(u.getText().toString(), p
                    .getText().toString());
        }
    }
    
    /**
     * An empty code shows an alert and sends nothing.
     */
    protected void submitTwoAuth(TextView code) {
        CharSequence c = code.getText();
        if (TextUtils.isEmpty(c)) {
            XDView.alert("กรุณากรอกรหัสยืนยัน");
        } else {
        	XDLoginService.loginWithCode(c.toString(), new JsonHttpResponseHandler() {
        		private boolean keep;
        		@Override
                public void onSuccess(JSONObject response) {
                    // An error that does not ask for a captcha sets keep when its text contains
                    // the given verification-code phrase, and onFinish then clears the entry
                    // field.
                    if (response.has("error") && !response.optBoolean("needCaptcha")) {
                        String e = response.optString("error");
                        this.keep = (e == null) ? false : e.contains("รหัสยืนยัน");
                        return;
                    }
                }
                @Override
                public void onFailure(Throwable e) {
                    // dismiss progress dialog
                    XDPlatform.dismissProgressBar();
                    Toast.makeText(
                            XDPlatform._context,
                            "การเชื่อมต่อเครือข่ายล้มเหลว โปรดลองอีกครั้งในภายหลัง",
                            Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onFinish() {
                    if (this.keep && code != null)
                        code.setText(null);
                }
        	});
        }
    }

    /**
     * Checks, in order, username, password presence, a six-character minimum, phone number and SMS
     * code; the first failing field gets focus, and the last two also show an alert.
     */
    protected void submitRegister(EditText u, EditText p, EditText ccode,
                                  EditText pnumber, EditText code) {
        if (u.getText().length() <= 0) {
            Log.d("register", "ไอดีว่างเปล่า");
            u.requestFocus();
        } else if (p.getText().length() <= 0) {
            Log.d("register", "รหัสผ่านว่างเปล่า");
            p.requestFocus();
        } else if (p.getText().length() < 6) {
            Log.d("register", "อย่างน้อย 6 หลัก");
            p.requestFocus();
        }
        else if (pnumber.getText().length() <= 0) {
            Log.d("register", "เบอร์โทรว่าง");
            XDView.alert("กรุณากรอกหมายเลขโทรศัพท์");
            pnumber.requestFocus();
        } else if (code.getText().length() <= 0) {
            XDView.alert("กรุณาใส่รหัสยืนยันทาง SMS");
            code.requestFocus();
        } else {
            Log.d("register", "เริ่มการลงทะเบียน");
            String ccodeTmp = ccode.getText().toString();
            // An empty country code falls back to the field's hint text.
            if (ccodeTmp.length() <= 0) {
            	ccodeTmp = ccode.getHint().toString();
            }
            XDLoginService.register(u.getText().toString(), p
                            .getText().toString(), ccodeTmp,
                            pnumber.getText().toString(), code.getText()
                            .toString());
        }

    }




    /**
     * Same checks as above plus a confirmation field that must equal the password exactly,
     * compared with contentEquals after the length check.
     */
    protected void submitRegister(EditText u, EditText p, EditText c) {
        if (u.getText().toString().length() <= 0) {
            Log.d("register", "ไอดีว่างเปล่า");
            u.requestFocus();
        } else if (p.getText().toString().length() <= 0) {
            Log.d("register", "รหัสผ่านว่างเปล่า");
            p.requestFocus();
        } else if (c.getText().toString().length() <= 0) {
            Log.d("register", "确认รหัสผ่านว่างเปล่า");
            c.requestFocus();
        } else if (p.getText().toString().length() < 6) {
            Log.d("register", "อย่างน้อย 6 หลัก");
            XDView.alert("密码อย่างน้อย 6 หลัก");
            p.requestFocus();
        }
        else if (!c.getText().toString().contentEquals(p.getText().toString())) {
            Log.d("register", "确认密码不相同");
            XDView.alert("确认密码不相同");
            c.requestFocus();
        }
      else {
            Log.d("register", "เริ่มการลงทะเบียน");
            XDLoginService.register(u.getText().toString(), p
                            .getText().toString(), c
                            .getText().toString()
            );
        }
    }


    /**
     * Static, so it acts on the platform's root dialog, not on this instance, and then finishes
     * the container activity.
     */
    public static void close() {
        XDPlatform.getInstance().closeRootDialog();
        //finish container
        ActivityManager.getInstance().finishActivity(XDViewActivity.class);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clears the animation markers so the next opening does not inherit unmatched PUSHes; the
        // null check covers a dismiss before goonInit creates the stack.
        if(animStack!=null) animStack.clear();
    }

    /**
     * Overloads without a context build the dialog on ActivityManager's current activity; those
     * with one use it directly.
     */
    public static void alert(CharSequence message) {
        alert(message, (OnClickListener) null);
    }
    
    public static void alert(Context context, CharSequence message) {
        alert(context, message, (OnClickListener) null);
    }
    
    public static void alert(Context context, CharSequence message, OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "ยืนยัน", listener);
        dialog.setMessage(message);
        dialog.show();
    }

    public static void alert(CharSequence message, OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(ActivityManager.getInstance().currentActivity()).create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "ยืนยัน", listener);
        dialog.setMessage(message);
        dialog.show();
    }
    
    public static void alert(CharSequence message, boolean cancleable, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(ActivityManager.getInstance().currentActivity()).create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "ยืนยัน", listener);
        dialog.setMessage(message);
        dialog.setCancelable(cancleable);
        dialog.show();
    }

    public static void alert(CharSequence message, CharSequence title , DialogInterface.OnClickListener postivelistener , DialogInterface.OnClickListener negativelistener,String btnPositive,String btnNegative){
        Activity activity = ActivityManager.getInstance().currentActivity();
        alert(activity, message, title, postivelistener, negativelistener, btnPositive, btnNegative);
    }
    
    /**
     * Two-button dialogs cannot be cancelled with back or an outside touch, so the user must
     * choose one of the buttons.
     */
    public static void alert(Context context, CharSequence message, CharSequence title , DialogInterface.OnClickListener postivelistener , DialogInterface.OnClickListener negativelistener,String btnPositive,String btnNegative){
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnPositive, postivelistener)
                .setNegativeButton(btnNegative, negativelistener)
                .setCancelable(false)
                .show();
    }

    public static void alert(Context context, CharSequence message, CharSequence title , DialogInterface.OnClickListener postivelistener , DialogInterface.OnClickListener negativelistener,String btnPositive,String btnNegative, DialogInterface.OnCancelListener cancelListener){
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnPositive, postivelistener)
                .setNegativeButton(btnNegative, negativelistener)
                .setOnCancelListener(cancelListener)
                .setCancelable(false)
                .show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (XDView.isShouldHideInput(v, ev)) {
                if (XDView.hideInputMethod(this.context_, v)) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * bounds; touches on the field itself keep the keyboard.
     */
    public static boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * The result is hideSoftInputFromWindow's return, true only if a keyboard was actually hidden.
     */
    public static Boolean hideInputMethod(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setUpWebView(String url) {
        final ProgressBar progressbar = (ProgressBar) findViewById(Res.id("webview_progressbar"));
        WebView mWebView = (WebView) findViewById(Res.id("web"));
        WebSettings settings = mWebView.getSettings();
        Log.e("AliQRPay", url);
        // Payments on an emulator get a desktop user-agent string.
        if (XDCore.isEmulatorPay()) {
            settings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
        }

        mWebView.setWebViewClient(new WebViewClient() {
            // Set once a navigation goes to an alipay.com page, so a later navigation to the
            // portal host counts as a finished payment.
            private boolean isPaidflag=false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Web", "Processing webview url click..." + url);

                if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")){
                    isPaidflag=true;
                }
                if (url.contains("/m/oauth_callback")) {
                    PersistentCookieStore myCookieStore = new PersistentCookieStore(XDPlatform._context);
                    String cookieHeader = CookieManager.getInstance().getCookie(
                            "http://www.sdkvendor.example/");
                    // Copies the WebView's cookies for the vendor site into the SDK's persistent
                    // store, so the HTTP client shares the web session; "a=b; c=d" becomes cookies
                    // a and c, and splitting with limit 2 keeps any '=' inside a value.
                    String[] cookies = cookieHeader == null ? new String[0] : cookieHeader.split(";");
                    for (String cookie : cookies) {
                        String[] values = cookie.trim().split("=", 2);
                        BasicClientCookie mcookie = new BasicClientCookie(values[0],
                                values.length > 1 ? values[1] : "");
                        mcookie.setVersion(0);
                        mcookie.setDomain(".sdkvendor.example");
                        mcookie.setPath("/");
                        myCookieStore.addCookie(mcookie);
                    }
                    // The client gets the new store before checkUser runs, so the user check goes
                    // out with the web session's cookies.
                    XDHTTPService.inistallize_client().setCookieStore(
                            myCookieStore);
                    XDPlatform.getInstance().checkUser();
                }else if(isPaidflag&&url.matches("^(http|https)://.*\\.sdk-portal\\.example/.*")){
                    isPaidflag=false;
                    XDViewCore.this.dismiss();
                    Toast.makeText(XDViewCore.this.context_, "ชำระเงินสำเร็จ", Toast.LENGTH_SHORT).show();
                    XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_SUCCESS, "");
                }else {
                    // Every other link loads in this same WebView.
                    view.loadUrl(url);
                }

                // Always returns true, so the WebView never navigates on its own; the OAuth and
                // portal branches above stop navigation because they never call loadUrl.
                return true;
            }

            @Override
            public void doUpdateVisitedHistory (WebView view, String url, boolean isReload){
                Log.d("Web", "doUpdateVisitedHistory: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.setInitialScale(57);
                // On alipay.com pages the script scrolls the page to the element with id content.
                if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
                    view.loadUrl("javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
                }
                Log.d("Web", "Finished loading URL: " + url);
                // The WeChat OAuth callback is handled when its page finishes loading, not on link
                // click, copying cookies the same way as the OAuth branch above.
                if (url.contains("oauth/weixin_callback")) {
                    PersistentCookieStore myCookieStore = new PersistentCookieStore(XDPlatform._context);
                    String cookieHeader = CookieManager.getInstance().getCookie(
                            "http://www.sdkvendor.example/");
                    String[] cookies = cookieHeader == null ? new String[0] : cookieHeader.split(";");
                    for (String cookie : cookies) {
                        String[] values = cookie.trim().split("=", 2);
                        BasicClientCookie mcookie = new BasicClientCookie(values[0],
                                values.length > 1 ? values[1] : "");
                        mcookie.setVersion(0);
                        mcookie.setDomain(".sdkvendor.example");
                        mcookie.setPath("/");
                        myCookieStore.addCookie(mcookie);
                    }
                    XDHTTPService.inistallize_client().setCookieStore(
                            myCookieStore);
                    XDPlatform.getInstance().checkUser();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.d("Web", "Error: " + description);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden at 100 and shown again when a new load reports lower progress.
                if (progressbar != null) {
                    if (newProgress == 100) {
                        progressbar.setVisibility(View.GONE);
                    } else {
                        if (progressbar.getVisibility() == View.GONE) {
                            progressbar.setVisibility(View.VISIBLE);
                        }
                        progressbar.setProgress(newProgress);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        settings.setJavaScriptEnabled(true);
        // No cache, so every page load goes to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);


        settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are set from Lollipop on, the first version with this
            // per-WebView setting.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView,true);
        }
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.loadUrl(url);
    }

    /**
     * Informational alert on context_; the single button only closes it and reports nothing.
     */
    public void paySuccess(){
        //提示
        AlertDialog.Builder builder = new AlertDialog.Builder(context_);
        builder.setMessage("เติมเงินสำเร็จ!");
        builder.setTitle("ยินดีด้วย");
        builder.setPositiveButton("ยืนยัน",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();

    }

    public void payFail(){
        //提示
        AlertDialog.Builder builder = new AlertDialog.Builder(context_);
        builder.setMessage("การเติมเงินล้มเหลว โปรดลองอีกครั้ง");
        builder.setTitle("คำแนะนำ");
        builder.setPositiveButton("ยืนยัน",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Shows the web layout with the payment back button, then opens the external browser at the
     * auto-login URL with the order id appended after the redirect wrapping.
     */
    public void gotoAlipayQRcode(final String orderid) {
        String origin_url="https://auth.game-shop.example/users/?userid=";
        String url = XDLoginService.getAutoLoginUrlWithRedirect(origin_url);
        Log.d("AliQR CODE", url);
        XDViewCore.this.setView(Res.layout("web"));
        XDViewCore.this.setUpAlipayBackButton();
        XDViewCore.openBroser(url + orderid);
    }



    /**
     * Multiplies by the screen density, adds 0.5, then halves; 100 at density 3.0 gives (300 +
     * 0.5) / 2 = 150.25, truncated to 150.
     */
    public static int dip2px(Integer dipValue) {

        final float scale = XDPlatform._context.getResources().getDisplayMetrics().density;

        return (int) ((dipValue * scale + 0.5f)/2.0f);

    }

    /**
     * Changes the passed metrics in place; in landscape mode 1080x1920 becomes 1920x1080, while
     * metrics already wider than tall are left as they are.
     */
    private static DisplayMetrics setScreenSize(DisplayMetrics size) {
        if (XDPlatform.getLandscape() && (size.widthPixels < size.heightPixels)) {
            int hold = size.widthPixels;
            size.widthPixels = size.heightPixels;
            size.heightPixels = hold;
        }
        return size;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can show the navigation bar again when the dialog loses focus, so the flags
        // are reapplied each time it regains focus.
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        // Below KitKat the immersive flags do not exist, so nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().setAttributes(params);
        }
    }

}
