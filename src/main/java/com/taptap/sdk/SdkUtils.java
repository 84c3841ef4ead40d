/*
 * Static helpers for the SDK: a lazily created two-thread background executor, a main-thread
 * Handler for posting work, hex digests of byte arrays, and lookups of layout and view resource
 * ids by name in the host app's package.
 */
package com.taptap.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SdkUtils {

    private static Executor executor;
    private static Handler mainHandler;

    /**
     * Synchronized so that concurrent first calls create only one pool; with two threads, any
     * further runnables wait in the pool's queue.
     */
    private synchronized static Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
        return executor;
    }

    public static void runInBackground(Runnable runnable) {
        getExecutor().execute(runnable);
    }

    public static void runOnMainThread(Runnable runnable) {
        // The handler is created once, under the class lock with a second null check, and bound to
        // the main looper; post queues the runnable even when called on the main thread, so it
        // runs later rather than inline.
        if (mainHandler == null) {
            synchronized (SdkUtils.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        mainHandler.post(runnable);
    }

    /**
     * 通过传入的数据{@code bytes}，以及哈希摘要算法的名称{@code hashName}，返回一串相应的哈希摘要值
     *
     * @param hashName 哈希摘要算法名称，常用的有<strong>MD5</strong>和<strong>SHA-1</strong>
     * @param bytes    需要取哈希的数据
     * @return 所传入的参数相对应的哈希值，如果所传入的哈希算法不存在，则返回null
     */
    @Nullable
    public static String hashHex(String hashName, byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance(hashName);
            digest.update(bytes);
            byte[] md = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : md) {
                // Masking to 0..255 stops negative bytes from printing sign-extended: byte -1
                // becomes 0xff and prints as ff, so a 16-byte MD5 digest gives 32 lowercase hex
                // characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getLayoutId(Context context, String layoutName) {
        // getIdentifier returns 0 when no resource of that name and type exists in the package.
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    public static int getViewId(Context context, String viewName) {
        return context.getResources().getIdentifier(viewName, "id",
                context.getPackageName());
    }
}
