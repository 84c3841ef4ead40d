/*
 * Tests the XD sign-in page, a dialog hosted by the XDViewActivity that loginWithXD starts. It
 * also holds helpers shared by the other test classes: openSignInPage, type, alertSays and
 * codeSent. alertSays and codeSent return conditions that Loop.until polls, because alerts and SMS
 * codes arrive asynchronously. The tests cover the legal checkbox gate, empty fields, a wrong
 * password, two-step SMS sign-in, back to the picker, and emulator sign-in through a web dialog
 * with cookies.
 */
package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import helper.Game;
import helper.Loop;

@RunWith(RobolectricTestRunner.class)
public class SignInPageTest {

    /**
     * Holds the activity behind the page opened last. Each openSignInPage call overwrites it, and
     * tests check that it finishes after sign-in.
     */
    static XDViewActivity host;

    /** The XD sign-in page, as the picker's XD entry opens it. */
    static Dialog openSignInPage(Game game) {
        XDCore.getInstance().loginWithXD();
        Intent intent = shadowOf(game).getNextStartedActivity();
        host = Robolectric.buildActivity(XDViewActivity.class, intent).setup().get();
        // Returns the latest dialog, so the sign-in page must be the last dialog shown during
        // setup.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sets the text straight on the view found by id, without key events.
     */
    static void type(Dialog page, String id, String text) {
        ((TextView) page.findViewById(Res.id(id))).setText(text);
    }

    /**
     * Stays false until an alert exists. It then compares only the latest alert's message, with
     * the exact text.
     */
    static Callable<Boolean> alertSays(final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && message.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            }
        };
    }

    @Test
    public void passwordSignIn() throws Exception {
        Game.server().addUser("anan", "secret1", null);
        Game game = Game.started("app-signin");
        Dialog page = openSignInPage(game);

        ((CheckBox) page.findViewById(Res.id("legal_check"))).setChecked(false);
        // With the legal box unchecked, the click shows the consent alert.
        page.findViewById(Res.id("loginButton")).performClick();
        Loop.until(alertSays("ก่อนเข้าเกม โปรดอ่านและยอมรับ 《คำชี้แจงสิทธิ์ส่วนบุคคลของผู้ใช้》。"));
        ((CheckBox) page.findViewById(Res.id("legal_check"))).setChecked(true);

        int sent = Game.server().requestCount;
        page.findViewById(Res.id("loginButton")).performClick();
        Loop.idle();
        // With both fields empty the click sends nothing, so the count is the same after idling.
        assertEquals(sent, Game.server().requestCount);

        type(page, "username", "anan");
        type(page, "password", "wrong");
        page.findViewById(Res.id("loginButton")).performClick();
        Loop.until(alertSays("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง"));

        type(page, "password", "secret1");
        page.findViewById(Res.id("loginButton")).performClick();
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        assertEquals("anan", Game.server().users.get(XDCore.getUserId()).getString("name"));
        assertTrue(host.isFinishing());
    }

    @Test
    public void twoStepSignIn() throws Exception {
        String uid = Game.server().addUser("mali", "secret2", "0812345678").getString("id");
        Game game = Game.started("app-twostep");
        Dialog page = openSignInPage(game);
        type(page, "username", "mali");
        type(page, "password", "secret2");
        page.findViewById(Res.id("loginButton")).performClick();
        // The correct password on an account with a phone leads to a second step. The test waits
        // until the page has a submit view.
        Loop.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(Res.id("submit")) != null;
            }
        });
        // Only the first three and last four digits of the phone show: 0812345678 becomes
        // 081****5678.
        assertEquals("081****5678", ((TextView) page.findViewById(Res.id("phone_number"))).getText().toString());

        page.findViewById(Res.id("action")).performClick();
        Loop.until(codeSent("login " + uid));
        type(page, "code", "000000");
        page.findViewById(Res.id("submit")).performClick();
        Loop.until(alertSays("รหัสยืนยันไม่ถูกต้อง"));
        // A wrong code is refused and the code field is emptied.
        assertEquals("", ((TextView) page.findViewById(Res.id("code"))).getText().toString());

        type(page, "code", Game.server().codes.get("login " + uid));
        page.findViewById(Res.id("submit")).performClick();
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        assertEquals(uid, XDCore.getUserId());
    }

    /**
     * True once the server holds a code under the key. Keys join a purpose with either an area
     * code and number or a user id.
     */
    static Callable<Boolean> codeSent(final String key) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Game.server().codes.containsKey(key);
            }
        };
    }

    @Test
    public void backGoesToThePicker() throws Exception {
        Game game = Game.started("app-back");
        Dialog page = openSignInPage(game);
        // Back hides the dialog and starts the picker again.
        page.findViewById(Res.id("back")).performClick();
        assertTrue(!page.isShowing());
        assertEquals(XDStartView.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emulatorSignInThroughTheInDialogPage() throws Exception {
        Game.server().addUser("somchai", "secret6", null);
        Game game = Game.started("app-emulator-signin");
        // In emulator mode the qqLogin button opens a new dialog that holds a web view.
        XDCore.getInstance().setEmulatorPay(null);
        Dialog page = openSignInPage(game);
        page.findViewById(Res.id("qqLogin")).performClick();
        Dialog web = ShadowDialog.getLatestDialog();
        assertTrue(web != page && web.findViewById(Res.id("web")) != null);

        // the vendor's page leaves its session cookie, then goes to the callback
        CookieManager.getInstance().setCookie("http://www.sdkvendor.example/", Game.server().webSession("somchai"));
        CookieManager.getInstance().setCookie("http://www.sdkvendor.example/", "pad=YWJj==");
        // The callback address alone triggers the cookie sign-in. The web view argument is null
        // here.
        shadowOf((WebView) web.findViewById(Res.id("web"))).getWebViewClient().shouldOverrideUrlLoading(null, "https://www.sdkvendor.example/m/oauth_callback");
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        assertEquals("somchai", Game.server().users.get(XDCore.getUserId()).getString("name"));
        // The extra cookie's value, with its trailing = signs, must survive whole into the SDK's
        // persistent cookie store.
        assertTrue(new com.xd.sdklib.helper.http.PersistentCookieStore(game).getCookies().toString().contains("[name: pad][value: YWJj==]"));
    }
}
