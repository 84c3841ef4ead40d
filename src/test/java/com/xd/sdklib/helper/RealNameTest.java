/*
 * Tests the real-name form, a RealNameDialog, after a TapTap sign-in and when an app requires it
 * at guest login. awaitForm polls until the latest dialog is a showing RealNameDialog and returns
 * it; RegisterTest uses it too. Submits are checked in order: an empty name, a missing id, a
 * malformed id and then a valid one, which reports onRealNameSucceed and stores the certification
 * on the server.
 */
package com.xd.sdklib.helper;

import static com.xd.sdklib.helper.SignInPageTest.alertSays;
import static com.xd.sdklib.helper.SignInPageTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.taptap.sdk.TapTapActivity;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.privacy.RealNameDialog;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import helper.Game;
import helper.Loop;

@RunWith(RobolectricTestRunner.class)
public class RealNameTest {

    static Dialog awaitForm() throws Exception {
        Loop.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The form must be both the latest dialog and showing, so a form that has been
                // closed does not count.
                return ShadowDialog.getLatestDialog() instanceof RealNameDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tapTapSignInThenRealName() throws Exception {
        Game game = Game.started("app-realname");
        XDCore.setLoginEntries(new String[]{"TAPTAP_LOGIN"});
        XDStartView picker = PickerTest.openPicker(game);
        assertEquals(Entry.TAPTAP, picker.findViewById(Res.id("login_entry_first")).getTag());
        picker.findViewById(Res.id("login_entry_first")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // the TapTap app authorizes
        ShadowActivity.IntentForResult login = shadowOf(picker).getNextStartedActivityForResult();
        TapTapActivity host = Robolectric.buildActivity(TapTapActivity.class, login.intent).setup().get();
        JSONObject token = Game.server().issueTapTapToken("Dao");
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("token", token.toString()));
        shadowOf(picker).receiveResult(login.intent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        assertEquals("Dao", Game.server().users.get(XDCore.getUserId()).getString("name"));

        XDCore.openRealName();
        Dialog form = awaitForm();
        form.findViewById(Res.id("submit")).performClick();
        // An empty form is refused with the name prompt before the id is looked at.
        Loop.until(alertSays("กรุณากรอกชื่อจริงของคุณ"));
        type(form, "name", "ดาว");
        form.findViewById(Res.id("submit")).performClick();
        Loop.until(alertSays("กรุณากรอกข้อมูลใบรับรองที่แท้จริงและถูกต้อง"));
        // With a name present, a three-digit id is refused as invalid. The full-length id that
        // follows passes.
        type(form, "id_number", "123");
        form.findViewById(Res.id("submit")).performClick();
        Loop.until(alertSays("หมายเลขบัตรประจำตัวไม่ถูกต้อง"));
        type(form, "id_number", "11010519491231002X");
        form.findViewById(Res.id("submit")).performClick();
        Game.await("onRealNameSucceed");
        assertTrue(Game.server().users.get(XDCore.getUserId()).has("realid"));
        // Certification reaches the server after the callback, so the test polls for the name and
        // id joined by one space.
        Loop.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Game.server().certified.containsValue("ดาว 11010519491231002X");
            }
        });

        // closing the form in mode 3 and confirming fails the real name
        XDCore.openRealName();
        form = awaitForm();
        // Close shows a confirm dialog, and pressing its return button reports onRealNameFailed.
        form.findViewById(Res.id("close")).performClick();
        Game.click("กลับสู่เกมส์");
        Game.await("onRealNameFailed");
    }

    @Test
    public void strictModeAtSignIn() throws Exception {
        // Setting need_login_shiming to 1 on the app makes guest login open the form before it
        // signs in. Closing the form and confirming the exit cancels the login.
        Game.server().addApp("app-strict").put("need_login_shiming", 1);
        Game game = Game.start();
        XDCore.initSDK(game, "app-strict", null, null, false, 0);
        Game.await("onInitSucceed");
        XDCore.getInstance().loginWithGuester();
        Dialog form = awaitForm();
        form.findViewById(Res.id("close")).performClick();
        Game.click("ออก");
        Game.await("onLoginCanceled");
    }
}
