/*
 * Adds onFailure(int) and keeps each handler in a static set from its first posted message until
 * loopj's FINISH_MESSAGE has been handled.
 */
package com.xd.sdklib.helper.http;

import android.os.Message;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.HttpResponseException;

/**
 * loopj 的 JsonHttpResponseHandler，另有只带状态码的 onFailure(int)
 */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler implements AsyncHttpResponseHandler {

    /**
     * loopj 的 ResponderHandler 只弱引用 handler：在回答处理完之前留住它，否则回答可能被回收而丢失
     */
    private static final Set<JsonHttpResponseHandler> pending = Collections.synchronizedSet(new HashSet<JsonHttpResponseHandler>());

    /**
     * Wraps a bare status in an HttpResponseException for the onFailure(Throwable) overload; 404,
     * for example, gives the message HTTP 404.
     */
    public void onFailure(int statusCode) {
        onFailure(new HttpResponseException(statusCode, "HTTP " + statusCode));
    }

    @Override
    protected void sendMessage(Message msg) {
        pending.add(this);
        super.sendMessage(msg);
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Removal waits for FINISH_MESSAGE, which loopj sends after success or failure, so those
        // messages are handled while the handler is still held.
        if (msg.what == FINISH_MESSAGE) {
            pending.remove(this);
        }
    }
}
