/*
 * Shows the login-method chooser as a dimmed, scaled window and sends the chosen method to a
 * native app, a web page or the account login view. onCreate sizes the window and calls showLogin.
 * showLogin builds up to four entry buttons from the platform's configuration, and a click on one
 * reaches processLogin. The QQ, WeChat and TapTap paths show a progress bar, mark
 * XDPlatform.isIn3rdActivity and start the external request after 500 ms. Results go to XDPlatform
 * through onActivityResult and onResume. Closing the window or pressing back reports a login
 * cancel to the result listener.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.LoginEntries.LoginEntriesUtils;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

public class XDStartView extends Activity {

	public static final String TAG = XDStartView.class.getSimpleName();
	/**
	 * Static, so every instance shares it. onCreate refreshes it from XDPlatform before
	 * setScreenSize and showLogin read it.
	 */
	protected static Boolean isLandscape = false;
	/**
	 * Times of the last five hint-button taps, oldest first, shifted along by onClickHintView;
	 * static, so taps are counted across instances.
	 */
	private static long[] mHints = new long[5];
	/**
	 * processLogin compares the configured WeChat app id with this value, and on a match hands
	 * WeChat login to XDPlatform.loginWithWX instead of showWXLogin.
	 */
	public static String generalWxAppId = "YOUR_WX_APP_ID";
	private Context mContext;
	private static Handler handlerTimer = new Handler();
	/**
	 * Dismisses the platform progress bar and prints any exception so that it does not propagate
	 * out of the handler.
	 */
	private static Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				XDPlatform.dismissProgressBar();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	protected LinearLayout layout_start;
	protected float scale;
	protected DisplayMetrics screenSize;
	protected LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering with ActivityManager lets close() finish this activity by its class.
		ActivityManager.getInstance().addActivity(this);
		mContext = this;
		isLandscape = XDPlatform.getLandscape();
		// Must run after isLandscape is set, because setScreenSize reads it to decide whether to
		// swap the axes.
		screenSize = setScreenSize(getDisplayMetrics(mContext));

		WindowManager.LayoutParams lp;
		lp = getWindow().getAttributes();
		// XDView's window size is in dp, so both sides are converted to pixels for the window
		// attributes.
		lp.height = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().heightPixels);
		lp.width = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().widthPixels);
		lp.alpha = 1.0f;
		// The 30% dim only takes effect together with FLAG_DIM_BEHIND, which is added after the
		// attributes are set.
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		showLogin();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * Changes the given metrics in place. In landscape, a display reported as portrait has its
	 * sides swapped so width is the long side, e.g. 1080x1920 becomes 1920x1080. Portrait input is
	 * left as it is.
	 */
	private DisplayMetrics setScreenSize(DisplayMetrics size) {
		if(isLandscape){
			if(size.widthPixels < size.heightPixels){
				int temp = size.widthPixels;
				size.widthPixels = size.heightPixels;
				size.heightPixels = temp;
			}
		}
		return size;
	}


	/**
	 * Finishes this screen through ActivityManager by class, not by calling finish(). Any
	 * exception is only printed.
	 */
	public void close() {
		try {
			ActivityManager.getInstance().finishActivity(XDStartView.class);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void showLogin() {
		setContentView(com.xd.sdk.ui.Res.layout("xdsdk_login"));
		XDPlatform.isIn3rdActivity = false;
		// This local scale hides the field of the same name, so the field is not updated here.
		float scale = XDView.getTransformScale();
		FrameLayout frameLayout = findViewById(com.xd.sdk.ui.Res.id("root"));
		float marginScale;
		// If the window's short side in pixels is larger than the screen's, the pivot moves back
		// by the overflow. Example in landscape: window height 800 px and screen 720 px give
		// marginScale 80 and pivotY 720/2 - 80 = 280. When the window fits, the default pivot
		// stays.
		if(isLandscape){
			if(DensityUtil.dp2px(this,XDView.getXDWindowSize().heightPixels) > screenSize.heightPixels){
				marginScale = (DensityUtil.dp2px(this,XDView.getXDWindowSize().heightPixels) - screenSize.heightPixels);
				frameLayout.setPivotX(DensityUtil.dp2px(this,XDView.getXDWindowSize().widthPixels) / 2);
				frameLayout.setPivotY(screenSize.heightPixels / 2 - marginScale);
			}
		} else {
			if(DensityUtil.dp2px(this,XDView.getXDWindowSize().widthPixels) > screenSize.widthPixels){
				marginScale = (DensityUtil.dp2px(this,XDView.getXDWindowSize().widthPixels) - screenSize.widthPixels);
				frameLayout.setPivotX(screenSize.widthPixels / 2 - marginScale);
				frameLayout.setPivotY(DensityUtil.dp2px(this,XDView.getXDWindowSize().heightPixels) / 2);
			}
		}
		frameLayout.setScaleX(scale);
		frameLayout.setScaleY(scale);
		//首先获取一组登录方式, 然后从配置中设置
		LoginEntriesUtils.Config loginEntriesConfig = new LoginEntriesUtils.Config();
		// Inverted because the platform reports whether TapTap is used, while the config wants a
		// hide flag.
		loginEntriesConfig.hideTapTap = ! XDPlatform.getInstance().isUseTapTap();
		loginEntriesConfig.hideWX = XDPlatform.getInstance().isHideWX();
		loginEntriesConfig.hideQQ = XDPlatform.getInstance().isHideQQ();
		loginEntriesConfig.hideGuester = XDPlatform.getInstance().isHideGuester();
		loginEntriesConfig.loginEntriesSequence = XDPlatform.getInstance().getLoginEntries();
		// The result may be null. The buttons are then left as they are, but the hint, close and
		// legal handlers are still set up below.
		Entry[] entries = LoginEntriesUtils.resolveLoginEntriesSequence(loginEntriesConfig);
		View hintButton = findViewById(com.xd.sdk.ui.Res.id("hint_button"));
		int[] normalButtonIDs = {
				com.xd.sdk.ui.Res.id("login_entry_first"),
				com.xd.sdk.ui.Res.id("login_entry_second"),
				com.xd.sdk.ui.Res.id("login_entry_third"),
				com.xd.sdk.ui.Res.id("login_entry_fourth")
		};
		// Only the hint button is matched by id. Any other view must carry an Entry tag to start a
		// login. Entry buttons get this listener wrapped in XDClickProxy, while the hint button
		// gets it directly.
		View.OnClickListener clicker = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				if(id == com.xd.sdk.ui.Res.id("hint_button")) {
					XDStartView.this.onClickHintView();
				}else if(view.getTag() != null && view.getTag() instanceof Entry){
					processLogin((Entry) view.getTag());
				}
			}
		};
		XDClickProxy clickProxy = new XDClickProxy(clicker);
		if(entries != null){
			// When XINDONG is the only entry, the chooser is skipped: the account login view opens
			// and this screen closes with no animation.
			if(entries.length == 1 && entries[0] == Entry.XINDONG){
				XDPlatform.getInstance().openLoginView();
				close();
				overridePendingTransition(0,0);
			} else{
				// At most four buttons are filled; any entries past the fourth get no button.
				for(int i = 0 ; i < Math.min(entries.length, normalButtonIDs.length) ; i++){
					ImageButton btn = findViewById(normalButtonIDs[i]);
					// With three entries the third goes to the bottom button, and a single entry
					// goes to the center button. Indexes 0 and 1 use the center images and later
					// indexes the bottom ones. Example: [QQ, WECHAT, GUEST] fills first with QQ,
					// second with WECHAT, and the bottom button with the bottom guest image.
					if (entries.length == 3 && i == 2){
						btn = (ImageButton) findViewById(Res.id(this,"login_entry_bottom"));
					}
					if(entries.length == 1){
						btn = (ImageButton) findViewById(Res.id(this,"login_entry_center"));
					}
					switch (entries[i]){
						case QQ:
							btn.setImageResource(Res.drawable(this,i < 2 ? "xdsdk_login_center_qq" : "xdsdk_login_bottom_qq"));
							// The Entry tag is what the click listener reads to pick the login
							// path.
							btn.setTag(Entry.QQ);
							break;
						case WECHAT:
							btn.setImageResource(Res.drawable(this,i < 2 ? "xdsdk_login_center_wechat" : "xdsdk_login_bottom_wechat"));
							btn.setTag(Entry.WECHAT);
							break;
						case TAPTAP:
							btn.setImageResource(Res.drawable(this,i < 2 ? "xdsdk_login_center_taptap" : "xdsdk_login_bottom_taptap"));
							btn.setTag(Entry.TAPTAP);
							break;
						case XINDONG:
							btn.setImageResource(Res.drawable(this,i < 2 ? "xdsdk_login_center_xindong" : "xdsdk_login_bottom_xindong"));
							btn.setTag(Entry.XINDONG);
							break;
						case GUEST:
							btn.setImageResource(Res.drawable(this,i < 2 ? "xdsdk_login_center_guest" : "xdsdk_login_bottom_guest"));
							btn.setTag(Entry.GUEST);
							break;
					}
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(clickProxy);
				}
			}
		}
		hintButton.setOnClickListener(clicker);
		setUpCloseButton();
		handleLegalAffairs();
	}

	/**
	 * Dispatches one login method. QQ and WeChat fall back to a web login page when their native
	 * path is not possible.
	 */
	private void processLogin(Entry loginEntry) {
		switch (loginEntry){
			case QQ:
				// QQ native login needs the client installed, web login not forced, and a
				// non-empty QQ app id.
				if(QQAPIHelper.isQQClientAvailable(mContext) && !XDPlatform.getInstance().isUseQQWeb() && !XDCore.getQqAppId().isEmpty()) {
					showQQLogin();
				} else {
					XDView.openWebView("https://auth.game-vendor.example/oauth/sdk_qq_login", this);
				}
				break;
			case WECHAT:
				if(WXAPIHelper.getWxApi().isWXAppInstalled() && !XDPlatform.getInstance().isUseWXWeb()) {
					if(XDCore.getWXAppId().equals(generalWxAppId)){
						XDPlatform.getInstance().loginWithWX(this);
						return;
					}
					showWXLogin(this);
				} else {
					// The WeChat web login URL carries this app's id as client_id.
					XDView.openWebView("https://auth.game-vendor.example/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId(), this);
				}
				break;
			case TAPTAP:
				showTapTapLogin(this);
				break;
			case XINDONG:
				// Closes this screen before opening the account login view.
				close();
				overridePendingTransition(0,0);
				XDPlatform.getInstance().openLoginView();
				break;
			case GUEST:
				XDPlatform.checkGuester();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each destroy reports a fixed request code with result 0 and null data to XDPlatform.
		XDPlatform.onActivityResultData(10,0,null);
	}



	private void handleLegalAffairs() {
		findViewById(Res.id("legal_info")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				XDView.openWebView("http://www.game-vendor.example/privacy");
			}
		});
	}

	//显示微信登录
	public void showWXLogin(Context context) {
		// Builds the auth request, sends it after a 500 ms delay, and marks isIn3rdActivity only
		// once it is sent. The progress bar shows right away on the current activity. The context
		// argument is not read.
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "xdcompt";
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				WXAPIHelper.getWxApi().sendReq(req);
				XDPlatform.isIn3rdActivity = true;
			}
		}, 500);
		XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "กำลังรอการอนุญาตแอป", false, false);
	}

	//显示Taptap登录
	public void showTapTapLogin(Context context) {
		// The callback is registered before login starts. isIn3rdActivity is set at once here, not
		// after the delay as with WeChat.
		TapTapAPIHelper.INSTANCE.getLoginManager().registerCallback(
				TapTapAPIHelper.INSTANCE.getCallbackManager(),
				TapTapAPIHelper.INSTANCE.getCallback()
		);
		XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "กำลังรอการอนุญาตแอป", false, false);
		XDPlatform.isIn3rdActivity = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TapTapAPIHelper.INSTANCE.getLoginManager().logInWithReadPermissions(XDStartView.this, "public_profile");
			}
		}, 500);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result is passed to XDPlatform before super.
		XDPlatform.onActivityResultData(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void showQQLogin(){
		// Same order as TapTap: progress bar, flag, then the login call 500 ms later on mContext
		// cast to an Activity.
		XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "กำลังรอการอนุญาตแอป", false, false);
		XDPlatform.isIn3rdActivity = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				QQAPIHelper.getQqApi().login((Activity) mContext, "get_user_info", QQAPIHelper.getLoginListener(), true);
			}
		}, 500);
	}

	/**
	 * The close button closes this screen with no animation and reports a login cancel with an
	 * empty message.
	 */
	protected void setUpCloseButton(){
		ImageButton imageView =  findViewById(com.xd.sdk.ui.Res.id("close"));
		View.OnClickListener clicker = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				if(id == com.xd.sdk.ui.Res.id("close")) {
					close();
					overridePendingTransition(0,0);
					XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGIN_CANCEL, "");
				}
			}
		};
		imageView.setOnClickListener(clicker);
	}
	/**
	 * Five taps within 5000 ms trigger it: taps at 0, 1000, 2000, 3000 and 4000 ms give 4000 - 0 ≤
	 * 5000. The history then resets, so five more taps are needed. The first trigger shows the SDK
	 * version, and later triggers send diagnostics while it is visible.
	 */
	public void onClickHintView(){
		System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
		mHints[mHints.length - 1] = SystemClock.uptimeMillis();
		if (SystemClock.uptimeMillis() - mHints[0] <= 5000) {

			Log.e(TAG, "version");
			mHints = new long[5];
			TextView versionView = findViewById(com.xd.sdk.ui.Res.id("version"));
			if (versionView.getVisibility() == View.INVISIBLE) {
				versionView.setText(XDCore.getSDKVersion());
				versionView.setVisibility(View.VISIBLE);
			} else {
				Log.e(TAG, "sendUsageAndDiagnosticsInformation");
				XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
			}
		}
	}
	@Override
	protected void onResume() {
		// Runs before super on every resume, including the return from an external login app.
		XDPlatform.thirdAuthTimeout();
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		// Finishes through super first, then reports a login cancel.
		super.onBackPressed();
		XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGIN_CANCEL, "");
	}
}
