/*
 * Captures System.out in a byte buffer, since the example activity records its callbacks only by
 * printing them. The test plays the example game, closes the pay page, then keeps the prefixed
 * lines and compares the callback names in order.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import helper.Game;
import helper.Loop;

/**
 * Runs the example game against the stand-in server; the test plays the player: it enters the
 * game past the real-name offer and closes the pay page.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameTest {

    @Test
    public void exampleGame() throws Exception {
        // Resets the SDK's statics first, since this test does not go through Game.start.
        Game.reset();
        Game.server().addApp(ExampleGameActivity.APP_ID);
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush and UTF-8 so each printed line, Thai text included, is in the buffer when it
        // is read back.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Robolectric.buildActivity(ExampleGameActivity.class).setup();
            Game.click("เข้าสู่เกม");
            // nextStarted returns the intent the example started, and the pay activity is built
            // from it with its extras.
            XDPayActivity pay = Robolectric.buildActivity(XDPayActivity.class, Game.nextStarted(XDPayActivity.class)).setup().get();
            pay.findViewById(Res.id("pay_close")).performClick();
            Loop.until(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Each poll runs the main looper so callbacks posted after closing the pay
                    // page are delivered.
                    shadowOf(Looper.getMainLooper()).idle();
                    return printed.toString("UTF-8").contains("onLogoutSucceed");
                }
            });
        } finally {
            // Restored in finally so a failed wait does not leave System.out captured for later
            // tests.
            System.setOut(out);
        }
        StringBuilder callbacks = new StringBuilder();
        for (String line : printed.toString("UTF-8").split("\n")) {
            if (line.startsWith("[game] ")) {
                System.out.println(line);
                // Takes the word after the prefix: [game] onLoginSucceed abc gives onLoginSucceed.
                callbacks.append(line.split(" ")[1]).append(' ');
            }
        }
        assertEquals("onInitSucceed onLoginSucceed onPayCanceled onLogoutSucceed ", callbacks.toString());
    }
}
