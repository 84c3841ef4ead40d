/*
 * Tests the login picker XDStartView that XDCore.login starts. Each test sets the entry list with
 * setLoginEntries before openPicker, because the picker builds its buttons from that list and tags
 * each slot with an Entry. The tests cover slot mapping, hidden taps on hint_button, close and
 * back canceling the login, guest sign-in, a TapTap return with no answer, and an empty list that
 * skips straight to the sign-in page.
 */
package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import helper.Game;
import helper.Loop;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    /**
     * Reads only the game's next started activity, so any earlier start the caller has not
     * consumed fails the class-name check. Game.started must have run first so that there is a
     * game activity.
     */
    static XDStartView openPicker(Game game) {
        XDCore.login();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(XDStartView.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(XDStartView.class, intent).setup().get();
    }

    @Test
    public void pickerFollowsTheGamesEntries() throws Exception {
        Game game = Game.started("app-picker");
        XDCore.setLoginEntries(new String[]{"GUEST_LOGIN", "TAPTAP_LOGIN", "WX_LOGIN"});
        XDCore.hideTapTap();
        XDStartView picker = openPicker(game);
        // With TapTap hidden, the list GUEST_LOGIN, TAPTAP_LOGIN, WX_LOGIN maps guest to the first
        // slot and WeChat to the second. The XD entry takes the bottom slot although it was not
        // listed, and the third slot is gone.
        assertEquals(Entry.GUEST, picker.findViewById(Res.id("login_entry_first")).getTag());
        assertEquals(Entry.WECHAT, picker.findViewById(Res.id("login_entry_second")).getTag());
        assertEquals(Entry.XINDONG, picker.findViewById(Res.id("login_entry_bottom")).getTag());
        assertEquals(View.GONE, picker.findViewById(Res.id("login_entry_third")).getVisibility());

        // five quick taps on the hint button show the version; four do not
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        TextView version = (TextView) picker.findViewById(Res.id("version"));
        for (int i = 0; i < 4; i++) {
            picker.findViewById(Res.id("hint_button")).performClick();
        }
        assertEquals(View.INVISIBLE, version.getVisibility());
        picker.findViewById(Res.id("hint_button")).performClick();
        assertEquals(View.VISIBLE, version.getVisibility());
        assertEquals(XDCore.getSDKVersion(), version.getText().toString());
        // five more send the diagnostics
        int sent = Game.server().diagnostics.size();
        // Taps six through ten send one diagnostics report. It arrives asynchronously, so the test
        // polls until the count has grown by exactly one.
        for (int i = 0; i < 5; i++) {
            picker.findViewById(Res.id("hint_button")).performClick();
        }
        Loop.until(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Game.server().diagnostics.size() == sent + 1;
            }
        });
        // The new report sits at index sent and carries the app id as client_id.
        assertEquals("app-picker", Game.server().diagnostics.get(sent).get("client_id"));

        picker.findViewById(Res.id("close")).performClick();
        Game.await("onLoginCanceled");
        assertTrue(picker.isFinishing());

        // Clearing stops the earlier onLoginCanceled from satisfying the next await.
        Game.callbacks.clear();
        picker = openPicker(game);
        picker.onBackPressed();
        Game.await("onLoginCanceled");

        // the guest button signs in, and the picker closes
        picker = openPicker(game);
        // The guest entry shows a confirm dialog. Game.click presses its button by label, and only
        // then is onLoginSucceed reported.
        picker.findViewById(Res.id("login_entry_first")).performClick();
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        assertTrue(picker.isFinishing());
    }

    @Test
    public void backFromTapTapWithoutAnAnswer() throws Exception {
        Game game = Game.started("app-picker-tap");
        XDCore.setLoginEntries(new String[]{"TAPTAP_LOGIN"});
        // A second controller is built from the picker's intent so the test can drive pause and
        // resume on it.
        org.robolectric.android.controller.ActivityController<XDStartView> picker = Robolectric.buildActivity(XDStartView.class,
                openPicker(game).getIntent()).setup();
        picker.get().findViewById(Res.id("login_entry_first")).performClick();
        // Clicking the TapTap entry sets XDCore.isPaying. A pause and resume with no TapTap
        // result, followed by three seconds of main-looper time, clears it again.
        assertTrue(XDCore.isPaying());
        picker.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(!XDCore.isPaying());
    }

    @Test
    public void soleXDEntryOpensTheSignInPage() throws Exception {
        Game game = Game.started("app-picker-xd");
        XDCore.setLoginEntries(new String[0]);
        XDStartView picker = openPicker(game);
        // With an empty entry list the picker finishes at once and starts XDViewActivity with
        // action SHOW_LOGIN.
        assertTrue(picker.isFinishing());
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(XDViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(XDViewActivity.SHOW_LOGIN, next.getIntExtra("action", -1));
        Loop.idle();
    }
}
