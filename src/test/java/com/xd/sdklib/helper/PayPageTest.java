/*
 * Drives the SDK's pay flow under Robolectric. Each test registers a fresh app on the server from
 * Game.server(), starts the game, signs in a guest and calls XDCore.pay, then builds the
 * XDPayActivity that call started and clicks its buttons. Results are read as game callbacks
 * through Game.await: onPayCompleted, onPayCanceled or onPayFailed. Callbacks pile up across a
 * test, so Game.callbacks is cleared before a second pay page opens; otherwise an earlier event
 * could satisfy the next await. Alipay is covered through an installed app, the web pay page and
 * emulator mode, and WeChat through PaymentActivity and through the shared app id.
 */
package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.MockPaymentPage;
import com.pingplusplus.android.PaymentActivity;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import helper.Game;

@RunWith(RobolectricTestRunner.class)
public class PayPageTest {

    /** A guest of a new app opens the pay page for 600 cents of Gems. */
    static ActivityController<XDPayActivity> openPayPage(String appid, String wxAppId, boolean weChatInstalled) throws Exception {
        // A new appid per call gives a fresh server entry. Tests pair an empty wx_appid with no
        // WeChat package when they expect the WeChat button to be hidden.
        Game.server().addApp(appid).put("wx_appid", wxAppId);
        // Installing a package named com.tencent.mm in the shadow package manager lets package
        // lookups for it succeed, so WeChat appears to be installed.
        if (weChatInstalled) {
            PackageInfo weChat = new PackageInfo();
            weChat.packageName = "com.tencent.mm";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        }
        Game game = Game.start();
        XDCore.initSDK(game, appid, null, null, false, 0);
        // Init has to report success before sign-in and pay are called, so the test blocks on the
        // callback here.
        Game.await("onInitSucceed");
        // guestSignsIn clears the callbacks after its own onLoginSucceed, so only pay events are
        // left for the caller to await.
        UserCenterTest.guestSignsIn();
        Map<String, String> order = new HashMap<String, String>();
        order.put("Product_Price", "600");
        order.put("Product_Name", "Gems");
        XDCore.pay(order);
        // XDCore.pay only starts the activity. The started intent is taken and built through setup
        // so that the views exist. The controller is returned, and callers get() the activity from
        // it.
        return Robolectric.buildActivity(XDPayActivity.class, Game.nextStarted(XDPayActivity.class)).setup();
    }

    /**
     * Adds a resolve entry for the alipays view intent, so an intent query for that scheme finds
     * an activity. Without this call, as in alipayWebPage, the query finds nothing.
     */
    static void alipayInstalled() {
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new android.content.pm.ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "com.alipay.mobile.quinox.SchemeLauncherActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
    }

    @Test
    public void payPageShowsTheOrder() throws Exception {
        XDPayActivity pay = openPayPage("app-paypage", "", false).get();
        assertEquals("บัญชีผู้เยี่ยมชม", ((TextView) pay.findViewById(Res.id("pay_username"))).getText().toString());
        // The price is shown divided by 100 and followed by a unit: Product_Price 600 appears as
        // 6.0.
        assertEquals("6.0 พ้อย", ((TextView) pay.findViewById(Res.id("pay_amount"))).getText().toString());
        assertEquals("Gems", ((TextView) pay.findViewById(Res.id("pay_productName"))).getText().toString());
        assertEquals(View.GONE, pay.findViewById(Res.id("pay_wechat_commit")).getVisibility());

        pay = openPayPage("app-paypage-wx", "wx-own-1", true).get();
        assertEquals(View.VISIBLE, pay.findViewById(Res.id("pay_wechat_commit")).getVisibility());

        // Close reports onPayCanceled and finishes the page. Callbacks are then cleared, so the
        // back press below has to produce its own cancel.
        pay.findViewById(Res.id("pay_close")).performClick();
        Game.await("onPayCanceled");
        assertTrue(pay.isFinishing());
        Game.callbacks.clear();
        pay = openPayPage("app-paypage-back", "", false).get();
        pay.onBackPressed();
        Game.await("onPayCanceled");
    }

    @Test
    public void alipayApp() throws Exception {
        alipayInstalled();
        XDPayActivity pay = openPayPage("app-alipay", "", false).get();
        // With no result status prepared on the PayTask stub, the click ends in onPayCanceled.
        pay.findViewById(Res.id("pay_alipay_commit")).performClick();
        Game.await("onPayCanceled");

        Game.callbacks.clear();
        pay = openPayPage("app-alipay-paid", "", false).get();
        // The stub PayTask returns this status for the next payment. With it the SDK reports
        // onPayCompleted and finishes the pay page.
        PayTask.setNextResultStatus("9000");
        pay.findViewById(Res.id("pay_alipay_commit")).performClick();
        Game.await("onPayCompleted");
        assertTrue(pay.isFinishing());
    }

    /** The web pay page the SDK opened, signed in, for the newest order. */
    static XDWebView webPayPage() throws Exception {
        Intent intent = Game.nextStarted(XDWebView.class);
        assertTrue(Uri.parse(intent.getStringExtra("url")).getQueryParameter("redirect").startsWith("https://www.sdkvendor.example/pay/?order_id=XD"));
        return Robolectric.buildActivity(XDWebView.class, intent).setup().get();
    }

