/*
 * User profile read leniently with optString, so a missing key becomes an empty string rather than
 * an error. The current profile is a static that LoginManager sets after login and clears on
 * logout.
 */
package com.taptap.sdk;

import org.json.JSONObject;

/**
 * 当前登录用户的资料，登录成功后由 LoginManager 获取
 */
public class Profile {

    private static Profile currentProfile;

    private String name;
    private String avatar;
    private String openid;
    private String unionid;

    Profile(JSONObject json) {
        name = json.optString("name");
        avatar = json.optString("avatar");
        openid = json.optString("openid");
        unionid = json.optString("unionid");
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}
