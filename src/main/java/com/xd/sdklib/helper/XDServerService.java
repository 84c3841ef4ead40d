/*
 * Builds and sends the payment-server requests behind the SDK's pay flow: creating an order for a
 * logged-in or guest user, signing an order with an MD5 over sorted fields, checking a signature
 * and forwarding a charge request. Each call gathers parameters from the current XDUser or a
 * caller's map or JSON, sends them through XDHTTPService, and hands a successful JSON reply to the
 * caller's XDNotification callback. Most failures report XD_PAYRESULT_FAIL to a result listener
 * and close XDPayActivity. A JSON-object error while creating an order instead posts to a
 * main-thread handler that forces the user to log in again.
 */
package com.xd.sdklib.helper;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XDServerService{
	/**
	 * Relative endpoint paths with no host; they are passed to XDHTTPService as the url.
	 */
	private static String CREATE_NEW_ORDER = "/sdk/create_order";
	private static String CREATE_NEW_GUEST_ORDER = "/sdk/create_temp_order";
	private static String SIGN_ORDER = "/sdk/alipay_sign";
	private static String CHECK_SIGN = "/sdk/alipay_check_sign";
	/**
	 * Bound to the main looper, so a message sent from any thread shows the alert on the UI
	 * thread; the message content is ignored and any message triggers the re-login dialog.
	 */
	private final static Handler oauth_mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			XDView.alert("เซสชันปัจจุบันหมดอายุแล้ว กรุณาเข้าสู่ระบบอีกครั้ง!", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clears the local user before the platform logout; only once that logout
					// reports done is logout success sent to the result listener and the login
					// screen reopened.
					XDUser.logout();
					XDPlatform.getInstance().logout(new XDNotification.Logout()
					{
						@Override
						public void done()
						{
							// logout success
							XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
							XDPlatform.getInstance().openLogin();
						}
					});

				}
			});
		}
	};

	public static void checkSign(final XDNotification.CheckSign isSign,String sign_string) {
		// sign_string is appended to the query as given, without encoding, and only onSuccess is
		// overridden here, so isSign.loaded runs only on a successful reply.
		String url = CHECK_SIGN + "?sign_string="+sign_string;
		XDHTTPService.get(url, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject data) {
				isSign.loaded(data);
			}
		});
	}

	/*
	 * Signs the order: sorted key=value pairs joined by '&', then MD5.
	 */
	public static void signOrderInfo(final XDNotification.SignOrder signOrder, JSONObject orderInfo) {
		String url = SIGN_ORDER;
		RequestParams params = new RequestParams();
		Map<String, String> info = new HashMap<String, String>();
		boolean titleFailed = false;
		String title = "";
		try {
			// If id, appid or appAmount is missing, the outer catch skips the rest of the block,
			// so no sign is added and whatever fields were already put are posted unsigned.
			info.put("id", orderInfo.getString("id"));
			info.put("client_id", orderInfo.getString("appid"));
			info.put("amount", orderInfo.getString("appAmount"));
			info.put("detail", "detail");
			info.put("notify_url", "www");
			try {
				try {
					// The title is URL-encoded for the signature; a missing Product_Name
					// (JSONException) or an encoding error sets titleFailed, so a fixed fallback
					// text is used instead.
					info.put("title", URLEncoder.encode(orderInfo.getString("Product_Name"), "utf-8"));
					title = orderInfo.getString("Product_Name");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					titleFailed = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				titleFailed = true;
			}
			if(titleFailed){
				String encoded;
				try {
					encoded = URLEncoder.encode("การเชื่อมต่อเครือข่ายล้มเหลว โปรดลองอีกครั้งในภายหลัง", "UTF-8");
					info.put("title", encoded);
					title = "การเชื่อมต่อเครือข่ายล้มเหลว โปรดลองอีกครั้งในภายหลัง";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Set<String> keyset = info.keySet();
			List<String> keylist = new ArrayList<String>();
			keylist.addAll(keyset);
			// Sorting makes the signature independent of HashMap order: with all six fields the
			// string is amount=..&client_id=..&detail=detail&id=..&notify_url=www&title=.. before
			// hashing.
			Collections.sort(keylist);
			String signkey = "";
			String presign = "";
			for (String key : keylist) {
				presign = presign + key + "=" + info.get(key) + "&";
			}
			// Drops the trailing '&' left by the loop.
			presign = presign.substring(0, presign.length() - 1);
			String sign = getDigest(presign + signkey);
			info.put("sign", sign);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// the title is sent unencoded; the encoded form is only used for the signature
		for (Map.Entry<String, String> entry : info.entrySet()) {
			if (entry.getKey().equals("title")) {
				params.put(entry.getKey(), title);
			} else {
				params.put(entry.getKey(), entry.getValue());
			}

		}
		XDHTTPService.post_(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject data) {
				signOrder.loaded(data);
			}

			@Override
			public void onFailure(Throwable e) {
				// A failure without a body reports through XDPlatform's listener, while an error
				// with a JSON body below reports through XDCore's result listener; both dismiss
				// the progress bar and close the pay screen.
				XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL,"คำขอเครือข่ายล้มเหลว");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				XDPlatform.dismissProgressBar();
				final OnResultListener lis = XDCore.getInstance().getRetInfo();
				Toast.makeText(XDPlatform._context, "ไม่สามารถรับคำสั่งซื้อ", Toast.LENGTH_SHORT).show();
				lis.onResult(Constants.XD_PAYRESULT_FAIL, "sign order failed");
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}
		});
	}

	public static void getPingxxCharge(String url, JSONObject json, JsonHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// Copies every top-level key as a string; a JSONException stops the copy, but the request
		// is still posted with the keys copied so far.
		Iterator<?> keys = json.keys();
		try {
			String key;
			String value;

			while (keys.hasNext()) {
				key = (String) keys.next();
				value = json.getString(key);
				params.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XDHTTPService.post(url, params, responseHandler);
	}

	/*
	 * alipay
	 */
	public static void createNewOrder(final XDNotification.CreateOrder createOrder, String fee, String sid) {
		String url = CREATE_NEW_ORDER;
		String signkey = "YOUR_SIGN_KEY";
		String paymentType = "alipay";
		// Without a user or start params the order fails at once with an empty message, and no
		// request is sent.
		JSONObject udata = XDUser.getUser() == null ? null : XDUser.getUser().getStartParams();
		if (udata == null) {
			XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_FAIL, "");
			return;
		}
		String userid = "";
		try {
			userid = udata.getString("userid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The signature input is joined with underscores: sid 1001, fee 6 and user 42 give
		// jsandroid_1001_alipay_6_42_ followed by signkey, which is then hashed with MD5; a
		// missing userid leaves an empty segment.
		String presign = "jsandroid" + "_" + sid + "_" + paymentType + "_" + fee + "_" + userid + "_" + signkey;
		String sign = getDigest(presign);
		RequestParams params = new RequestParams();
		params.put("app", "jsandroid");
		params.put("appId", sid);
		params.put("paymentType", paymentType);
		params.put("amount", fee);
		params.put("user_id", userid);
		params.put("js_client", "android");
		params.put("sign", sign);
		XDHTTPService.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject data) {
				createOrder.loaded(data);
			}
			@Override
			public void onFailure(Throwable e) {
				XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL,"คำขอเครือข่ายล้มเหลว");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}
		});
	}

	public static void createNewOrder(final XDNotification.CreateOrder createOrder, int fee, Map<String, String> info) {

		// A null user counts as not a guest here; the null check below then ends the call before
		// any request is sent.
		boolean isGuester = XDUser.getUser() != null && XDUser.getUser().isGuester();
		String url;
		if (isGuester) {
			url = CREATE_NEW_GUEST_ORDER;
		} else {
			url = CREATE_NEW_ORDER;
		}
		String paymentType = "alipay";

		XDUser udata = XDUser.getUser();

		if (udata == null) {

			XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_FAIL, "");
			return;

		}

		// The token is sent as temp_uid for guests and as access_token otherwise.
		String userid = udata.getToken();
		RequestParams params = new RequestParams();
		params.put("client_id", info.get("appid"));
		if (info.get("paymentType") != null) {
			params.put("paymentType", info.get("paymentType"));
		} else {
			params.put("paymentType", paymentType);
		}
		// fee is in cents and is sent as a float string: 199 gives "1.99" and 1000 gives "10.0".
		params.put("amount", "" + fee / 100.0f);
		if (isGuester) {
			params.put("temp_uid", userid);
		} else {
			params.put("access_token", userid);
		}
		params.put("order_id", info.get("orderid"));
		// Optional fields are sent only when present in info; paymentType falls back to alipay
		// above.
		if (info.get("sid") != null)
			params.put("sid", info.get("sid"));
		if (info.get("ext") != null)
			params.put("ext", info.get("ext"));
		if (info.get("product_id") != null)
			params.put("product_id", info.get("product_id"));
		if (info.get("role_id") != null)
			params.put("role_id", info.get("role_id"));
		if (info.get("subPayment") != null)
			params.put("subPayment", info.get("subPayment"));
		XDHTTPService.post_(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject data) {
				createOrder.loaded(data);
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				final OnResultListener lis = XDCore.getInstance().getRetInfo();
				Toast.makeText(XDPlatform._context, "การชำระเงินล้มเหลว", Toast.LENGTH_SHORT).show();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
				lis.onResult(Constants.XD_PAYRESULT_FAIL, "");
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				// session expired: ask the user to log in again
				Message msg = new Message();
				// This path shows only the re-login dialog and closes the pay screen; no pay
				// result is reported from here.
				oauth_mHandler.sendMessage(msg);
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}

			@Override
			public void onFailure(Throwable e) {
				XDPlatform.getLis().onResult(Constants.XD_PAYRESULT_FAIL,"คำขอเครือข่ายล้มเหลว");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}
		});
	}

	/**
	 * Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex characters, two per digest
	 * byte.
	 */
	public static String getDigest(String str) {

		MessageDigest messageDigest = null;

		try {

			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.reset();

			messageDigest.update(str.getBytes("UTF-8"));

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {

			// Masking with 0xFF stops sign extension (byte -1 would otherwise print as ffffffff),
			// and single-digit values are left-padded, so 0x0A becomes "0a" and every byte yields
			// exactly two characters.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			} else {
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
		}
		return md5StrBuff.toString().toLowerCase();
	}
}
