package com.taptap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.taptap.sdk.error.HttpError;
import com.taptap.sdk.http.ApiRequest;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import helper.Game;
import helper.Loop;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TapTapLoginTest {

    /** A Unity game's activity: it forwards its results to the bridge. */
    public static class GameActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Without this forwarding the host's result never reaches the SDK and no Unity message
            // is sent.
            TapTapUnity.onActivityResult(requestCode, resultCode, data);
        }
    }

    private StandInServer server;
    private GameActivity game;

    @Before
    public void setUp() throws Exception {
        server = Game.server();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Login is started from the activity set here, which is why the next started intent is
        // read from game.
        UnityPlayer.currentActivity = game;
        // sentMessages is static and outlives a test, so it is emptied before each one.
        UnityPlayer.sentMessages.clear();
        // client-1 reappears as the client_id extra of the authorize intent and in the profile
        // request's query.
        TapTapUnity.initSDK("client-1");
    }

    @After
    public void tearDown() {
        // Logging out clears the static current token and profile, so one test's login cannot leak
        // into the next.
        TapTapUnity.logout();
    }

    /** What Unity received, as "method message" lines. */
    private List<String> unity() {
        List<String> lines = new ArrayList<String>();
        for (String[] message : UnityPlayer.sentMessages) {
            // Every message must target the TapTapUnity object; only the method and message are
            // kept, so a cancel with an empty message reads "OnCancel ".
            assertEquals("TapTapUnity", message[0]);
            lines.add(message[1] + " " + message[2]);
        }
        return lines;
    }

    /** Starts a login from the game; the test answers as the authorizing app with {@code answer}. */
    private void login(Intent answer) throws Exception {
        TapTapUnity.login();
        // The login flag is set at once, before any activity has run.
        assertTrue(LoginManager.getInstance().isLogining());
        Intent hostIntent = shadowOf(game).getNextStartedActivityForResult().intent;
        TapTapActivity host = Robolectric.buildActivity(TapTapActivity.class, hostIntent).setup().get();
        ShadowActivity.IntentForResult authorize = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(LoginRequest.ACTION_LOGIN, authorize.intent.getAction());
        assertEquals("client-1", authorize.intent.getStringExtra("client_id"));
        // A null answer is delivered as RESULT_CANCELED with no data, anything else as RESULT_OK
        // with that intent.
        shadowOf(host).receiveResult(authorize.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        assertTrue(host.isFinishing());
        // The host's own result is passed to the game, which forwards it to the SDK; that is what
        // ends the login.
        shadowOf(game).receiveResult(hostIntent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
    }

    private Callable<Boolean> resultArrived() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True once any Unity message has been sent; success is only reported after an
                // asynchronous profile request.
                return !UnityPlayer.sentMessages.isEmpty();
            }
        };
    }

    @Test
    public void loginKeepsTokenAndProfile() throws Exception {
        JSONObject token = server.issueTapTapToken("Somchai");
        // The token travels as a JSON string extra, alongside state and the granted permissions.
        login(new Intent().putExtra("token", token.toString()).putExtra("state", "s").putExtra("permissions", new String[]{"public_profile"}));
        Loop.until(resultArrived());

        String[] message = UnityPlayer.sentMessages.get(0);
        assertEquals("OnSuccess", message[1]);
        // The OnSuccess message is JSON with the token under "token"; a matching kid ties it to
        // the token the server issued.
        assertEquals(token.getString("kid"), new JSONObject(message[2]).getJSONObject("token").getString("kid"));
        assertEquals(token.toString(), new JSONObject(TapTapUnity.currentAccessToken()).toString());
        JSONObject profile = new JSONObject(TapTapUnity.currentProfile());
        // Name and openid come from the profile fetched with the new token.
        assertEquals("Somchai", profile.getString("name"));
        assertTrue(profile.getString("openid").startsWith("open-"));
        assertTrue(!LoginManager.getInstance().isLogining());
        TapTapUnity.logout();
        // After logout both accessors return an empty JSON object, not null.
        assertEquals("{}", TapTapUnity.currentAccessToken());
        assertEquals("{}", TapTapUnity.currentProfile());
    }

    @Test
    public void cancelAndErrorAnswers() throws Exception {
        login(null);
        login(new Intent().putExtra("cancel", true));
        login(new Intent().putExtra("error", "denied"));
        // A cancelled result and an explicit cancel extra both map to OnCancel with an empty
        // message; an error extra becomes OnError with its text.
        assertEquals("[OnCancel , OnCancel , OnError denied]", unity().toString());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void noAuthorizingAppEndsWithError() throws Exception {
        // With activity checking on, starting an intent that no installed activity handles fails,
        // so the host has nothing to authorize with.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        TapTapUnity.login();
        Intent hostIntent = shadowOf(game).getNextStartedActivityForResult().intent;
        TapTapActivity host = Robolectric.buildActivity(TapTapActivity.class, hostIntent).setup().get();
        // The host finishes during setup, and its result becomes an OnError whose message begins
        // "TapTap app not available".
        assertTrue(host.isFinishing());
        shadowOf(game).receiveResult(hostIntent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        assertTrue(unity().get(0).startsWith("OnError TapTap app not available"));

        // a fragment just put in place has no activity yet: the navigator still ends the host
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(false);
        TapTapUnity.login();
        host = Robolectric.buildActivity(TapTapActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        // The navigator is built around the fragment held in the taptap_sdk_container view.
        FragmentNavigator navigator = new FragmentNavigator(host.getSupportFragmentManager().findFragmentById(SdkUtils.getViewId(host, "taptap_sdk_container")));
        navigator.replaceFragment(new android.support.v4.app.Fragment());
        navigator.finishActivity();
        assertTrue(host.isFinishing());
    }

    @Test
    public void signedRequests() throws Exception {
        final List<Object> answers = new ArrayList<Object>();
        ApiRequest.ApiCallback<JSONObject> callback = new ApiRequest.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                answers.add(json);
            }

            @Override
            public void onError(Throwable throwable) {
                answers.add(throwable);
            }
        };
        Callable<Boolean> answered = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !answers.isEmpty();
            }
        };
        // no current token: nothing is sent, and the callback hears why
        int sent = server.requestCount;
        // With no current token the request fails before any network call, so the server's request
        // count is unchanged and onError gets "no access token".
        ApiRequest.get(LoginManager.PROFILE_URL + "client-1", null, callback);
        // Callbacks arrive asynchronously, so the test polls until one is recorded.
        Loop.until(answered);
        assertEquals(sent, server.requestCount);
        assertEquals("no access token", ((Throwable) answers.remove(0)).getMessage());

        JSONObject token = server.issueTapTapToken("Anan");
        // Setting the current token is what makes the next request carry a signed Authorization
        // header.
        AccessToken.setCurrentAccessToken(new AccessToken(token));
        ApiRequest.get(LoginManager.PROFILE_URL + "client-1", null, callback);
        Loop.until(answered);
        assertEquals("Anan", ((JSONObject) answers.get(0)).getJSONObject("data").getString("name"));
        String authorization = server.lastRequestHeaders.getFirst("Authorization");
        // The header holds the key id, a timestamp in digits, a word-character nonce and the MAC,
        // in that order.
        Matcher m = Pattern.compile("MAC id=\"(.+)\",ts=\"(\\d+)\",nonce=\"(\\w+)\",mac=\"(.+)\"").matcher(authorization);
        assertTrue(authorization, m.matches());
        assertEquals(token.getString("kid"), m.group(1));
        // The signed base is timestamp, nonce, method, path with query, host, port 443 and an
        // empty extension field, each followed by a newline; for ts T and nonce N it starts
        // "T\nN\nGET\n".
        String base = m.group(2) + "\n" + m.group(3) + "\nGET\n/account/profile/v1?client_id=client-1\nopenapi.taptap.com\n443\n\n";
        Mac mac = Mac.getInstance("HmacSHA1");
        // The MAC is HMAC-SHA1 keyed with the token's mac_key as UTF-8 bytes and written in
        // standard Base64.
        mac.init(new SecretKeySpec(token.getString("mac_key").getBytes("UTF-8"), "HmacSHA1"));
        assertEquals(java.util.Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))), m.group(4));

        // a wrong key is refused: the status reaches onError as an HttpError
        answers.clear();
        // Keeps the same kid with a different mac_key, so the signature no longer matches what the
        // server computes.
        token.put("mac_key", "wrong");
        AccessToken.setCurrentAccessToken(new AccessToken(token));
        ApiRequest.post(Certify.CERTIFY_URL, null, callback);
        Loop.until(answered);
        // The 401 status is kept in HttpError.code.
        assertEquals(401, ((HttpError) answers.get(0)).code);
    }

    @Test
    public void certify() throws Exception {
        final List<String> answers = new ArrayList<String>();
        Certify.ICertifyCallback callback = new Certify.ICertifyCallback() {
            @Override
            public void certifyInfo(boolean success, Throwable error) {
                answers.add(success + " " + (error == null ? "" : error.getMessage()));
            }
        };
        JSONObject token = server.issueTapTapToken("Mali");
        AccessToken.setCurrentAccessToken(new AccessToken(token));
        // Both requests run at once and may answer in either order, so the checks below look for
        // each answer without relying on order.
        Certify.certify("王小明", "11010519491231002X", callback);
        Certify.certify("王小明", "123", callback);
        Loop.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.size() == 2;
            }
        });
        assertTrue(answers.contains("true "));
        assertTrue(answers.toString(), answers.get(0).contains("invalid_id_card") || answers.get(1).contains("invalid_id_card"));
        // The server records an accepted pair as name and id separated by a space; only the valid
        // request is expected there.
        assertTrue(server.certified.containsValue("王小明 11010519491231002X"));
    }
}
