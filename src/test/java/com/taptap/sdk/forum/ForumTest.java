/*
 * Exercises the forum page end to end. TapTapUnity.openTapTapForum starts a TapTapActivity whose
 * WebView registers a bridge under TapTapSdkBridge, and the test calls handlers on it the way page
 * script would. Answers come back as window.onTapTapSdkResponse calls evaluated on the same
 * WebView, keyed by the callback id passed in. Handlers run on the main looper, so each call is
 * followed by idling it. getOauthInfo starts a login when there is no token, answers an error
 * while one is running and later answers from the stored token; hideCloseButton hides the close
 * view for a given time, and back goes through page history before closing.
 */
package com.taptap.sdk.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.taptap.sdk.LoginManager;
import com.taptap.sdk.TapTapActivity;
import com.taptap.sdk.TapTapUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.Callable;

import helper.Game;
import helper.Loop;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    @Test
    public void forumPage() throws Exception {
        StandInServer server = Game.server();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The forum is started from this activity, which is why its next started intent is read
        // from game.
        UnityPlayer.currentActivity = game;
        TapTapUnity.initSDK("client-1");
        TapTapUnity.openTapTapForum("app-42");
        Intent intent = shadowOf(game).getNextStartedActivity();
        TapTapActivity forum = Robolectric.buildActivity(TapTapActivity.class, intent).setup().get();
        JavaScriptBridgeWebView webView = (JavaScriptBridgeWebView) forum.findViewById(
                forum.getResources().getIdentifier("web_view", "id", forum.getPackageName()));
        final ShadowWebView page = shadowOf((WebView) webView);
        // The page URL carries the app id given to openTapTapForum.
        assertTrue(page.getLastLoadedUrl().contains("/bbs/sdk/app-42/topic/list"));
        JavaScriptBridgeWebView.Bridge bridge = (JavaScriptBridgeWebView.Bridge) page.getJavascriptInterface("TapTapSdkBridge");

        // no token: the page's getOauthInfo starts a login from the fragment
        bridge.callHandler("getOauthInfo", "{}", "1");
        // The handler posts its work to the main looper; idling runs it so the login has actually
        // begun.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LoginManager.getInstance().isLogining());
        // The login is started for a result from the forum activity, and this intent is later
        // answered through a second host.
        Intent login = shadowOf(forum).getNextStartedActivityForResult().intent;
        // while it runs, another call answers an error
        bridge.callHandler("getOauthInfo", "{}", "2");
        // A second call made while the login runs is answered at once with an error for callback
        // id 2.
        shadowOf(Looper.getMainLooper()).idle();
        String response = page.getLastEvaluatedJavascript();
        assertTrue(response, response.startsWith("window.onTapTapSdkResponse(\"2\","));
        assertTrue(response, response.contains("still login now"));

        // the TapTap app authorizes; the first call gets the token, and so does a later one
        TapTapActivity host = Robolectric.buildActivity(TapTapActivity.class, login).setup().get();
        JSONObject token = server.issueTapTapToken("Nok");
        // The host relays the authorizing app's token as its own result, which is fed back to the
        // forum so the waiting call 1 can be answered.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("token", token.toString()));
        shadowOf(forum).receiveResult(login, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        // The answer for id 1 arrives asynchronously, so the test polls for it.
        Loop.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.getLastEvaluatedJavascript().startsWith("window.onTapTapSdkResponse(\"1\",");
            }
        });
        assertTrue(page.getLastEvaluatedJavascript().contains(token.getString("kid")));
        bridge.callHandler("getOauthInfo", "{}", "4");
        shadowOf(Looper.getMainLooper()).idle();
        // The answer's data is a JSON string inside the script call, so its quotes appear escaped;
        // client_id is the one passed to initSDK.
        assertTrue(page.getLastEvaluatedJavascript().contains("\\\"client_id\\\":\\\"client-1\\\""));
        // Logging out clears the static token so it does not carry into other tests.
        LoginManager.getInstance().logout();

        View close = forum.findViewById(forum.getResources().getIdentifier("close", "id", forum.getPackageName()));
        // duration is in milliseconds; the reply to callback id 3 is not checked.
        bridge.callHandler("hideCloseButton", new JSONObject().put("duration", 3000).toString(), "3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, close.getVisibility());
        // Advancing the main looper by the same 3000 ms runs the delayed restore of the close
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, close.getVisibility());

        // back goes back in the page's history first, then closes
        page.setCanGoBack(true);
        forum.onBackPressed();
        // With history to go back to, back calls goBack on the WebView and leaves the activity
        // open.
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(!forum.isFinishing());
        page.setCanGoBack(false);
        forum.onBackPressed();
        assertTrue(forum.isFinishing());
    }
}
