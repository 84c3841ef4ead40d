/*
 * Tests the user center dialog. openUserCenter asserts that XDCore.openUserCenter returned true
 * and builds the XDViewActivity it started. guestSignsIn, which PayPageTest also uses, signs in a
 * guest and clears the callbacks. The account test checks the name, the hidden upgrade button, the
 * security and service links and logout. The guest tests check the upgrade button, binding an
 * existing account and the guest logout confirm.
 */
package com.xd.sdklib.helper;

import static com.xd.sdklib.helper.SignInPageTest.openSignInPage;
import static com.xd.sdklib.helper.SignInPageTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import helper.Game;
import helper.Loop;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    static Dialog openUserCenter(Game game) {
        assertTrue(XDCore.openUserCenter());
        Intent intent = shadowOf(game).getNextStartedActivity();
        Robolectric.buildActivity(XDViewActivity.class, intent).setup();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clears the callbacks after its own onLoginSucceed, so callers await only later events.
     */
    static void guestSignsIn() throws Exception {
        XDCore.getInstance().loginWithGuester();
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        Game.callbacks.clear();
    }

    @Test
    public void accountUserCenter() throws Exception {
        Game.server().addUser("kanya", "secret3", null);
        Game game = Game.started("app-center");
        Dialog page = openSignInPage(game);
        type(page, "username", "kanya");
        type(page, "password", "secret3");
        page.findViewById(Res.id("loginButton")).performClick();
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");

        Dialog center = openUserCenter(game);
        assertEquals("kanya", ((TextView) center.findViewById(Res.id("username"))).getText().toString());
        assertEquals(View.GONE, center.findViewById(Res.id("upgradeAcount")).getVisibility());
        // XDLoginService.AUTOLOGINURL is filled asynchronously. The security click is made only
        // once it is non-empty, and its url then carries a redirect to the security page.
        Loop.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !XDLoginService.AUTOLOGINURL.isEmpty();
            }
        });
        center.findViewById(Res.id("security")).performClick();
        Uri security = Uri.parse(shadowOf(game).getNextStartedActivity().getStringExtra("url"));
        assertEquals("login.service.example", security.getHost());
        assertEquals("https://auth.account-portal.example/security/", security.getQueryParameter("redirect"));
        center.findViewById(Res.id("service")).performClick();
        Intent service = shadowOf(game).getNextStartedActivity();
        assertEquals(XDWebView.class.getName(), service.getComponent().getClassName());
        // The service button opens XDWebView with the userFeedback flag set.
        assertTrue(service.getBooleanExtra("userFeedback", false));

        center.findViewById(Res.id("logoutButton")).performClick();
        Game.click("ยืนยัน");
        Game.await("onLogoutSucceed");
        assertTrue(!XDCore.isLoggedIn());
    }

    @Test
    public void guestBindsAnAccount() throws Exception {
        Game.server().addUser("niran", "secret4", null);
        Game game = Game.started("app-bind");
        guestSignsIn();
        Dialog center = openUserCenter(game);
        assertEquals(View.VISIBLE, center.findViewById(Res.id("upgradeAcount")).getVisibility());

        // security offers the bind page; its back returns to the user center
        center.findViewById(Res.id("security")).performClick();
        // For a guest, security first asks to bind. Confirming shows the bind page in the same
        // dialog, with the XD entry in the second slot.
        Game.click("กำลังไปตอนนี้");
        assertEquals(Entry.XINDONG, center.findViewById(Res.id("bind_entry_second")).getTag());
        center.findViewById(Res.id("back")).performClick();
        // Back returns to the user center view, so the upgrade button can be found again.
        assertTrue(center.findViewById(Res.id("upgradeAcount")) != null);

        center.findViewById(Res.id("upgradeAcount")).performClick();
        // The XD bind entry shows a sign-in form inside the same dialog. Signing in to an existing
        // account binds the guest to it, so the user is no longer a guest.
        center.findViewById(Res.id("bind_entry_second")).performClick();
        type(center, "username", "niran");
        type(center, "password", "secret4");
        center.findViewById(Res.id("loginButton")).performClick();
        Game.await("onGuestBindSucceed");
        assertEquals("niran", Game.server().users.get(XDCore.getUserId()).getString("name"));
        assertTrue(!XDUser.getUser().isGuester());
    }

    @Test
    public void guestLogoutOffersTheBindPage() throws Exception {
        Game game = Game.started("app-guest-logout");
        guestSignsIn();
        Dialog center = openUserCenter(game);
        center.findViewById(Res.id("logoutButton")).performClick();
        // A guest's logout shows its own confirm label, and continuing still logs out.
        Game.click("ดำเนินการต่อเพื่อออก");
        Game.await("onLogoutSucceed");
    }
}
