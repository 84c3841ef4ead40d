/*
 * Each step after onCreate is started from inside a callback: init success signs in as a guest,
 * sign-in success pays, and completed, failed or cancelled payment signs out. A failed init or
 * sign-in only prints a line and stops the chain there. onActivityResult passes every result on to
 * XDCore.onActivityResultData.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDCore;

import java.util.HashMap;
import java.util.Map;

/**
 * A game's activity: it sets the callback, inits, signs in as a guest, opens the pay page and,
 * once the payment has ended, signs out, printing each callback as it arrives.
 */
public class ExampleGameActivity extends Activity implements XDCallback {

    /**
     * ExampleGameTest uses this id to add the app to the server before the activity is created.
     */
    public static final String APP_ID = "example-app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is set before initSDK so the init result has somewhere to go.
        XDCore.setCallback(this);
        XDCore.initSDK(this, APP_ID, null, null, false, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XDCore.onActivityResultData(requestCode, resultCode, data);
    }

    private static void print(String callback) {
        // ExampleGameTest keeps only lines with this prefix and reads the second word as the
        // callback name.
        System.out.println("[game] " + callback);
    }

    public void onInitSucceed() {
        print("onInitSucceed");
        XDCore.getInstance().loginWithGuester();
    }

    public void onInitFailed(String response) {
        print("onInitFailed " + response);
    }

    public void onLoginSucceed(String token) {
        print("onLoginSucceed " + token);
        // The order carries only price and name, no OrderId.
        Map<String, String> order = new HashMap<String, String>();
        order.put("Product_Price", "600");
        order.put("Product_Name", "60 Gems");
        XDCore.pay(order);
    }

    public void onLoginFailed(String response) {
        print("onLoginFailed " + response);
    }

    public void onLoginCanceled() {
        print("onLoginCanceled");
    }

    public void onLogoutSucceed() {
        print("onLogoutSucceed");
    }

    public void onPayCompleted() {
        print("onPayCompleted");
        // Signing out after every end of payment makes onLogoutSucceed the last line, which
        // ExampleGameTest waits for.
        XDCore.logout();
    }

    public void onPayFailed(String response) {
        print("onPayFailed " + response);
        XDCore.logout();
    }

    public void onPayCanceled() {
        print("onPayCanceled");
        XDCore.logout();
    }

    public void onGuestBindSucceed(String token) {
        print("onGuestBindSucceed " + token);
    }

    public void onRealNameSucceed() {
        print("onRealNameSucceed");
    }

    public void onRealNameFailed(String response) {
        print("onRealNameFailed " + response);
    }
}
