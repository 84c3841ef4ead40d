/*
 * Sends the user to the separate app com.xd.wxlogin for a login or a payment, and hands the login
 * code it returns to XDCore. openWXLoginApk first checks that the app is installed with a version
 * code of at least wxapkVersion. If it is missing or older, it offers to copy WXLogin.apk from the
 * assets into the cache dir and open the system installer. Otherwise it starts the app's
 * MainActivity or PayActivity for a result and shows a progress bar. The host activity must
 * forward its onActivityResult to onActivityResultData, which hides that bar and acts on a login
 * answer.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XDWxLoginUitl {

	Handler handlerTimer = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				XDPlatform.dismissProgressBar();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private static XDWxLoginUitl instance;

	public XDWxLoginUitl(Activity activity) {
		this.setActivity_(activity);
	}

	/**
	 * Creates the shared instance on the first call; every call, the first included, makes the
	 * given activity the one that later intents and toasts use, so pass the activity currently in
	 * front.
	 */
	public static XDWxLoginUitl getInstance(Activity activity) {
		if (instance == null) {
			synchronized (XDWxLoginUitl.class) {
				instance = new XDWxLoginUitl(activity);
			}
		}
		setActivity_(activity);
		return instance;
	}

	/**
	 * Lowest accepted versionCode of the toolkit app; getAppVersion returns 0 for a missing app,
	 * so that case also leads to the install prompt.
	 */
	private final static int wxapkVersion = 3;
	/**
	 * Request codes that tell a login answer from a pay answer; the login code must also come back
	 * as the result code before the returned string is read.
	 */
	private final static int WX_LOGIN_ONRESULT_CODE = 1314;
	private final static int WX_PAY_ONRESULT_CODE = 20001;

	/**
	 * func must be "login" or "pay" (payInfo then goes in the extra "data"); any other value shows
	 * an error toast and starts nothing. context is used only for the install dialog.
	 */
	public void openWXLoginApk(String func, String payInfo, final Context context) {
		if (!isAppInstalled("com.xd.wxlogin") ||
				getAppVersion("com.xd.wxlogin") < wxapkVersion) {
			XDView.alert(context, "โปรดติดตั้ง Xindong Platform Toolkit ล่าสุดก่อน คุณต้องการติดตั้งทันทีหรือไม่"
					, "", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							Toast.makeText(getActivity_(), "ไม่มีการ์ด SD!", Toast.LENGTH_SHORT).show();
						} else {
							// Deletes any earlier copy, writes the bundled APK into the cache dir
							// and makes it world-readable, so the installer, which runs as another
							// app, can open it through the file Uri.
							InputStream wxLoginApkStream = getActivity_().getAssets().open("WXLogin.apk");
							File wxLoginApkFile = new File(getActivity_().getCacheDir(), "WXLogin.apk");
							if (wxLoginApkFile.exists()) {
								wxLoginApkFile.delete();
							}
							inputStreamToFile(wxLoginApkStream, wxLoginApkFile);
							wxLoginApkFile.setReadable(true, false);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(
									Uri.fromFile(wxLoginApkFile),
									"application/vnd.android.package-archive");
							getActivity_().startActivity(intent);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;

				}
			}
					, "ติดตั้ง"
					, "ยกเลิก");
			return;
		}
		Intent intent = new Intent();
		if (func.equals("login")) {
			intent.setClassName("com.xd.wxlogin", "com.xd.wxlogin.MainActivity");

			getActivity_().startActivityForResult(intent, WX_LOGIN_ONRESULT_CODE);
		} else if (func.equals("pay")) {
			intent.setClassName("com.xd.wxlogin", "com.xd.wxlogin.PayActivity");
			intent.putExtra("data", payInfo);

			getActivity_().startActivityForResult(intent, WX_PAY_ONRESULT_CODE);
		} else {
			Toast.makeText(activity_, "ข้อผิดพลาดของพารามิเตอร์", Toast.LENGTH_SHORT).show();
			return;
		}

		 // Reached only after one of the two activities was started; onActivityResultData hides
		 // the bar when either request code comes back.
		 XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "กำลังรอการอนุญาตแอป", false, false);
	}

	public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
		// Any answer of the toolkit, a cancel too, ends the wait.
		if (requestCode == WX_LOGIN_ONRESULT_CODE || requestCode == WX_PAY_ONRESULT_CODE) {
			XDPlatform.dismissProgressBar();
		}
		// Only a login answer carries a code. "xd_cancel" or "xd_denied", in any case, shows a
		// toast, any other non-empty string goes to XDCore.wxLogin, and an empty string is
		// ignored.
		if (resultCode == WX_LOGIN_ONRESULT_CODE
				&& requestCode == WX_LOGIN_ONRESULT_CODE) {
			String wxcode = data.getStringExtra("result");
			if(wxcode.equalsIgnoreCase("xd_cancel")){
				if(getActivity_() != null){
					Toast.makeText(getActivity_(), "โปรดอนุญาตการเข้าสู่ระบบ WeChat ก่อน!", Toast.LENGTH_SHORT).show();
				}
			}else if(wxcode.equalsIgnoreCase("xd_denied")){
				if(getActivity_() != null){
					Toast.makeText(getActivity_(), "โปรดอนุญาตการเข้าสู่ระบบ WeChat ก่อน!", Toast.LENGTH_SHORT).show();
				}
			} else if(wxcode.length() > 0) {
				XDCore.getInstance().wxLogin(wxcode, "app");
			}
		}
		
	}

	private int getAppVersion(String packageName) {
		PackageManager pm = getActivity_().getPackageManager();
		PackageInfo packageInfo = null;
		int versionCode = 0;
		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	private boolean isAppInstalled(String packageName) {
		PackageManager pm = getActivity_().getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	// Convert InputStream to File
	private static void inputStreamToFile(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			int read;
			byte[] buffer = new byte[8192];
			while ((read = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	public static Activity getActivity_() {
		return activity_;
	}

	public static void setActivity_(Activity activity_) {
		XDWxLoginUitl.activity_ = activity_;
	}

	private static Activity activity_;

}
