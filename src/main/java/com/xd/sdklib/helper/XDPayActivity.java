/*
 * Shows the checkout dialog for an order and drives payment through Alipay or a Ping++ charge.
 * onCreate reads the order JSON from the "orderInfo" intent extra, fills in the user, amount and
 * product labels, and wires the Alipay and WeChat buttons to submit. The static entry points
 * create a server order. They then either sign it and run Alipay's PayTask on a worker thread, or
 * request a Ping++ charge from URL. Results come back through the two static Handlers, which
 * report to XDPlatform through triggerPurchase or its listener and finish this activity through
 * ActivityManager, while Ping++ outcomes return in onActivityResult. orderInfo, payMethod, URL and
 * both handlers are static, so every instance and the static methods share them.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.Pingpp;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class XDPayActivity extends Activity {

	/**
	 * Message code for mHandler meaning an Alipay PayTask has returned; the raw result string
	 * travels in msg.obj.
	 */
	private static final int RQF_PAY = 1;

	/**
	 * mHandler shows this code as a toast. getPingxxCharge also uses it as msg.what on
	 * pingxxHandler, where it is compared with ChannelEnum.WX.ordinal().
	 */
	private static final int RQF_LOGIN = 2;

	public static final int REQUEST_CODE_PAYMENT = 20001;

	/**
	 * Both charge requests post to this endpoint. It is public and non-final, so other code can
	 * change it before a payment.
	 */
	public static String URL = "https://api.sdk-host.example/v1/sdk/pingpp_charge";

	/**
	 * getCharge sends this channel's ordinal as msg.what, and pingxxHandler uses that value to
	 * pick its branch.
	 */
	public static ChannelEnum payMethod = ChannelEnum.WX;

	/**
	 * Set by onCreate and read by the button listener. Because it is static, the most recently
	 * created instance's order is the one used.
	 */
	static JSONObject orderInfo;

	private boolean is3rdPaying = false;

	/**
	 * Bound to the main looper, so charge callbacks posted from any thread are handled on the UI
	 * thread. onCreate also hands it to XDPlatform.pingxxHandler.
	 */
	private static final Handler pingxxHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			String data = (String) msg.obj;

			// When msg.what equals the WX ordinal and pingpp_wx_status is false, the listener
			// first gets a failure result and then payWithWX is called with the charge data. Every
			// other message passes the charge JSON to Pingpp.createPayment on the current
			// activity, whose outcome returns through onActivityResult.
			if (msg.what == ChannelEnum.WX.ordinal() && !XDPlatform.pingpp_wx_status) {
				XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "คำขอภายในเกิดข้อผิดพลาด");
				XDPlatform.getInstance().payWithWX(XDPlatform.getActivity(), data);
			} else {
				Pingpp.createPayment(ActivityManager.getInstance().currentActivity(), data);
			}
		}
	};

	ImageButton close;// 关闭按钮
	TextView userName; // 用户名
	TextView amount;// 充值面馀
	TextView productName; // 商品名称
	ImageView logo; // 用头像
	LinearLayout payAlipay; // 宝充值
	LinearLayout payWechat; // 微信充值
	private LinearLayout layout_start;

	/**
	 * Created with the no-argument constructor during static initialization, so it binds to the
	 * looper of whichever thread first loads this class. gotoAlipay's worker thread posts to it.
	 */
	@SuppressLint("HandlerLeak")
	private static final Handler mHandler = new Handler() // 发起alipay的handler
	{
		public void handleMessage(Message msg) {
			// The Result is parsed before the switch for every code, so msg.obj must always be a
			// String.
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
			case RQF_PAY: {
				String resultStatus = result.getResult();
				// Only "9000" counts as success, and anything else is reported as "cancel". Both
				// paths then dismiss the progress bar and finish this activity, so on success
				// finishActivity runs twice.
				if (resultStatus.equals("9000")) {
					ActivityManager.getInstance().finishActivity(XDPayActivity.class);
					XDPlatform.getInstance().triggerPurchase("9000");
				} else {
					XDPlatform.getInstance().triggerPurchase("cancel");
					System.out.println("Alipay ปิดอินเทอร์เฟซการเติมเงิน");
				}
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
				break;
			}
			case RQF_LOGIN:
				Toast.makeText(XDPlatform._context, result.getResult(), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	// 设置按击后3秒钟不可以重复点击
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// Undoes the disabling that submit applies to both buttons.
			payAlipay.setEnabled(true);
			payWechat.setEnabled(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before the logo code and the avatar callback below, which read mContext.
		mContext = this;

		XDPlatform.pingxxHandler = pingxxHandler;

		ActivityManager.getInstance().addActivity(this);
		hideNavigationBar();

		WindowManager.LayoutParams p = getWindow().getAttributes();
		// The window size comes from XDView's window size converted by dp2px, and nothing behind
		// it is dimmed.
		p.height = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels);
		p.width = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels);
		p.alpha = 1.0F;
		p.dimAmount = 0.0F;
		getWindow().setAttributes(p);

		setContentView(Res.layout("pay"));

		float scale = XDView.getTransformScale();
		layout_start = (LinearLayout) findViewById(Res.id("payLayout"));
		float offset;
		// When the converted window is larger than the screen along the constrained axis, the
		// pivot is pulled back by the overflow. Example in landscape: converted height 800 and
		// screen height 720 give offset 80, so pivotY = 360 - 80 = 280. If the window fits, the
		// view keeps its default pivot.
		if (XDView.isLandscape) {

			if (DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > XDView.getScreenSize().heightPixels) {
				offset = (DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels)
						- XDView.getScreenSize().heightPixels);
				layout_start.setPivotX(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) / 2);
				layout_start.setPivotY(XDView.getScreenSize().heightPixels / 2 - offset);
			}
		} else {

			if (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > XDView.getScreenSize().widthPixels) {
				offset = (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels)
						- XDView.getScreenSize().widthPixels);
				layout_start.setPivotX(XDView.getScreenSize().widthPixels / 2 - offset);
				layout_start.setPivotY(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) / 2);
			}
		}

		// Scaling uses whatever pivot was set above.
		layout_start.setScaleX(scale);
		layout_start.setScaleY(scale);

		close = (ImageButton) findViewById(Res.id("pay_close"));
		userName = (TextView) findViewById(Res.id("pay_username"));
		amount = (TextView) findViewById(Res.id("pay_amount"));
		productName = (TextView) findViewById(Res.id("pay_productName"));
		logo = (ImageView) findViewById(Res.id("pay_protrait"));

		// The default portrait is shown at once with an 8 dp border. For non-guests it is replaced
		// by the downloaded avatar with a 2 dp border.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), Res.drawable("xd_default_portrait"));
		logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap, DensityUtil.dp2px(mContext, 8)));
		String uid = XDUser.getUser().getXdId(); // 先获取用户ID
		// Falls back to getID when the XD id is null or empty.
		if (uid == null || uid.length() == 0) {
			uid = XDUser.getUser().getID();
		}

		if (!XDUser.getUser().isGuester())
			XDHTTPService.getImage("http://forum.sdk-host.example/ucenter/avatar.php?uid=" + uid,
					new XDHTTPService.bitmapHandler() {

						@Override
						public void onSuccess(Bitmap bitmap) {
							// Skips the update if the view field is unset when the image arrives.
							if (logo != null)
								logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap,
										DensityUtil.dp2px(mContext, 2)));
						}
					});

		// Any exception from the user lookup is printed and leaves the name label at its layout
		// default.
		try {
			if (XDUser.getUser().isGuester())// 是否为游客账号
			{
				userName.setText("บัญชีผู้เยี่ยมชม");
			} else {
				userName.setText(XDUser.getUserName());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// If the extra fails to parse, the JSONException is caught and the labels stay unset.
			// orderInfo then keeps whatever static value it had before.
			orderInfo = new JSONObject(getIntent().getStringExtra("orderInfo"));
			// amount is stored in hundredths, so "600" displays as 6.0 followed by the unit text.
			amount.setText(Integer.valueOf(orderInfo.getString("amount")) / 100.0f + " พ้อย");
			String product_name = orderInfo.getString("product_name");
			if (product_name != null && product_name.length() != 0)
				productName.setText(product_name);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// Closes without an exit animation and reports "cancel" to the platform.
				if (id == Res.id("pay_close")) {
					close();
					overridePendingTransition(0, 0);
					XDPlatform.getInstance().triggerPurchase("cancel");

				}
			}
		};
		close.setOnClickListener(listener);

		payAlipay = (LinearLayout) findViewById(Res.id("pay_alipay_commit"));
		payWechat = (LinearLayout) findViewById(Res.id("pay_wechat_commit"));

		// The WeChat button and the pay_recommand view are hidden when the platform hides WeChat,
		// no Ping++ app id is configured, or WeChat is not installed.
		if (XDPlatform.getInstance().isHideWX() || XDCore.getPingppAppId().isEmpty()
				|| !WXAPIHelper.getWxApi().isWXAppInstalled()) {
			payWechat.setVisibility(View.GONE);
			findViewById(Res.id("pay_recommand")).setVisibility(View.GONE);
		}
		View.OnClickListener viewlistener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();

				// The progress bar appears and the layout is hidden before either channel starts.
				// The result and failure paths later dismiss the bar through dismissProgressBar.
				XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(),
						"รอให้แพลตฟอร์มการชำระเงินดำเนินการชำระเงินให้เสร็จสิ้น", false, false);
				layout_start.setVisibility(View.INVISIBLE);

				if (id == Res.id("pay_alipay_commit")) {

					submit(new Alipay(), orderInfo);

				} else if (id == Res.id("pay_wechat_commit")) {

					submit(new WeChat(), orderInfo);
					// Marks that a third-party app is in front. onActivityResultData clears it.
					XDPlatform.isIn3rdActivity = true;
				}
			}
		};
		payAlipay.setOnClickListener(viewlistener);
		payWechat.setOnClickListener(viewlistener);
	}

	public void close() {
		try {
			// Any exception from finishing is printed and swallowed.
			ActivityManager.getInstance().finishActivity(XDPayActivity.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Context mContext;

	void submit(IPayChannel channel, JSONObject orderInfo) {
		// Both buttons are disabled at once. The new Handler uses the calling thread's looper (the
		// UI thread for clicks) and re-enables them 3000 ms later, even if the payment is still
		// running. channel.pay is then called directly on this thread.
		payAlipay.setEnabled(false);
		payWechat.setEnabled(false);
		Handler handler = new Handler();
		handler.postDelayed(mRunnable, 3000);

		channel.pay(orderInfo);
	}

	public void onActivityResultData(int requestCode, int resultCode, Intent data) {
		// Only Ping++ payment results are handled, and other request codes are ignored. The
		// progress bar is dismissed for any Ping++ result, but the activity closes only on
		// RESULT_OK.
		if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {

			XDPlatform.dismissProgressBar();
			XDPlatform.isIn3rdActivity = false;

			Log.e("PAY", "requestCode : " + requestCode);

			if (resultCode == Activity.RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				Log.e("PayActivity", result);
				/* 处理返回值
				 * "success" - payment succeed
				 * "fail"    - payment failed
				 * "cancel"  - user canceld
				 * "invalid" - payment plugin not installed
				 */
				String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
				String extraMsg = data.getExtras().getString("extra_msg"); // 其他信息
				Log.e("sdklib", "pay result:" + result + "; errorMsg :" + errorMsg + "; extraMsg: " + extraMsg);

				// "fail", "invalid" and any unknown result all get the same install-WeChat text as
				// "invalid".
				String msg = "";
				if (result.equals("success")) {
					// 支付成功
					msg = "ชำระเงินสำเร็จ";
				} else if (result.equals("cancel")) {
					// 支付取消
					msg = "การชำระเงินถูกยกเลิก";
				} else if (result.equals("invalid")) {
					// 未安装微信或微信版本不支持
					msg = "โปรดติดตั้ง WeChat ก่อน";
				} else {
					msg = "โปรดติดตั้ง WeChat ก่อน";
				}

				// Only "success" and "cancel" reach triggerPurchase, while "fail" and "invalid"
				// close with no purchase callback. The cancel branch tests msg, which only
				// "cancel" can produce.
				if (result.equals("success")) {
					XDPlatform.getInstance().triggerPurchase(result);
				} else if (msg.equals("การชำระเงินถูกยกเลิก")) {
					System.out.println("ยกเลิก WeChat Pay");
					XDPlatform.getInstance().triggerPurchase("cancel");
				}

				close();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Delegates first, so the payment result is handled before the superclass runs.
		onActivityResultData(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Instance form of getPingxxCharge with the same endpoint and failure handling. It tags the
	 * message with payMethod.ordinal() instead of RQF_LOGIN.
	 */
	public void getCharge(JSONObject param) {
		// 请求服务端获取订单的 Charge
		XDServerService.getPingxxCharge(URL, param, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject data) {
				Message msg = new Message();
				msg.what = payMethod.ordinal();
				msg.obj = data.toString();
				pingxxHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				// All three failure overloads behave the same: report failure to the listener,
				// dismiss the progress bar, and finish this activity.
				XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "คำขอเครือข่ายล้มเหลว");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);

			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "คำขอเครือข่ายล้มเหลว");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}

			@Override
			public void onFailure(Throwable e) {
				XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "คำขอเครือข่ายล้มเหลว");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);

			}
		});
	}

	@SuppressWarnings("deprecation")
	protected static DisplayMetrics getDisplayMetrics(Context cx) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) cx).getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * Creates an order for fee and sid and passes the server's order straight to gotoAlipay,
	 * without the paymentType routing of the map overload.
	 */
	public static void startAlipay(String fee, String sid) {

		XDNotification.CreateOrder onOrderCreated = new XDNotification.CreateOrder() {

			@Override
			public void loaded(JSONObject orderInfo) {
				XDPayActivity.gotoAlipay(orderInfo);
			}
		};

		XDServerService.createNewOrder(onOrderCreated, fee, sid);

	}

	public static void payForAlipay(final JSONObject orderInfo) {
		// Converts the order JSON into a string map with XDPlatform.jsonToMap and continues in the
		// map overload.
		Map<String, String> params = XDPlatform.jsonToMap(orderInfo);
		startAlipay(params);
	}

	public static void startAlipay(final Map<String, String> payInfo) {
		// amount must be a decimal integer string, or Integer.valueOf throws.
		final int fee = Integer.valueOf(payInfo.get("amount"));
		final String appid = payInfo.get("appid");
		final String appkey = payInfo.get("appkey");
		final String productName = payInfo.get("product_name");

		String orderid = payInfo.get("orderid");
		String ext = payInfo.get("ext");
		String sid = payInfo.get("sid");
		String product_id = payInfo.get("product_id");
		String role_id = payInfo.get("role_id");
		String subPayment = payInfo.get("subPayment");
		final String paymentType = payInfo.get("paymentType");

		// appid and orderid are always sent. Each optional field is added only when it is non-null
		// and non-empty.
		Map<String, String> info = new HashMap<String, String>();
		info.put("appid", appid);
		info.put("orderid", orderid);

		if (ext != null && !(ext.equals(""))) {
			// An ext longer than 512 characters stops before any order is created, leaving only a
			// log line and no listener callback.
			if (ext.length() > 512) {
				Log.v("XDSDK", "EXT length out of range. check it again!");
				return;
			}
			info.put("ext", ext);
		}

		if (sid != null && !(sid.equals("")))
			info.put("sid", sid);

		if (product_id != null && !(product_id.equals("")))
			info.put("product_id", product_id);

		if (role_id != null && !(role_id.equals("")))
			info.put("role_id", role_id);

		if (paymentType != null && !(paymentType.equals("")))
			info.put("paymentType", paymentType);

		if (subPayment != null && !(subPayment.equals("")))
			info.put("subPayment", subPayment);

		// In emulator pay mode subPayment is forced to "emulator", replacing any caller value.
		if (XDCore.isEmulatorPay()) {
			info.put("subPayment", "emulator");
		}

		XDNotification.CreateOrder onOrderCreated = new XDNotification.CreateOrder() {

			// After the server creates the order, appid, appkey and product name are copied onto
			// it and a route is chosen. Emulator mode, and Alipay when the app is missing, go to
			// fetchAutoLoginUrlandPay with the order id. "alipay" signs and pays in-app, "pingpp"
			// requests a charge, and any other paymentType does nothing further.
			@Override
			public void loaded(JSONObject orderInfo) {

				// 在order里面加上appid， appkey
				try {
					orderInfo.put("appid", appid);
					orderInfo.put("appkey", appkey);

					if (productName != null && productName.length() != 0) {
						orderInfo.put("Product_Name", productName);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (XDCore.isEmulatorPay()) {
					try {
						XDLoginService.fetchAutoLoginUrlandPay(orderInfo.getString("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if ("alipay".equals(paymentType)) {
					// The install check uses XDPlatform._context, not an activity from this class.
					if (checkAliPayInstalled(XDPlatform._context)) {
						gotoAlipay(orderInfo);
					} else {
						try {
							ActivityManager.getInstance().finishActivity(XDPayActivity.class);
							XDLoginService.fetchAutoLoginUrlandPay(orderInfo.getString("id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if ("pingpp".equals(paymentType)) {

					// The charge request carries the created order's id, an is_tmp of "1" for
					// guests and "0" otherwise, and game only when pingpp_wx_status is true. On a
					// JSONException the partly filled param is still sent.
					JSONObject param = new JSONObject();
					try {
						param.put("client_id", appid); // 通过xd那儿获取,
						param.put("order_id", orderInfo.get("id")); // 通过xd获取订单号
						if (productName != null && productName.length() != 0) {
							param.put("subject", productName); // 通过server那儿获取
						}

						param.put("body", "xdcom");
						param.put("access_token", XDUser.getUser().getToken()); // 通过xd那儿获取到的
						param.put("is_tmp", XDUser.getUser().isGuester() ? "1" : "0"); // 尝试用户
						if (XDPlatform.pingpp_wx_status)
							param.put("game", XDPlatform.getAppid());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					getPingxxCharge(param);
				}

			}
		};

		XDServerService.createNewOrder(onOrderCreated, fee, info);
	}

	/**
	 * Signs the order on the server, then pays on a new thread because PayTask.pay is a blocking
	 * call. If the signed response lacks "res", the JSONException is printed and no payment
	 * starts.
	 */
	public static void gotoAlipay(final JSONObject orderInfo) {
		XDNotification.SignOrder onOrderSigned = new XDNotification.SignOrder() {

			@Override
			public void loaded(JSONObject signOrder) {

				try {
					final String signature = signOrder.getString("res");

					Thread payThread = new Thread() {
						public void run() {

							try {

								PayTask alipay = new PayTask(ActivityManager.getInstance().currentActivity());
								String result = alipay.pay(signature, true);

								// Takes the text after "result={", dropping the final character.
								// For a result ending in "result={abc}", start lands on 'a' and
								// the substring is "abc". If the marker is absent, indexOf gives
								// -1 and start becomes 7.
								int start = result.indexOf("result={") + 8;

								String sign_string = result.substring(start, result.length() - 1);

								sign_string = URLEncoder.encode(sign_string, "utf-8");

								// Sets Result.isSignOk only when the server answers res equal to
								// true. Nothing here ever resets it to false.
								XDNotification.CheckSign onSignChecked = new XDNotification.CheckSign() {

									@Override
									public void loaded(JSONObject isSign) {

										try {
											if (isSign.get("res").equals(true)) {

												Result.isSignOk = true;

											}
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}
								};

								XDServerService.checkSign(onSignChecked, sign_string);

								// Posted right after the check request is issued rather than from
								// its callback, so mHandler can run before isSignOk changes.
								Message msg = new Message();
								msg.what = RQF_PAY;
								msg.obj = result;
								mHandler.sendMessage(msg);
							} catch (Exception e) {
								// Any exception on this thread is only printed, and no RQF_PAY
								// message is sent.
								e.printStackTrace();
							}
						}
					};

					payThread.start();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};

		XDServerService.signOrderInfo(onOrderSigned, orderInfo);
	}

	/**
	 * Static charge request used by the "pingpp" route. The charge JSON goes to pingxxHandler
	 * tagged RQF_LOGIN.
	 */
	public static void getPingxxCharge(JSONObject param) {

		XDServerService.getPingxxCharge(URL, param, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject data) {
				Message msg = new Message();

				msg.what = RQF_LOGIN;
				msg.obj = data.toString();

				pingxxHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "คำขอเครือข่ายล้มเหลว");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "คำขอเครือข่ายล้มเหลว");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}

			@Override
			public void onFailure(Throwable e) {
				XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL, "คำขอเครือข่ายล้มเหลว");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}
		});
	}

	public static boolean checkAliPayInstalled(Context context) {

		// Asks the package manager whether any activity handles the alipays scheme. A null
		// component means none does.
		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ComponentName componentName = intent.resolveActivity(context.getPackageManager());
		return componentName != null;

	}

	@Override
	public void onBackPressed() {
		// super finishes the activity before "cancel" is reported.
		super.onBackPressed();

		XDPlatform.getInstance().triggerPurchase("cancel");

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("PAY", "onResume");
		// Called on every resume, including the return from Alipay or WeChat.
		XDPlatform.thirdPayTimeout();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// onCreate applies the immersive flags only once, so they are applied again each time the
		// window regains focus.
		if (hasFocus) {
			hideNavigationBar();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void hideNavigationBar() {
		// Below KitKat the window is left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			getWindow().setAttributes(params);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("Pay", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

}
