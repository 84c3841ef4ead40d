/*
 * Drives the SDK's web-page activity XDWebView under Robolectric, where no page is really loaded.
 * openPage builds the activity from an intent carrying the url and userFeedback extras, and page
 * returns the shadow of its xd_web WebView. Through that shadow a test calls the WebViewClient and
 * WebChromeClient hooks by hand and reads back the last url or data loaded. Every test first
 * resets the SDK's static state through Game.start or Game.started and runs against the server
 * from Game.server(). The cases cover the report and service pages, the failure page, web QQ and
 * WeChat sign-in, the verification dialog and the exit dialog.
 */
package com.xd.sdklib.helper;

import static com.xd.sdklib.helper.SignInPageTest.alertSays;
import static com.xd.sdklib.helper.SignInPageTest.codeSent;
import static com.xd.sdklib.helper.SignInPageTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xd.sdk.security.VerificationDialog;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.xdsdk.ExitCallback;
import com.xd.xdsdk.XDCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import helper.Game;
import helper.Loop;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Puts the two extras under the keys url and userFeedback; setup() takes the activity through
     * create, start and resume before get() returns it, so its first load has already been asked
     * for.
     */
    static XDWebView openPage(String url, boolean userFeedback) {
        Intent intent = new Intent().putExtra("url", url).putExtra("userFeedback", userFeedback);
        return Robolectric.buildActivity(XDWebView.class, intent).setup().get();
    }

    /**
     * The cast picks the ShadowWebView overload of shadowOf; the view is found by the resource id
     * Res.id gives for xd_web.
     */
    static ShadowWebView page(XDWebView activity) {
        return shadowOf((WebView) activity.findViewById(Res.id("xd_web")));
    }

    /**
     * Report opening is checked in three states: inited with no user (nothing started), as a guest
     * (a bind prompt), and signed in through the web callback (the form page).
     */
    @Test
    public void reportAndServicePage() throws Exception {
        Game.server().addUser("wirat", "secret5", null);
        Game game = Game.start();
        XDCore.openReport();
        Game.started("app-web");
        XDCore.openReport();
        assertNull(shadowOf(game).getNextStartedActivity());

        // guestSignsIn leaves another activity current, so game is fetched again from XDPlatform
        // for the shadow checks that follow.
        UserCenterTest.guestSignsIn();
        game = (Game) com.xd.xdsdk.XDPlatform.getActivity();
        XDCore.openReport();
        // For a guest the report first shows a dialog; accepting it must start XDViewActivity with
        // action SHOW_BIND, and -1 is only the default when the extra is missing.
        Game.click("กำลังไปตอนนี้");
        assertEquals(XDViewActivity.SHOW_BIND, shadowOf(game).getNextStartedActivity().getIntExtra("action", -1));
        // Signing out here means the next callback really starts with nobody signed in.
        XDCore.logout();
        Game.await("onLogoutSucceed");

        // a callback with no session cookie finds nobody signed in
        XDWebView signIn = openPage("https://www.sdkvendor.example/m/login", false);
        // The hook is called directly with the callback url; with no session cookie the test
        // expects XDStartView, the picker, which nextStarted waits for while dropping other
        // started intents.
        page(signIn).getWebViewClient().shouldOverrideUrlLoading(null, "https://www.sdkvendor.example/m/oauth_callback");
        Game.nextStarted(XDStartView.class);

        // the vendor's sign-in page leaves its session cookie, then goes to the callback
        signIn = openPage("https://www.sdkvendor.example/m/login", false);
        // The cookies are set on the vendor host with no Secure flag, so they also match the https
        // callback url.
        CookieManager.getInstance().setCookie("http://www.sdkvendor.example/", Game.server().webSession("wirat"));
        // This second cookie's value ends in padding characters; the check on
        // PersistentCookieStore below expects it stored with them unchanged.
        CookieManager.getInstance().setCookie("http://www.sdkvendor.example/", "pad=YWJj==");
        page(signIn).getWebViewClient().shouldOverrideUrlLoading(null, "https://www.sdkvendor.example/m/oauth_callback");
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        // The server's users map is keyed by user id, so the signed-in id must belong to the
        // account whose session cookie was set.
        assertEquals("wirat", Game.server().users.get(XDCore.getUserId()).getString("name"));
        assertTrue(signIn.isFinishing());
        // Only the name and value part of the printed cookie is matched, so domain, path and
        // expiry may be anything.
        assertTrue(new PersistentCookieStore(game).getCookies().toString().contains("[name: pad][value: YWJj==]"));

        // Signed in for real, the report goes straight to the form page, whose url ends in the app
        // id app-web.
        XDCore.openReport();
        Intent report = shadowOf(game).getNextStartedActivity();
        assertEquals("https://www.gamesdk.example/service/form/app-web", report.getStringExtra("url"));

        // userFeedback true opens the service variant of the page with its own title, buttons and
        // content layout.
        XDWebView service = openPage("https://auth.account-portal.example/service/", true);
        service.findViewById(Res.id("xd_service_workorder")).performClick();
        assertEquals("https://auth.account-portal.example/service/my_issues/", page(service).getLastLoadedUrl());
        assertEquals("สอบถามการสั่ง", ((TextView) service.findViewById(Res.id("xd_service_title"))).getText().toString());
        // While the issues list is shown the content layout is hidden; the back button must make
        // it visible again.
        assertEquals(View.GONE, service.findViewById(Res.id("xd_service_content_layout")).getVisibility());
        service.findViewById(Res.id("xd_service_back")).performClick();
        assertEquals(View.VISIBLE, service.findViewById(Res.id("xd_service_content_layout")).getVisibility());
        service.findViewById(Res.id("xd_service_question")).performClick();
        // The question button loads the form url ending in XDCore.gameName.
        assertEquals("https://auth.account-portal.example/service/form/" + XDCore.gameName, page(service).getLastLoadedUrl());
        // an image choice the player cancels answers the page with nothing
        final List<Uri> chosen = new ArrayList<Uri>();
        // openFileChooser is not part of the public WebChromeClient type, so it is looked up by
        // reflection on the client's own class, taking the overload with one ValueCallback
        // parameter.
        Object chrome = page(service).getWebChromeClient();
        java.lang.reflect.Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chrome, new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                chosen.add(value);
            }
        });
        // The result comes back with request code 10000, RESULT_CANCELED and no intent; the
        // callback must then get exactly one value, null, which prints as [null].
        service.onActivityResult(10000, Activity.RESULT_CANCELED, null);
        assertEquals("[null]", chosen.toString());
        // The close button must end the activity.
        service.findViewById(Res.id("xd_service_close")).performClick();
        assertTrue(service.isFinishing());
    }

    @Test
    public void pageThatDoesNotLoadShowsTheFailurePage() throws Exception {
        Game.started("app-timeout");
        XDWebView activity = openPage("https://www.sdkvendor.example/slow", false);
        WebView webView = (WebView) activity.findViewById(Res.id("xd_web"));
        // The first loadUrl may be posted after setup, so the test waits until a url is recorded
        // before sending page events.
        Loop.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(activity).getLastLoadedUrl() != null;
            }
        });
        // Robolectric runs no page, so this start event is sent by hand; only events the test
        // sends ever happen.
        page(activity).getWebViewClient().onPageStarted(webView, "https://www.sdkvendor.example/slow", null);
        // The extra argument gives this wait 30000, since the failure page only comes once the
        // load has been allowed time to fail.
        Loop.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(activity).getLastLoadDataWithBaseURL() != null;
            }
        }, 30000);
        // The failure page's markup calls back through the JavaScript interface named Android.
        assertTrue(page(activity).getLastLoadDataWithBaseURL().data.contains("Android.refreshPage()"));
        // Finishing the failure page and then loading about:blank moves the last loaded url away
        // from the slow url, so the final check proves refreshPage loaded it again.
        page(activity).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
        webView.loadUrl("about:blank");
        ((XDWebAppInterface) page(activity).getJavascriptInterface("Android")).refreshPage();
        // Lets work that refreshPage posted to the main thread run before the url is checked.
        Loop.idle();
        assertEquals("https://www.sdkvendor.example/slow", page(activity).getLastLoadedUrl());
    }

    @Test
    public void webQQAndWeChatSignIn() throws Exception {
        Game.started("app-webthird");
        XDWebView qq = openPage("https://auth.game-vendor.example/oauth/sdk_qq_login", false);
        WebView webView = (WebView) qq.findViewById(Res.id("xd_web"));
        page(qq).getWebViewClient().onPageFinished(webView, "https://auth.game-vendor.example/oauth/sdk_qq_token?openid=web-qq-1&access_token=t1");
        Game.click("เข้าสู่เกม");
        // await returns the whole recorded line, as onLoginSucceed followed by the token, so the
        // two lines differ only if the tokens do.
        String first = Game.await("onLoginSucceed");
        assertTrue(qq.isFinishing());
        XDCore.logout();
        Game.await("onLogoutSucceed");
        // await keeps the last matching line, but a cleared list ensures the old onLoginSucceed
        // cannot satisfy the next wait.
        Game.callbacks.clear();

        XDWebView wx = openPage("https://auth.game-vendor.example/oauth/sdk_weixin_login", false);
        webView = (WebView) wx.findViewById(Res.id("xd_web"));
        page(wx).getWebViewClient().onPageFinished(webView, "https://auth.game-vendor.example/oauth/sdk_weixin_callback?code=web-wx-code-1");
        Game.click("เข้าสู่เกม");
        assertTrue(!first.equals(Game.await("onLoginSucceed")));
    }

    @Test
    public void verificationRequestAtSignIn() throws Exception {
        Game.started("app-verify");
        XDCore.getInstance().qqLogin("openid-v", "qq-token-v", "app");
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        String uid = XDCore.getUserId();
        // These fields in the server's user record make the next sign-in of this account ask for a
        // code sent to that phone.
        Game.server().users.get(uid).put("twoauth", true).put("phone", "0811112222");
        XDCore.logout();
        Game.await("onLogoutSucceed");
        Game.callbacks.clear();

        XDCore.getInstance().qqLogin("openid-v", "qq-token-v", "app");
        Loop.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof VerificationDialog;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The action button asks for a code; codeSent waits until the server has recorded one
        // under the key login followed by the user id.
        dialog.findViewById(Res.id("action")).performClick();
        Loop.until(codeSent("login " + uid));
        // A code the server did not send must show the error alert and leave the dialog showing.
        type(dialog, "code", "999999");
        dialog.findViewById(Res.id("submit")).performClick();
        Loop.until(alertSays("รหัสยืนยันไม่ถูกต้อง"));
        assertTrue(dialog.isShowing());
        // The real code is read from the server's codes map under the same key.
        type(dialog, "code", Game.server().codes.get("login " + uid));
        dialog.findViewById(Res.id("submit")).performClick();
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        assertEquals(uid, XDCore.getUserId());
        assertTrue(!dialog.isShowing());

        // a gateway's error page instead of an answer: the code can be asked for again
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(502, 3);
                exchange.getResponseBody().write("bad".getBytes());
                exchange.close();
            }
        });
        gateway.start();
        // The old value is kept so the finally block can put it back for later tests.
        String proxy = System.getProperty("sdk.proxy");
        System.setProperty("sdk.proxy", "127.0.0.1:" + gateway.getAddress().getPort());
        try {
            // Game.reset clears XDHTTPService's client, so the request below does not reuse one
            // built with the earlier proxy setting.
            Game.reset();
            final TextView action = new TextView(dialog.getContext());
            // The helper is attached to a bare TextView; clicking it sends the request, and the
            // test waits until the view is enabled again after the error answer.
            new VerificationHelper(action, uid);
            action.performClick();
            Loop.until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return action.isEnabled();
                }
            });
            // After the failed send the action must offer to send again rather than stay stuck.
            assertEquals("ส่งซ้ำ", action.getText().toString());
        } finally {
            System.setProperty("sdk.proxy", proxy);
            gateway.stop(0);
        }
    }

    @Test
    public void exitDialog() throws Exception {
        Game.started("app-exit");
        final List<String> calls = new ArrayList<String>();
        ExitCallback callback = new ExitCallback() {
            @Override
            public void onConfirm() {
                calls.add("confirm");
            }

            @Override
            public void onCancle() {
                calls.add("cancel");
            }
        };
        XDCore.exit(callback);
        Game.click("ยกเลิก");
        XDCore.exit(callback);
        Game.click("ใช่");
        assertEquals("[cancel, confirm]", calls.toString());
    }
}
