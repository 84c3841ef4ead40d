/*
 * WebView with JavaScript enabled and a Bridge object exposed to pages; page calls are dispatched
 * by name to handlers registered from Java. Each call is moved to the UI thread with post, and its
 * data is parsed as JSON when possible. The handler's responder sends the answer back by running
 * script in the page with the caller's callback id.
 */
package com.taptap.sdk.forum;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面通过 window.TapTapSdkBridge.callHandler(name, data, callbackId) 调用已注册的处理器，
 * 处理器的回答交给页面的 window.onTapTapSdkResponse(callbackId, response)
 */
public class JavaScriptBridgeWebView extends WebView {

    public interface JsHandler {
        void handle(Object data, JsResponder responder);
    }

    public interface JsResponder {
        void respond(String response);
    }

    private final Map<String, JsHandler> handlers = new HashMap<String, JsHandler>();

    public JavaScriptBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "TapTapSdkBridge");
    }

    public void registerHandler(String name, JsHandler handler) {
        handlers.put(name, handler);
    }

    class Bridge {
        @JavascriptInterface
        public void callHandler(final String name, final String data, final String callbackId) {
            // JavascriptInterface methods run on a WebView background thread, while
            // evaluateJavascript must run on the UI thread, so all the work is posted. The HashMap
            // lookup also runs there, which keeps it on the same thread as registerHandler calls
            // made from the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    JsHandler handler = handlers.get(name);
                    if (handler == null) {
                        // An unknown name is dropped without any response, so the page's callback
                        // for that id is never called.
                        return;
                    }
                    // A JSON object in data reaches the handler as a JSONObject. Anything else,
                    // such as an array, plain text or null, is passed on unchanged.
                    Object parsed = data;
                    try {
                        parsed = new JSONObject(data);
                    } catch (JSONException | NullPointerException e) {
                        // not JSON: the handler gets the plain string
                    }
                    handler.handle(parsed, new JsResponder() {
                        @Override
                        public void respond(String response) {
                            // JSONObject.quote turns both values into JavaScript string literals,
                            // so quotes or newlines in the response stay inside the string
                            // argument. A null response is quoted as an empty string.
                            evaluateJavascript("window.onTapTapSdkResponse(" + JSONObject.quote(callbackId)
                                    + "," + JSONObject.quote(response) + ")", null);
                        }
                    });
                }
            });
        }
    }
}
