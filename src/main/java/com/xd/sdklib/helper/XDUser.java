/*
 * Holds the logged-in user as one static instance built from login or profile JSON, and stores its
 * token through XDStoreToken. A user counts as logged in when the static user exists and its id is
 * not empty. The instance getters read the static user, not the object they are called on. logout
 * clears both stored tokens and drops the static user.
 */
package com.xd.sdklib.helper;

import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class XDUser {
    private String id = "";
    /**
     * Taken from uuid or user_id in login data, or from id in profile data.
     */
    private String RealID = "";
    private String name = "";
    private JSONObject start_params = null;
    private JSONObject origin_data = null;
    private String site = "";
    /**
     * Set from tmp_to_xd in profile data.
     */
    private boolean isBinded = false;
    private String xd_id = "";

    private static XDUser user;

    public XDUser(){}

    /**
     * The token is persisted before the ID is parsed. uuid is preferred over user_id, and if
     * neither key is present RealID stays "".
     */
    private XDUser(JSONObject data){
        this.id = XDUser.getToken(data);
        XDStoreToken store = new XDStoreToken(XDPlatform._context);
        store.setToken(this.id);
        try {
            if(data.has("uuid"))
                RealID = data.getString("uuid");
            else if(data.has("user_id"))
                RealID = data.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the static user, not this instance, and returns "" when there is none.
     */
    public String getToken(){
        return user!=null ? user.id : "";
    }

    public String getID(){
        return user!=null ? user.RealID : "";
    }

    public String getXdId(){return user!=null ? user.xd_id : ""; }

    public String getSite(){ return user!=null ? user.site : ""; }

    /**
     * A new user is built only when the data's token differs from the current logged-in id.
     * Example: current id "abc" and access_token "abc" keep the existing object unchanged.
     */
    public static XDUser setUser(JSONObject data){
        if(!hasLoggedin(data))
            user = new XDUser(data);
        return user;
    }

    /**
     * The id comes from the stored token, not from data. A present but empty site sets id to
     * RealID, which makes isGuester true. A JSONException partway through keeps the fields already
     * set.
     */
    public static XDUser setUserByToken(JSONObject data){
        if(user == null){
            user = new XDUser();
        }
        XDStoreToken store = new XDStoreToken(XDPlatform._context);
        user.id = store.getToken();
        try {
            user.RealID = data.getString("id");
            user.name = data.getString("name");
            if(data.has("site")){
                user.site = data.getString("site");
                if(user.site.equals(""))
                    user.id = user.RealID;
            }
            if(data.has("tmp_to_xd")){
                user.isBinded = data.getBoolean("tmp_to_xd");
            }
            if(data.has("xd_id")){
                user.xd_id = data.getString("xd_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return user;
    }

    public static XDUser getUser(){
        return user;
    }

    public static String getUserName(){
        return user.name;
    }

    /**
     * With no current user, the listener gets a login failure and nothing is changed.
     */
    public static void setUserName(JSONObject data){
        try {
            if(user == null){
                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, "ข้อยกเว้นภายใน");
            }else {
                user.name = data.getString("name");
                user.site = data.getString("site");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The static user is set to null only when hasLoggedin holds, so a user with an empty id is
     * kept. AUTOLOGINURL is cleared in every case.
     */
    public static void logout(){
        XDStoreToken store = new XDStoreToken(XDPlatform._context);
        store.cleanToken();
        XDthirdAccesstoken store_third = new XDthirdAccesstoken(XDPlatform._context);
        store_third.cleanToken();
        if(XDUser.hasLoggedin())
            user = null;
        XDLoginService.AUTOLOGINURL = "";
    }

    /**
     * Changes and returns the same start_params object. If lastserver is present it uses lastsid
     * and lastserver, otherwise newsid and newserver. It returns null when no start params are
     * set.
     */
    public JSONObject getStartParams(){
        if (start_params!=null){
            try {
                if (origin_data.has("lastserver")) {
                    start_params.put("app", "jsandroid");
                    start_params.put("sid",origin_data.getString("lastsid"));
                    start_params.put("servername",origin_data.getString("lastserver"));
                    start_params.put("type","lastserver");
                }else {
                    start_params.put("app", "jsandroid");
                    start_params.put("sid", origin_data.getString("newsid"));
                    start_params.put("servername", origin_data.getString("newserver"));
                    start_params.put("type","newserver");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return start_params;
        } else {
            return null;
        }
    }

    /**
     * Only sid is updated, with lastsid preferred over newsid. The appname argument is not read.
     */
    public JSONObject getStartParamByApp(String appname){
        if (start_params!=null){
            try {
                start_params.put("sid",getCurrentServerId());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return start_params;
        } else {
            return null;
        }
    }

    private String getCurrentServerId()throws JSONException{
        if (origin_data.has("lastsid"))
            return origin_data.getString("lastsid");
        else
            return origin_data.getString("newsid");
    }

    static public boolean hasLoggedin(){
        return XDUser.user!=null && !XDUser.user.id.equals("");
    }

    /**
     * True only if logged in and the current id equals ID exactly.
     */
    static public boolean hasLoggedin(String ID){
        return hasLoggedin() && XDUser.user.id.equals(ID);
    }

    /**
     * Compares the current id with the token taken from data by the private getToken.
     */
    static public boolean hasLoggedin(JSONObject data){
        return hasLoggedin(getToken(data));
    }


    /**
     * Lookup order is access_token, then uuid, then id. Only access_token is converted with
     * toString. If none of the keys is present, the result is "". A non-string uuid or id fails
     * the cast and gives "".
     */
    private static String getToken(JSONObject data){
        Object tokenObj = null;
        String token = "";
        try {
            if(data.has("access_token")) {
                tokenObj = data.get("access_token").toString();
            }
            else if(data.has("uuid")){
                tokenObj = data.get("uuid");
            } else if(data.has("id")){
                tokenObj = data.get("id");
            }
            if (tokenObj != null) {
                token = (String) tokenObj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  token;
    }

    /**
     * True when the token id equals the user ID. This also holds for a new XDUser(), whose id and
     * RealID are both "".
     */
    public boolean isGuester(){
        return this.id.equals(this.RealID);
    }

    public boolean isBinded() {
        return isBinded;
    }
}
