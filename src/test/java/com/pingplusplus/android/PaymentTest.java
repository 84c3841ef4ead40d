package com.pingplusplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    public static class GameActivity extends Activity {
        /**
         * Only written by onActivityResult; it stays null until a result has been delivered.
         */
        String result;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The parts are joined with single spaces, so an empty error_msg shows up as a
            // trailing space, as in "20001 success ".
            result = requestCode + " " + data.getStringExtra("pay_result") + " " + data.getStringExtra("error_msg");
        }
    }

    private GameActivity game;

    @Before
    public void setUp() {
        // setup() takes the game through create, start and resume, so it can start activities for
        // a result.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Builds the PaymentActivity from the intent createPayment started for a result from the game,
     * so the activity gets exactly the extras the SDK packed; each call consumes one started
     * intent.
     */
    private ActivityController<PaymentActivity> start(JSONObject charge) {
        Pingpp.createPayment(game, charge.toString());
        return Robolectric.buildActivity(PaymentActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup();
    }

    /** What the game's onActivityResult receives once the payment activity has ended. */
    private String result(PaymentActivity payment) {
        // The activity must already have called finish; the result code and intent read from its
        // shadow are what it set before finishing.
        assertTrue(payment.isFinishing());
        shadowOf(game).receiveResult(payment.getIntent(), shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        return game.result;
    }

    private MockPaymentPage.PaymentJsBridge page(PaymentActivity payment) {
        // The test-mode page handler is whatever object the activity registered on its WebView
        // under the name PingppAndroidSDK.
        return (MockPaymentPage.PaymentJsBridge) shadowOf(webView(payment)).getJavascriptInterface("PingppAndroidSDK");
    }

    private WebView webView(PaymentActivity payment) {
        // The view id is looked up by name at run time, so this only works while the layout keeps
        // an id called pingpp_webView.
        return (WebView) payment.findViewById(payment.getResources().getIdentifier("pingpp_webView", "id", payment.getPackageName()));
    }

    private JSONObject testCharge() throws Exception {
        // livemode false sends the charge to the test-mode page; id, channel and order_id are the
        // values that page's URL is built from.
        return new JSONObject().put("id", "ch_1").put("livemode", false).put("channel", "wx").put("order_id", "or_9");
    }

    @Test
    public void testModeCharge() throws Exception {
        PaymentActivity payment = start(testCharge()).get();
        WebView webView = webView(payment);
        // The three charge fields land in the query: ch_1 as ch_id, wx as channel and or_9 as
        // or_id.
        assertEquals("https://mock-pay.example/mock.php?ch_id=ch_1&channel=wx&or_id=or_9", shadowOf(webView).getLastLoadedUrl());
        // Each string the page reports becomes pay_result under request code 20001; cancel and
        // fail also carry an error_msg.
        page(payment).testmodeResult("success");
        assertEquals("20001 success ", result(payment));

        payment = start(testCharge()).get();
        page(payment).testmodeResult("cancel");
        assertEquals("20001 cancel user_cancelled", result(payment));

        payment = start(testCharge()).get();
        page(payment).testmodeResult("fail");
        assertEquals("20001 fail channel_returns_fail", result(payment));
    }

    @Test
    public void leavingThePage() throws Exception {
        PaymentActivity payment = start(testCharge()).get();
        // Backing out before the page has reported anything counts as a cancel with no error_msg.
        payment.onBackPressed();
        assertEquals("20001 cancel ", result(payment));

        payment = start(testCharge()).get();
        WebView webView = webView(payment);
        ((MockPaymentPage.SourceJsBridge) shadowOf(webView).getJavascriptInterface("local_obj")).showSource("<p>支付成功</p>");
        // Once the page source has been passed to the local_obj bridge, the same back press
        // reports success instead of cancel, so the outcome depends on what the page last showed.
        payment.onBackPressed();
        assertEquals("20001 success ", result(payment));

        payment = start(testCharge()).get();
        webView = webView(payment);
        // A load error on the last loaded URL ends the activity with fail and no error_msg,
        // without any back press.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", shadowOf(webView).getLastLoadedUrl());
        assertEquals("20001 fail ", result(payment));

        // MockPaymentPage is built directly around a fresh activity; setBackButtonVisible returns
        // the page, so the button's visibility can be read in the same expression.
        MockPaymentPage page = new MockPaymentPage(start(testCharge()).get(), testCharge());
        assertEquals(View.VISIBLE, page.setBackButtonVisible(true).backButton.getVisibility());
        assertEquals(View.GONE, page.setBackButtonVisible(false).backButton.getVisibility());
    }

    @Test
    public void qpayComesBackUnpaid() throws Exception {
        JSONObject qpay = new JSONObject().put("app_id", "1104").put("bargainor_id", "b1").put("nonce", "n1")
                .put("sign", "s1").put("token_id", "t1");
        // A live qpay charge carries the wallet fields under credential.qpay, and the activity
        // hands them to the wallet instead of loading a page.
        ActivityController<PaymentActivity> controller = start(new JSONObject().put("id", "ch_2").put("livemode", true)
                .put("channel", "qpay").put("credential", new JSONObject().put("qpay", qpay)));
        // the wallet answers through the app's callback scheme, which opens a second PaymentActivity
        Intent callback = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The callback scheme is "qwallet" followed by app_id; with app_id 1104 this gives
        // qwallet1104.
        assertEquals("qwallet1104", callback.getData().getScheme());
        PaymentActivity pending = Robolectric.buildActivity(PaymentActivity.class, callback).setup().get();
        // The second activity only relays the wallet's answer and finishes at once; the first one
        // reports the outcome when it resumes.
        assertTrue(pending.isFinishing());
        // Pausing and resuming the first activity makes it read the stored wallet code, -1 here,
        // and finish with "fail qpay -1".
        controller.pause().resume();
        assertEquals("20001 fail qpay -1 ", result(controller.get()));

        // a manager made for another activity keeps the wallet's code
        PingppObject.getInstance().qpayErrCode = 0;
        // The shared code was reset to 0 just before, so reading -1 afterwards proves that a
        // manager built for the game, not for a PaymentActivity, still stores the wallet's answer
        // in PingppObject.
        QPayManager manager = new QPayManager(game, "1104");
        manager.sendPayRequest(qpay);
        manager.handleIntent(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(-1, PingppObject.getInstance().qpayErrCode);
    }

    @Test
    public void otherLiveChannelIsInvalid() throws Exception {
        // A live charge on a channel other than qpay ends immediately as invalid with
        // unsupported_channel.
        PaymentActivity payment = start(new JSONObject().put("id", "ch_3").put("livemode", true).put("channel", "upacp")).get();
        assertEquals("20001 invalid unsupported_channel", result(payment));
    }
}
