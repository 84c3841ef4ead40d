/*
 * Parcelable login request. It travels in the TapTapActivity Intent under the request key, and
 * toIntent turns it into an implicit Intent for ACTION_LOGIN.
 */
package com.taptap.sdk;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一次登录请求：client id、申请的权限和 state，交给授权应用
 */
public class LoginRequest implements Parcelable {

    public static final String ACTION_LOGIN = "com.taptap.sdk.action.Login";

    private final String clientId;
    private final String[] permissions;
    private final String state;

    LoginRequest(String clientId, String[] permissions, String state) {
        this.clientId = clientId;
        this.permissions = permissions;
        this.state = state;
    }

    /**
     * 发给授权应用的 Intent
     */
    Intent toIntent() {
        // No component is set, so the system resolves ACTION_LOGIN to whichever installed app
        // declares that action.
        return new Intent(ACTION_LOGIN)
                .putExtra("client_id", clientId)
                .putExtra("permissions", permissions)
                .putExtra("state", state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order clientId, permissions, state must match the read order in
        // createFromParcel. Swapping them would silently exchange clientId and state, since both
        // are strings.
        dest.writeString(clientId);
        dest.writeStringArray(permissions);
        dest.writeString(state);
    }

    public static final Creator<LoginRequest> CREATOR = new Creator<LoginRequest>() {
        @Override
        public LoginRequest createFromParcel(Parcel source) {
            // createStringArray returns null when null was written, so a null permissions array
            // survives the round trip.
            return new LoginRequest(source.readString(), source.createStringArray(), source.readString());
        }

        @Override
        public LoginRequest[] newArray(int size) {
            return new LoginRequest[size];
        }
    };
}
