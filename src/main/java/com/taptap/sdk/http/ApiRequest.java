/*
 * Sends GET and POST requests signed with the current access token's MAC key, and reports the
 * parsed JSON response to a callback. Each public method checks for a token on the calling thread
 * and then does the network work through SdkUtils.runInBackground. Every outcome, whether success,
 * HTTP error or exception, is delivered through SdkUtils.runOnMainThread. buildAuthorization makes
 * the Authorization header: it joins a timestamp, a random nonce, the method, path, host and port
 * into a signature base, signs that with HMAC-SHA1 and Base64-encodes the result.
 */
package com.taptap.sdk.http;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.SdkUtils;
import com.taptap.sdk.error.HttpError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 用于发送 Api 请求
 */

public class ApiRequest {

    /**
     * Exactly one of these methods is called per request, always on the main thread.
     */
    public interface ApiCallback<T> {
        void onSuccess(T t);

        void onError(Throwable throwable);
    }

    /**
     * Reads the platform's http.agent property, behind the same SDK prefix the forum WebView uses.
     */
    private static final String userAgent() {
        return "TapTapAndroidSDK/1.0 " + System.getProperty("http.agent");
    }

    /**
     * 发送一个 Get 请求
     * @param url 要请求的 url 路径
     * @param params 未使用的参数
     * @param callback 请求回调
     */
    public static void get(final String url, final HashMap<String,String> params, final ApiCallback<JSONObject> callback) {
        // The token is read once on the calling thread; the background task signs with this
        // snapshot even if the current token changes meanwhile.
        final AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            notifyFailure(callback, new IllegalStateException("no access token"));
            return;
        }
        SdkUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                BufferedReader reader = null;
                try {
                    conn = openConnection(url);
                    conn.setRequestMethod("GET");
                    conn.addRequestProperty("User-Agent", userAgent());
                    // The signature covers the full URL, query string included.
                    String auth = buildAuthorization(url,"GET",token.kid,token.mac_key);
                    conn.addRequestProperty("Authorization", auth);
                    int code = conn.getResponseCode();
                    StringBuilder sb = new StringBuilder();
                    // Any status from 200 to 399 is read as the body and parsed as JSON; a body
                    // that is not a JSON object throws and reaches onError. For example, a 204
                    // with an empty body ends in onError.
                    if (code >= 200 && code < 400) {
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        JSONObject json = new JSONObject(sb.toString());
                        notifySuccess(callback, json);
                    } else if (conn.getErrorStream() == null) {
                        notifyFailure(callback, new HttpError("", code));
                    } else {
                        // Otherwise the error body, with its lines joined by \n, becomes the
                        // HttpError message.
                        reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        notifyFailure(callback, new HttpError(sb.toString(), code));
                    }
                }catch (final Exception ex) {
                    SdkUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ex);
                        }
                    });

                }finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 发送 POST 请求
     * @param url 请求地址
     * @param params post 请求参数
     * @param callback 请求回调
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static void post(final String url, final HashMap<String,String> params, final ApiCallback<JSONObject> callback) {
        // Same token snapshot as in get.
        final AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            notifyFailure(callback, new IllegalStateException("no access token"));
            return;
        }
        SdkUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                BufferedReader reader = null;
                OutputStream os = null;
                try {
                    conn = openConnection(url);
                    // doOutput must be set before getOutputStream; the stream is opened even when
                    // there are no params, which sends an empty body.
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.addRequestProperty("User-Agent", userAgent());
                    // The POST signature uses an empty body hash, so the form body is not covered
                    // by the MAC.
                    String auth = buildAuthorization(url,"POST",token.kid,token.mac_key);
                    conn.addRequestProperty("Authorization", auth);
                    conn.setUseCaches(false);
                    os = conn.getOutputStream();
                    // Form-style body: values are URI-encoded and keys are written as they are, in
                    // HashMap iteration order. For example, {a: "x y"} is written as a=x%20y.
                    if (params != null && params.size() > 0) {
                        StringBuilder postContent = new StringBuilder();
                        for(Map.Entry<String,String> entry : params.entrySet()) {
                            if (postContent.length() > 0) {
                                postContent.append("&");
                            }
                            postContent.append(entry.getKey() + "=" + Uri.encode(entry.getValue()));
                        }
                        os.write(postContent.toString().getBytes("UTF-8"));
                        os.flush();
                    }
                    // The response is handled the same way as in get.
                    int code = conn.getResponseCode();
                    StringBuilder sb = new StringBuilder();
                    if (code >= 200 && code < 400) {
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        JSONObject json = new JSONObject(sb.toString());
                        notifySuccess(callback, json);
                    } else if (conn.getErrorStream() == null) {
                        notifyFailure(callback, new HttpError("", code));
                    } else {
                        reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        notifyFailure(callback, new HttpError(sb.toString(), code));
                    }
                }catch (final Exception ex) {
                    SdkUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ex);
                        }
                    });

                }finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 打开连接；设置了 sdk.proxy (host:port) 时以明文 http 经该代理发送，主机、路径和参数不变
     */
    private static HttpURLConnection openConnection(String url) throws IOException {
        String proxy = System.getProperty("sdk.proxy");
        if (proxy == null) {
            return (HttpURLConnection) new URL(url).openConnection();
        }
        int colon = proxy.lastIndexOf(':');
        return (HttpURLConnection) new URL(url.replaceFirst("^https:", "http:")).openConnection(new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1)))));
    }

    /**
     * 构建 MAC 签名
     * @param url 要签名的 url
     * @param method 接口方式
     * @param kid  kid
     * @param macKey mac 密钥
     * @return 返回 Authorization 构建的字符串
     */
    private static String buildAuthorization(String url,String method,String kid,String macKey) {
        // Stays null when the URL cannot be parsed.
        String authorization = null;
        try {
            URL url_v = new URL(url);
            // Whole seconds since the epoch.
            String timestamp = String.format("%d", System.currentTimeMillis() / 1000);
            String nonce = randomNonce(5);
            String host = url_v.getHost();
            String uri = url.substring(url.lastIndexOf(host) + host.length());
            // The port comes only from the scheme: 443 for https, 80 for anything else.
            String port = url.startsWith("https") ? "443" : "80";
            String signatureBase = buildSignatureBase(timestamp,nonce,method,uri,host,port,"");
            String signature = hmacSha1Base64(signatureBase, macKey);
            authorization = "MAC "
                    + keyValuePair("id",kid)
                    + "," + keyValuePair("ts",timestamp)
                    + "," + keyValuePair("nonce",nonce)
                    + "," + keyValuePair("mac",signature);
        }catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return authorization;
    }

    /**
     * Picks length characters from 36 lowercase letters and digits using java.util.Random;
     * buildAuthorization asks for five.
     */
    private static String randomNonce(int length) {
        String str = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(str.length());
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    /**
     * The key bytes use the platform default charset and the text uses UTF-8; NO_WRAP keeps the
     * Base64 signature on one line for the header.
     */
    private static String hmacSha1Base64(String text,String macKey) {
        final String HMAC_SHA1 = "HmacSHA1";
        try {
            SecretKeySpec secreKeySpec = new SecretKeySpec(macKey.getBytes(), HMAC_SHA1);
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(secreKeySpec);
            byte[] raw = mac.doFinal(text.getBytes("UTF-8"));
            return new String(Base64.encode(raw, Base64.NO_WRAP), "UTF-8");
        }catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null if any field other than uri or bodyHash is empty. Otherwise each field ends
     * with \n, followed by a body-hash line. For example, "100", "ab12c", "GET", "/x", "h.test",
     * "443" with an empty hash give "100\nab12c\nGET\n/x\nh.test\n443\n\n".
     */
    private static String buildSignatureBase(String timestamp,
                                             String nonce,
                                             String method,
                                             String uri,
                                             String host,
                                             String port,
                                             String bodyHash) {
        if (TextUtils.isEmpty(timestamp)
                || TextUtils.isEmpty(nonce)
                || TextUtils.isEmpty(method)
                || TextUtils.isEmpty(host)
                || TextUtils.isEmpty(port)) {
            return null;
        }
        String join_str = timestamp
                + "\n" + nonce
                + "\n" + method
                + "\n" + uri
                + "\n" + host
                + "\n" + port
                + "\n";
        if (TextUtils.isEmpty(bodyHash)) {
            join_str = join_str+ "\n";
        } else {
            join_str = join_str+ bodyHash + "\n";
        }
        return join_str;
    }

    /**
     * Produces key="value", such as ts="100", and returns null when either part is empty.
     */
    private static String keyValuePair(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return null;
        }
        return key + "=\"" + value + "\"";
    }

    /**
     * The no-token check in get and post also goes through here, so even that failure arrives
     * asynchronously on the main thread.
     */
    private static void notifyFailure(final ApiCallback callback, final Throwable throwable) {
        SdkUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Posts onSuccess to the main thread with the parsed response.
     */
    private static void notifySuccess(final ApiCallback callback, final JSONObject jsonObject) {
        SdkUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(jsonObject);
            }
        });
    }
}
