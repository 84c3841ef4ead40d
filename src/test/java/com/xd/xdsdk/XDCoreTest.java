/*
 * Exercises XDCore's entry points against the server from Game.server(): init and its failures,
 * guest, stored-token, QQ and WeChat sign-in, the WeChat toolkit path, pay checks and tracking.
 * Each test starts from Game.start or Game.started, which reset the SDK's statics, then calls
 * XDCore, presses dialog buttons with Game.click and waits for recorded callbacks with Game.await.
 * Several tests sign out and clear Game.callbacks before a second sign-in so the earlier callback
 * cannot satisfy the next wait. resetClient is called after every change to sdk.proxy so the next
 * request does not reuse a client built with the old setting.
 */
package com.xd.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDProgressDialogInfo;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDWxLoginUitl;
import com.xd.sdklib.helper.XDthirdAccesstoken;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import helper.Game;
import helper.Loop;

@RunWith(RobolectricTestRunner.class)
public class XDCoreTest {

    @Test
    public void init() throws Exception {
        // An empty wx_appid in the app record is what makes isHideWX true once init succeeds.
        Game.server().addApp("app-init").put("wx_appid", "");
        Game game = Game.start();
        // An empty app id fails at once; the second call passes true with a null channel and
        // version, so it fails for those instead, and its text must come second.
        XDCore.initSDK(game, "", null, null, false, 0);
        XDCore.initSDK(game, "app-init", null, null, true, 0);
        // Runs any posted work so both failure callbacks are in the list before it is compared.
        Loop.idle();
        assertEquals("[onInitFailed appID ต้องไม่ว่างเปล่า, onInitFailed channel หรือเวอร์ชันต้องไม่ว่างเปล่า]", Game.callbacks.toString());

        // the server unreachable: init fails, and a later init tries again
        String proxy = System.getProperty("sdk.proxy");
        // Points requests at a loopback port where the test expects no listener, so the init
        // request cannot reach the server.
        System.setProperty("sdk.proxy", "127.0.0.1:1");
        resetClient();
        Game.callbacks.clear();
        XDCore.initSDK(game, "app-init", null, null, false, 0);
        Game.await("onInitFailed");
        // After restoring the proxy and clearing the client, the same init must now succeed,
        // showing a failed init is not remembered.
        System.setProperty("sdk.proxy", proxy);
        resetClient();
        XDCore.initSDK(game, "app-init", null, null, false, 0);
        Game.await("onInitSucceed");
        assertTrue(XDCore.isInited());
        assertTrue(XDPlatform.getInstance().isHideWX());
        // The pingpp id is expected in the form pingpp- followed by the app id.
        assertEquals("pingpp-app-init", XDCore.getPingppAppId());
    }

    /**
     * Sets the private static field to null by reflection; if the field is renamed,
     * getDeclaredField throws NoSuchFieldException.
     */
    private static void resetClient() throws Exception {
        Field client = XDHTTPService.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
    }

    @Test
    public void guestSignsInAgainAsTheSameGuest() throws Exception {
        Game.started("app-guest");
        XDCore.getInstance().loginWithGuester();
        Game.click("เข้าสู่เกม");
        // Strips the callback name and its space, so onLoginSucceed abc gives abc, which must
        // equal the SDK's access token.
        String token = Game.await("onLoginSucceed").substring("onLoginSucceed ".length());
        assertTrue(XDCore.isLoggedIn());
        assertEquals(token, XDCore.getAccessToken());
        String userId = XDCore.getUserId();
        // A guest's server record has an empty site field.
        assertTrue(Game.server().users.get(userId).getString("site").isEmpty());

        XDCore.logout();
        Game.await("onLogoutSucceed");
        assertFalse(XDCore.isLoggedIn());
        Game.callbacks.clear();
        XDCore.getInstance().loginWithGuester();
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        assertEquals(userId, XDCore.getUserId());
    }

    @Test
    public void storedTokensSignIn() throws Exception {
        Game.server().addUser("somchai", "secret1", null);
        Game.started("app-stored");
        XDCore.getInstance().qqLogin("openid-1", "qq-token-1", "app");
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        String userId = XDCore.getUserId();

        // a new launch with the XD token the last one stored
        Game game = Game.started("app-stored");
        XDCore.login();
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        assertEquals(userId, XDCore.getUserId());
        // No started activity means the stored XD token signed in without showing the picker.
        assertEquals(null, shadowOf(game).getNextStartedActivity());

        // only the QQ token stored: it signs in too
        new com.xd.sdklib.helper.XDStoreToken(game).cleanToken();
        Game.started("app-stored");
        XDCore.login();
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        assertEquals(userId, XDCore.getUserId());

        // a token the server refuses is forgotten and the picker opens
        new XDthirdAccesstoken(game).cleanToken();
        new com.xd.sdklib.helper.XDStoreToken(game).setToken("no-such-token");
        game = Game.started("app-stored");
        XDCore.login();
        // Waits on peekNextStartedActivity, which leaves the intent queued rather than taking it.
        Loop.until(pickerOpened(game));
        // The refused token must be replaced by an empty string, not kept for the next launch.
        assertEquals("", new com.xd.sdklib.helper.XDStoreToken(game).getToken());

        // an answer without a token signs nobody in
        com.xd.sdklib.helper.XDUser.setUser(new JSONObject());
        assertFalse(XDCore.isLoggedIn());
        com.xd.sdklib.helper.XDUser.logout();
        // a request without a handler fails quietly
        XDHTTPService.postAddHeader("/v1/nothing", new org.apache.http.entity.StringEntity("{}"), "application/json", null, "Bearer none");
        Loop.idle();
    }

