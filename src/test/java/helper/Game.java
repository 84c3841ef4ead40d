/*
 * server() starts one StandInServer on first use and keeps it in a static field, while reset()
 * writes fresh values into the SDK's private static fields by reflection and clears LoginManager
 * and the tracker's events. Every callback appends a line to the static callbacks list. await,
 * nextStarted and click poll through Loop.until until the callback, started activity or dialog
 * button they need appears. Tests call start() or started() first, since only they clear the list
 * and register a new Game as the callback.
 */
package helper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.taptap.sdk.LoginManager;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDWxLoginUitl;
import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The game: an activity that calls XDCore as a game does and records each callback. The SDK's
 * statics outlive a test, so start() resets them as a new process has them.
 */
public class Game extends Activity implements XDCallback {

    /** Each callback, in order. */
    public static final List<String> callbacks = new ArrayList<String>();

    private static StandInServer server;

    public static StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start();
        }
        return server;
    }

    /**
     * The order matters: statics are reset before the activity is built, it is then set as
     * callback, and the list is cleared last.
     */
    public static Game start() throws Exception {
        reset();
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        XDCore.setCallback(game);
        callbacks.clear();
        return game;
    }

    /** The SDK's statics as a new process has them, and the stand-in running. */
    public static void reset() throws Exception {
        // Makes sure the server is running before the fields are set; field names are given as
        // strings and read in pairs by set.
        server();
        set(XDCore.class, "xdCallback", null, "lis", null, "isInited", false, "wxAppId", "", "qqAppId", "", "taptapId", "", "pingppAppId", "",
                "kfApp", "", "tapdbAppid", "", "needLoginShiming", 2, "needChargeShiming", 1,
                "needRegisterShiming", 1, "isAlipayEmulator", false, "wxUntiRepeat", "");
        set(XDPlatform.class, "instance", null, "progressDialog", null);
        set(ActivityManager.class, "instance", null);
        set(XDUser.class, "user", null);
        set(XDLoginService.class, "AUTOLOGINURL", "", "pendingUid", "", "GAMENAME", XDCore.gameName);
        set(XDHTTPService.class, "client", null);
        set(XDWxLoginUitl.class, "instance", null);
        set(VerificationHelper.class, "lastSentRealtime", -60000L);
        set(LoginManager.class, "instance", null);
        // The instance was just set to null, so this call makes a new LoginManager and signs it
        // out.
        LoginManager.getInstance().logout();
        TyrantdbGameTracker.events.clear();
    }

    /** A new game, inited with a new app of the stand-in. */
    public static Game started(String appid) throws Exception {
        server().addApp(appid);
        Game game = start();
        // No channel or version and false, the combination XDCoreTest's init test shows
        // succeeding; the wait ensures init ended before the test goes on.
        XDCore.initSDK(game, appid, null, null, false, 0);
        await("onInitSucceed");
        return game;
    }

    /**
     * Reads the array as name, value pairs and sets each as a static field, so the receiver is
     * null; an odd length throws ArrayIndexOutOfBoundsException, and values must fit the field
     * type, as -60000L does for a long.
     */
    private static void set(Class<?> cls, Object... namesAndValues) throws Exception {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Field field = cls.getDeclaredField((String) namesAndValues[i]);
            field.setAccessible(true);
            field.set(null, namesAndValues[i + 1]);
        }
    }

    /** Waits for a callback that starts with the text, and returns it. */
    public static String await(final String prefix) throws Exception {
        // A one-element array lets the anonymous Callable hand its result back.
        final String[] found = new String[1];
        Loop.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The loop does not stop at a match, so the last matching line wins: with
                // onLoginSucceed a then onLoginSucceed b it returns the second.
                for (String callback : callbacks) {
                    if (callback.startsWith(prefix)) {
                        found[0] = callback;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits for an activity of that class to be started, passing over others, and returns its intent. */
    public static Intent nextStarted(final Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        Loop.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                // Takes started intents off the application's queue, dropping those of other
                // classes and those without a component, and stops taking once a match is found so
                // later ones stay queued.
                while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits for a shown dialog with a button of that text, and clicks it. */
    public static void click(final String buttonText) throws Exception {
        final Button[] found = new Button[1];
        Loop.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    // Only the positive and negative buttons are searched, and only on
                    // AlertDialogs that are showing; the last match wins.
                    for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                        Button button = dialog instanceof AlertDialog && dialog.isShowing() ? ((AlertDialog) dialog).getButton(which) : null;
                        if (button != null && buttonText.contentEquals(button.getText())) {
                            found[0] = button;
                        }
                    }
                }
                return found[0] != null;
            }
        });
        found[0].performClick();
        // Runs the main looper so work posted by the click happens before the caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to XDCore; super is not called.
        XDCore.onActivityResultData(requestCode, resultCode, data);
    }

    /**
     * Each line is the callback name, followed by a space and the response when there is one,
     * which is the form await matches by prefix.
     */
    public void onInitSucceed() {
        callbacks.add("onInitSucceed");
    }

    public void onInitFailed(String response) {
        callbacks.add("onInitFailed " + response);
    }

    public void onLoginSucceed(String response) {
        callbacks.add("onLoginSucceed " + response);
    }

    public void onLoginFailed(String response) {
        callbacks.add("onLoginFailed " + response);
    }

    public void onLoginCanceled() {
        callbacks.add("onLoginCanceled");
    }

    public void onLogoutSucceed() {
        callbacks.add("onLogoutSucceed");
    }

    public void onPayCompleted() {
        callbacks.add("onPayCompleted");
    }

    public void onPayFailed(String response) {
        callbacks.add("onPayFailed " + response);
    }

    public void onPayCanceled() {
        callbacks.add("onPayCanceled");
    }

    public void onGuestBindSucceed(String response) {
        callbacks.add("onGuestBindSucceed " + response);
    }

    public void onRealNameSucceed() {
        callbacks.add("onRealNameSucceed");
    }

    public void onRealNameFailed(String response) {
        callbacks.add("onRealNameFailed " + response);
    }
}