    @Test
    public void alipayWebPage() throws Exception {
        // No alipays resolve entry is registered in this test, so the Alipay button falls back to
        // the web pay page.
        XDPayActivity pay = openPayPage("app-alipay-web", "", false).get();
        pay.findViewById(Res.id("pay_alipay_commit")).performClick();
        XDWebView page = webPayPage();
        WebView webView = (WebView) page.findViewById(Res.id("xd_web"));
        // The Alipay gateway load passes through. Reaching the pay done address is what reports
        // onPayCompleted and finishes the web page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://mapi.alipay.com/gateway.do?order=1");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.sdkvendor.example/pay/done");
        Game.await("onPayCompleted");
        assertTrue(page.isFinishing());

        Game.callbacks.clear();
        pay = openPayPage("app-alipay-web2", "", false).get();
        pay.findViewById(Res.id("pay_alipay_commit")).performClick();
        page = webPayPage();
        webView = (WebView) page.findViewById(Res.id("xd_web"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://mapi.alipay.com/gateway.do?order=2");
        // This time the page is closed after the gateway, without reaching the done address, and
        // that reports onPayCanceled.
        page.findViewById(Res.id("xd_service_close")).performClick();
        Game.await("onPayCanceled");
    }

    @Test
    public void emulatorPayOpensTheWebPage() throws Exception {
        XDPayActivity pay = openPayPage("app-emulator", "", false).get();
        // setEmulatorPay(null) sets the static isAlipayEmulator flag, which sends the Alipay
        // button to the web page. The finally block clears the field by reflection so the static
        // state does not carry into other tests.
        XDCore.getInstance().setEmulatorPay(null);
        try {
            pay.findViewById(Res.id("pay_alipay_commit")).performClick();
            webPayPage();
        } finally {
            java.lang.reflect.Field emulator = XDCore.class.getDeclaredField("isAlipayEmulator");
            emulator.setAccessible(true);
            emulator.set(null, false);
        }
    }

    @Test
    public void weChatThroughPingpp() throws Exception {
        XDPayActivity pay = openPayPage("app-wx", "wx-own-2", true).get();
        // The click starts PaymentActivity with the charge. The test builds that activity and
        // drives its JavaScript bridge to a test-mode result. It then hands the activity's result
        // code and intent back to the pay page by hand through receiveResult.
        pay.findViewById(Res.id("pay_wechat_commit")).performClick();
        Intent charge = Game.nextStarted(PaymentActivity.class);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, charge).setup().get();
        WebView webView = (WebView) payment.findViewById(Res.id("pingpp_webView"));
        ((MockPaymentPage.PaymentJsBridge) shadowOf(webView).getJavascriptInterface("PingppAndroidSDK")).testmodeResult("success");
        shadowOf(pay).receiveResult(charge, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        Game.await("onPayCompleted");
        // The charge extra is JSON whose order_id starts with XD, the same prefix the web pay page
        // checks.
        assertTrue(new JSONObject(charge.getStringExtra(PaymentActivity.EXTRA_CHARGE)).getString("order_id").startsWith("XD"));

        Game.callbacks.clear();
        XDPayActivity cancelled = openPayPage("app-wx2", "wx-own-3", true).get();
        cancelled.findViewById(Res.id("pay_wechat_commit")).performClick();
        charge = Game.nextStarted(PaymentActivity.class);
        payment = Robolectric.buildActivity(PaymentActivity.class, charge).setup().get();
        webView = (WebView) payment.findViewById(Res.id("pingpp_webView"));
        ((MockPaymentPage.PaymentJsBridge) shadowOf(webView).getJavascriptInterface("PingppAndroidSDK")).testmodeResult("cancel");
        shadowOf(cancelled).receiveResult(charge, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        Game.await("onPayCanceled");
    }

    @Test
    public void sharedWeChatAppOffersTheToolkit() throws Exception {
        // Using XDStartView.generalWxAppId as the app's WeChat id makes the WeChat click report
        // onPayFailed and show an install prompt.
        XDPayActivity pay = openPayPage("app-wx-shared", XDStartView.generalWxAppId, true).get();
        pay.findViewById(Res.id("pay_wechat_commit")).performClick();
        Game.await("onPayFailed");
        // The install is confirmed with external storage marked as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Game.click("ติดตั้ง");
        Intent install;
        // Other activities may start before the installer, so started intents are drained until
        // the first ACTION_VIEW. If none arrives, getNextStartedActivity returns null and the loop
        // ends in an exception.
        do {
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(install.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is written as WXLogin.apk in the pay activity's cache directory and must not be
        // empty.
        assertEquals(new File(pay.getCacheDir(), "WXLogin.apk").getPath(), install.getData().getPath());
        assertTrue(new File(install.getData().getPath()).length() > 0);
    }

    @Test
    public void refusedOrders() throws Exception {
        XDPayActivity pay = openPayPage("app-refused", "", false).get();
        // Removing the app from the server after the page is open makes the order refused:
        // onPayFailed is reported and the page closes.
        Game.server().apps.remove("app-refused");
        pay.findViewById(Res.id("pay_alipay_commit")).performClick();
        Game.await("onPayFailed");
        assertTrue(pay.isFinishing());

        Game.callbacks.clear();
        pay = openPayPage("app-expired", "", false).get();
        // With bound_to set on the signed-in user, the order click shows a confirm dialog.
        // Confirming logs the user out and starts the picker XDStartView.
        Game.server().users.get(XDCore.getUserId()).put("bound_to", "elsewhere");
        pay.findViewById(Res.id("pay_alipay_commit")).performClick();
        Game.click("ยืนยัน");
        Game.await("onLogoutSucceed");
        assertTrue(!XDCore.isLoggedIn());
        Game.nextStarted(XDStartView.class);
    }
}
