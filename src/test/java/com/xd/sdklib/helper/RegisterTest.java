/*
 * Tests registration through the sign-in page's register view and through XDLoginService.register
 * directly. It reuses the SignInPageTest helpers and RealNameTest.awaitForm. The first test shows
 * that every refusal before the SMS code is decided on the device, because the server's
 * requestCount stays the same. Both paths end in the real-name form opened by registration.
 */
package com.xd.sdklib.helper;

import static com.xd.sdklib.helper.SignInPageTest.alertSays;
import static com.xd.sdklib.helper.SignInPageTest.codeSent;
import static com.xd.sdklib.helper.SignInPageTest.openSignInPage;
import static com.xd.sdklib.helper.SignInPageTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import helper.Game;
import helper.Loop;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void phoneRegistration() throws Exception {
        Game game = Game.started("app-register");
        Dialog page = openSignInPage(game);
        page.findViewById(Res.id("switchToRegister")).performClick();
        ((CheckBox) page.findViewById(Res.id("legal_check"))).setChecked(true);

        // The count is taken before the invalid submits and compared after them, so none of these
        // refusals may reach the server.
        int sent = Game.server().requestCount;
        page.findViewById(Res.id("submit")).performClick();
        type(page, "username", "preecha");
        type(page, "password", "12345");
        // A five-character password is refused and moves focus to the password field. Six
        // characters pass.
        page.findViewById(Res.id("submit")).performClick();
        assertEquals(Res.id("password"), page.getCurrentFocus().getId());
        type(page, "password", "123456");
        page.findViewById(Res.id("submit")).performClick();
        Loop.until(alertSays("กรุณากรอกหมายเลขโทรศัพท์"));
        type(page, "phone_number", "0899999999");
        page.findViewById(Res.id("submit")).performClick();
        Loop.until(alertSays("กรุณาใส่รหัสยืนยันทาง SMS"));
        assertEquals(sent, Game.server().requestCount);

        // the send-code button asks for a code to the default area code, then counts down
        page.findViewById(Res.id("action")).performClick();
        // The code key joins the purpose, area code 86 and the number. The code stored under it is
        // typed in below.
        Loop.until(codeSent("register 86 0899999999"));
        Loop.idle();
        TextView action = (TextView) page.findViewById(Res.id("action"));
        // After idling, the button shows digits followed by s and is disabled while it counts
        // down.
        assertTrue(action.getText().toString(), action.getText().toString().matches("\\d+s"));
        assertTrue(!action.isEnabled());

        type(page, "code", Game.server().codes.get("register 86 0899999999"));
        page.findViewById(Res.id("submit")).performClick();
        // registering: the real-name form opens at once (mode 1 from init)
        Dialog form = RealNameTest.awaitForm();
        assertEquals("注册成功", ((TextView) form.findViewById(Res.id("title"))).getText().toString());
        type(form, "name", "ปรีชา");
        type(form, "id_number", "11010519491231002X");
        form.findViewById(Res.id("submit")).performClick();
        Game.await("onLoginSucceed");
        assertEquals("preecha", Game.server().users.get(XDCore.getUserId()).getString("name"));
        // The server records the new account under the typed username, with site 1.
        assertEquals("1", Game.server().users.get(XDCore.getUserId()).getString("site"));
    }

    @Test
    public void registrationWithConfirm() throws Exception {
        Game.started("app-register2");
        // Calls register directly, skipping the page. The form still opens, and closing it with
        // the exit confirm reports onLoginCanceled, although the account already exists on the
        // server.
        XDLoginService.register("somsak", "abcdef", "abcdef");
        RealNameTest.awaitForm().findViewById(Res.id("close")).performClick();
        Game.click("ออก");
        Game.await("onLoginCanceled");
        assertEquals("somsak", Game.server().users.get(XDCore.getUserId()).getString("name"));
    }
}
