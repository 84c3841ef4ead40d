/*
 * Exposes login, logout, token, profile and forum calls as static methods for Unity, and turns
 * login results into messages sent back to Unity. initSDK must run before login, because it
 * initializes the helper with the current Unity activity and registers the shared callback with
 * the helper's callback manager. Login outcomes reach that callback, which serializes them to JSON
 * and sends them to the Unity object named TapTapUnity through UnitySendMessage. The hosting
 * activity must forward its onActivityResult calls here so the callback manager can deliver those
 * outcomes.
 */
package com.taptap.sdk;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.xd.sdklib.helper.api.TapTapAPIHelper;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapping TapTap SDK APIs for Unity to use
 */
public class TapTapUnity {
    /**
     * A single shared callback, registered in initSDK; each outcome becomes a UnitySendMessage
     * call to the OnSuccess, OnCancel or OnError method of the TapTapUnity object.
     */
    private static final TapTapLoginCallback<LoginResponse> callback = new TapTapLoginCallback<LoginResponse>() {
        @Override
        public void onSuccess(LoginResponse loginResponse) {
            // A response flagged cancel is reported as a cancel even though it arrives through
            // onSuccess, and a non-null errorMessage is reported to OnError with that text.
            if (loginResponse.cancel) {
                onCancel();
            } else if (loginResponse.errorMessage == null) {
                JSONObject responseJsonObject = new JSONObject();
                try {
                    JSONArray permission = new JSONArray();
                    // A null or empty permissions array still yields an empty JSON array, so Unity
                    // receives permissions as [] rather than a missing key.
                    if (loginResponse.permissions != null && loginResponse.permissions.length != 0) {
                        for (String p : loginResponse.permissions) {
                            permission.put(p);
                        }
                    }
                    responseJsonObject.put("permissions", permission);
                    responseJsonObject.put("state", loginResponse.state);

                    JSONObject tokenJsonObject = new JSONObject();
                    // A null token throws NullPointerException here; the catch below logs it, and
                    // the object still holds the permissions and state put earlier.
                    tokenJsonObject.put("kid", loginResponse.token.kid);
                    tokenJsonObject.put("access_token", loginResponse.token.access_token);
                    tokenJsonObject.put("token_type", loginResponse.token.token_type);
                    tokenJsonObject.put("mac_key", loginResponse.token.mac_key);
                    tokenJsonObject.put("mac_algorithm", loginResponse.token.mac_algorithm);
                    responseJsonObject.put("token", tokenJsonObject);

                    responseJsonObject.put("cancel", loginResponse.cancel);
                } catch (JSONException | NullPointerException e) {
                    Log.e(TapTapUnity.class.getSimpleName(), "Resolve loginResponse error.\n" + e.getMessage());
                    e.printStackTrace();
                }
                // Sent even after a caught exception, so Unity may receive a partially filled
                // object.
                UnityPlayer.UnitySendMessage("TapTapUnity", "OnSuccess", responseJsonObject.toString());
            } else {
                UnityPlayer.UnitySendMessage("TapTapUnity", "OnError", loginResponse.errorMessage);
            }
        }

        @Override
        public void onCancel() {
            UnityPlayer.UnitySendMessage("TapTapUnity", "OnCancel", "");
        }

        @Override
        public void onError(Throwable error) {
            UnityPlayer.UnitySendMessage("TapTapUnity", "OnError", error.getMessage());
        }
    };

    public static void initSDK(String clientId) {
        TapTapAPIHelper.INSTANCE.init(UnityPlayer.currentActivity, clientId);
        TapTapAPIHelper.INSTANCE.getLoginManager().registerCallback(TapTapAPIHelper.INSTANCE.getCallbackManager(), callback);
    }

    public static void login(){
        // Starts login asking only for public_profile; the outcome arrives later through the
        // callback registered in initSDK, not as a return value.
        TapTapAPIHelper.INSTANCE.getLoginManager().logInWithReadPermissions(UnityPlayer.currentActivity, "public_profile");
    }

    public static void logout(){
        TapTapAPIHelper.INSTANCE.getLoginManager().logout();
    }

    public static String currentAccessToken(){
        // With no current token the first put throws NullPointerException, which is caught, and {}
        // is returned.
        AccessToken accessToken = TapTapAPIHelper.INSTANCE.getAccessToken();
        JSONObject responseJsonObject = new JSONObject();
        try {
            responseJsonObject.put("kid", accessToken.kid);
            responseJsonObject.put("access_token", accessToken.access_token);
            responseJsonObject.put("token_type", accessToken.token_type);
            responseJsonObject.put("mac_key", accessToken.mac_key);
            responseJsonObject.put("mac_algorithm", accessToken.mac_algorithm);
        } catch (JSONException | NullPointerException e) {
            Log.e(TapTapUnity.class.getSimpleName(), "Fetch current access token error.\n" + e.getMessage());
        }
        return responseJsonObject.toString();
    }

    public static String currentProfile() {
        Profile profile = TapTapAPIHelper.INSTANCE.getProfile();
        JSONObject responseJsonObject = new JSONObject();
        try {
            responseJsonObject.put("name", profile.getName());
            responseJsonObject.put("avatar", profile.getAvatar());
            // openid and unionid are read by reflection from fields declared on the profile's
            // runtime class; getDeclaredField does not search superclasses, so a missing field
            // lands in the catch and the result keeps only name and avatar.
            Field openidField = profile.getClass().getDeclaredField("openid");
            openidField.setAccessible(true);
            responseJsonObject.put("openid", (String) openidField.get(profile));
            Field unionidField = profile.getClass().getDeclaredField("unionid");
            unionidField.setAccessible(true);
            responseJsonObject.put("unionid", (String) unionidField.get(profile));
        } catch (JSONException | NullPointerException | NoSuchFieldException | IllegalAccessException e) {
            Log.e(TapTapUnity.class.getSimpleName(), "Fetch current profile error.\n" + e.getMessage());
        }
        return responseJsonObject.toString();
    }

    public static void openTapTapForum(String appId) {
        TapTapSdk.openTapTapForum(UnityPlayer.currentActivity, appId);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the hosting activity's onActivityResult so the callback manager can
        // turn the login activity's result into a callback call.
        TapTapAPIHelper.INSTANCE.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