    private static java.util.concurrent.Callable<Boolean> pickerOpened(final Game game) {
        return new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(game).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(XDStartView.class.getName());
            }
        };
    }

    @Test
    public void weChatAndQQSignIn() throws Exception {
        Game.started("app-third");
        XDCore.getInstance().wxLogin("wxcode-123456789", "app");
        Game.click("เข้าสู่เกม");
        String wx = Game.await("onLoginSucceed");
        XDCore.logout();
        Game.await("onLogoutSucceed");

        Game.callbacks.clear();
        XDCore.getInstance().loginWithQQ();
        Game.click("เข้าสู่เกม");
        String qq = Game.await("onLoginSucceed");
        assertFalse(wx.equals(qq));
        assertTrue(Game.server().users.get(XDCore.getUserId()).getString("name").startsWith("qq-"));
    }

    @Test
    public void weChatThroughTheToolkit() throws Exception {
        android.content.pm.PackageInfo toolkit = new android.content.pm.PackageInfo();
        toolkit.packageName = "com.xd.wxlogin";
        toolkit.versionCode = 3;
        // Installs a package named com.xd.wxlogin with versionCode 3 so the SDK finds the toolkit
        // on the device.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(toolkit);
        Game first = Game.started("app-toolkit");
        XDPlatform.getInstance().loginWithWX(first);
        // a later activity starts the toolkit itself, and backing out of it ends the wait
        Game second = Robolectric.buildActivity(Game.class).setup().get();
        XDPlatform.getInstance().loginWithWX(second);
        assertEquals(second, XDWxLoginUitl.getActivity_());
        assertTrue(XDPlatform.getInstance().isProgressDialogShowing());
        // Request code 1314 with RESULT_CANCELED and no data must close the progress dialog.
        XDCore.onActivityResultData(1314, Activity.RESULT_CANCELED, null);
        assertFalse(XDPlatform.getInstance().isProgressDialogShowing());

        // the progress's settings go through a parcel, the context as null
        XDProgressDialogInfo info = new XDProgressDialogInfo();
        info.setContext(second);
        info.setContent("รอ");
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // The read must start from position 0; without this the parcel is read from its end and
        // the content is lost.
        parcel.setDataPosition(0);
        assertEquals("รอ", XDProgressDialogInfo.CREATOR.createFromParcel(parcel).getContent());
    }

    @Test
    public void payChecksTheOrder() throws Exception {
        Game game = Game.started("app-pay");
        Map<String, String> order = new HashMap<String, String>();
        order.put("Product_Price", "100");
        XDCore.pay(order);
        Game.await("onPayFailed login first");
        Game.callbacks.clear();
        // Starting Alipay with no one signed in also ends in onPayFailed.
        XDPayActivity.startAlipay("600", "s1");
        Game.await("onPayFailed");

        XDCore.getInstance().loginWithGuester();
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        Game.callbacks.clear();
        order.put("Product_Price", "0");
        XDCore.pay(order);
        order.put("Product_Price", "x");
        XDCore.pay(order);
        // Lets both failure callbacks arrive before the list is compared.
        Loop.idle();
        assertEquals("[onPayFailed ข้อผิดพลาดของพารามิเตอร์, onPayFailed ข้อผิดพลาดของพารามิเตอร์]", Game.callbacks.toString());

        order.put("Product_Price", "600");
        order.put("Product_Name", "Gems");
        order.put("OrderId", "game-order-1");
        // A full order returns true and puts amount, orderid and appid into the orderInfo extra.
        assertTrue(XDCore.pay(order));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(XDPayActivity.class.getName(), started.getComponent().getClassName());
        JSONObject orderInfo = new JSONObject(started.getStringExtra("orderInfo"));
        assertEquals("600", orderInfo.getString("amount"));
        assertEquals("game-order-1", orderInfo.getString("orderid"));
        assertEquals("app-pay", orderInfo.getString("appid"));
    }

    @Test
    public void trackingFollowsInit() throws Exception {
        Game.server().addApp("app-tapdb").put("tapdb_appid", "tapdb-1");
        Game game = Game.start();
        XDCore.initSDK(game, "app-tapdb", "channel-1", "1.0", true, 0);
        Game.await("onInitSucceed");
        XDCore.getInstance().loginWithGuester();
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        XDCore.setLevel(7);
        XDCore.setServer("s1");
        // The guest's name is guest- and the first 8 characters of the user id, so for id
        // a1b2c3d4e5 it is guest-a1b2c3d4.
        assertEquals("[init tapdb-1 channel-1 1.0, setUser " + XDCore.getUserId() + " TGTTypeAnonymous "
                + "guest-" + XDCore.getUserId().substring(0, 8) + ", setLevel 7, setServer s1]", TyrantdbGameTracker.events.toString());

        Game.started("app-guest");
        XDCore.getInstance().loginWithGuester();
        Game.click("เข้าสู่เกม");
        Game.await("onLoginSucceed");
        XDCore.setLevel(8);
        // app-guest has no tapdb_appid and Game.started cleared the events, so setLevel must
        // record nothing.
        assertTrue(TyrantdbGameTracker.events.isEmpty());
    }
}
