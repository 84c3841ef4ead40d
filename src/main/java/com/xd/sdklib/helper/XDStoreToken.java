/*
 * Keeps one login token string in a private SharedPreferences file under the key XDToken, with
 * writes applied asynchronously.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class XDStoreToken {
    private Context context = null;
    private static final String PREFS_NAME = "XDUserToken";

    public XDStoreToken(Context context){
        this.context = context;
    }

    /**
     * apply() returns before the write reaches disk, but a later read returns the new value.
     */
    public void setToken(String token){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("XDToken", token);
        editor.apply();
    }

    public String getToken(){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("XDToken", "");
    }

    /**
     * Stores an empty string rather than removing the key, so a cleared token and a missing token
     * both read as "".
     */
    public void cleanToken(){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("XDToken", "");
        editor.apply();
    }
}
