/*
 * Keeps one third-party login credential set in the private SharedPreferences file
 * "XDthirdAccesstoken" and later hands it to XDLoginService for checking. Each public setter first
 * wipes every stored key. So only one kind of credential is present at a time: the WX refresh
 * token, the OpenId/AccessToken pair or the five TapTap* values, together with auth_type. check
 * reads the keys back, picks the first complete kind in the order QQ, WX, TapTap, and calls the
 * matching XDLoginService method. Every read and write opens the preferences again through the
 * stored context, and every write commits synchronously.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class XDthirdAccesstoken {
	/**
	 * Name of the preferences file that every getter and setter opens; renaming it leaves already
	 * stored credentials unread.
	 */
	private final static String PREFS_NAME = "XDthirdAccesstoken";
	private static final String XD_PRE_FILENAME = "XDthirdAccessFile";
	private final static String TAG = XDthirdAccesstoken.class.getSimpleName();
	private final static String FILEPATH = Environment.getExternalStorageDirectory().getPath() + "/xindong";
	
	private Context context = null;
	
	public XDthirdAccesstoken(Context context) {
		this.context = context;
	}
	
	/**
	 * The wipe comes first, so an empty refreshToken leaves no credential stored and
	 * isTokenValidate turns false; authType is saved only together with a non-empty token.
	 */
	public void setWXRefreshToken(String refreshToken, String authType) {
		cleanToken();
		if (!refreshToken.isEmpty()) {
			setWXToken(refreshToken);
			setAuthType(authType);
		}
	}

	/**
	 * openId and accessToken must both be non-empty to be stored; if either is empty, the call
	 * only removes the previous credential.
	 */
	public void setQQOpenIdAndAccessToken(String openId, String accessToken, String authType){
		cleanToken();
		if (!openId.isEmpty() && !accessToken.isEmpty()) {
			setQQOpenId(openId);
			setQQAccessToken(accessToken);
			setAuthType(authType);
		}
	}

	/**
	 * All six arguments, authType included, must be non-empty, and TextUtils.isEmpty also counts
	 * null as empty; one missing value stores nothing and leaves the store wiped.
	 */
	public void setTapTapMacKeyAndToken(String taptapMacKey, String kid, String tokenType,String accessToken,String macAlogo, String authType){
		cleanToken();
		if (!TextUtils.isEmpty(taptapMacKey) && !TextUtils.isEmpty(kid) && !TextUtils.isEmpty(tokenType)
				&& !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(macAlogo) && !TextUtils.isEmpty(authType)) {
			setTapTapMacKey(taptapMacKey);
			setTapTapKid(kid);
			setTapTapTokenType(tokenType);
			setTapTapAccessToken(accessToken);
			setTapTapMacAlgorithm(macAlogo);
			setAuthType(authType);
		}
	}

	/**
	 * True when any one kind is complete; since the setters wipe first, at most one kind is
	 * normally stored.
	 */
	public boolean isTokenValidate(){
		return (isQQTokenValidate() || isWXTokenValidate() || isTapTapTokenValidate());
	}

	/**
	 * Depends on "Token" alone; an empty auth_type does not make the WX credential invalid.
	 */
	private boolean isWXTokenValidate() {
		return !getToken().isEmpty();
	}

	private boolean isQQTokenValidate(){
		return !getQQAccessToken().isEmpty() && !getQQOpenId().isEmpty();
	}

	private boolean isTapTapTokenValidate(){
		return !getTapTapMacKey().isEmpty() && !getTapTapKid().isEmpty() && !getTapTapTokenType().isEmpty()
				&& !getTapTapAccessToken().isEmpty() && !getTapTapMacAlgorithm().isEmpty();
	}

	/**
	 * The order matters only if more than one kind is stored; when none is complete, nothing is
	 * sent. Each branch builds a new XDLoginService and passes the stored auth_type, which may be
	 * empty.
	 */
	public void check() {
		if (isQQTokenValidate()) {
			checkQQ(getQQOpenId(), getQQAccessToken(), getAuthType());
		} else if(isWXTokenValidate()) {
			checkWX(getToken(), getAuthType());
		} else if(isTapTapTokenValidate()) {
			checkTapTap(getTapTapMacKey(), getTapTapKid(), getTapTapTokenType(),
					getTapTapAccessToken(), getTapTapMacAlgorithm(),getAuthType());
		}
	}
	
	/**
	 * Overwrites every key with "" and expired_time with 0 in one commit; getters treat "" like a
	 * missing key. Because expired_time is reset here, call setExpiredTime after a credential
	 * setter, not before.
	 */
	public void cleanToken() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("Token", "");
		editor.putString("OpenId", "");
		editor.putString("AccessToken", "");
		editor.putString("TapTapMacKey", "");
		editor.putString("TapTapKID", "");
		editor.putString("TapTapTokenType", "");
		editor.putString("TapTapAccessToken", "");
		editor.putString("TapTapMacAlgorithm", "");
		editor.putString("auth_type", "");
		editor.putLong("expired_time", 0);
		editor.commit();
	}
	
	private void checkWX(String refreshToken, String authType) {
		XDLoginService loginService = new XDLoginService();
		loginService.checkWXRefreshToken(refreshToken, authType);
	}

	private void checkQQ(String openid, String accessToken, String authType){
		XDLoginService loginService = new XDLoginService();
		loginService.checkQQOpenIdAndAccessToken(openid, accessToken, authType);
	}

	private void checkTapTap(String taptapMacKey, String kid, String tokenType,
							 String accessToken,String macAlogo, String authType){
		XDLoginService loginService = new XDLoginService();
		loginService.checkTapTapAccessToken(taptapMacKey, kid,
				tokenType, accessToken, macAlogo, authType);
	}
	
	/**
	 * Each setter writes one key and commits on its own, so storing a TapTap set takes six
	 * commits. The validity checks need every key of a kind, so a partly written set counts as
	 * absent.
	 */
	private void setWXToken(String refreshTokenValue) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("Token", refreshTokenValue);
		editor.commit();
	}

	private void setQQOpenId(String openIdValue) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("OpenId", openIdValue);
		editor.commit();
	}

	private void setQQAccessToken(String accessTokenValue) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("AccessToken", accessTokenValue);
		editor.commit();
	}
	
	private void setTapTapMacKey(String taptpaMacKey) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("TapTapMacKey", taptpaMacKey);
		editor.commit();
	}

	private void setTapTapKid(String kid) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("TapTapKID", kid);
		editor.commit();
	}

	private void setTapTapTokenType(String tokenType) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("TapTapTokenType", tokenType);
		editor.commit();
	}

	private void setTapTapAccessToken(String taptapAccessTokenValue) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("TapTapAccessToken", taptapAccessTokenValue);
		editor.commit();
	}

	private void setTapTapMacAlgorithm(String taptapMacAlgorithm) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("TapTapMacAlgorithm", taptapMacAlgorithm);
		editor.commit();
	}
	
	private void setAuthType(String authTypeValue) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("auth_type", authTypeValue);
		editor.commit();
	}
	
	/**
	 * Stored beside the credential but never read by isTokenValidate or check; cleanToken resets
	 * it to 0.
	 */
	public void setExpiredTime(long expiredTimeValue) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong("expired_time", expiredTimeValue);
		editor.commit();
	}

	
	/**
	 * Every getter returns "" for a missing key, never null, which lets the validity checks call
	 * isEmpty on the result directly.
	 */
	private String getToken() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		return sharedPreferences.getString("Token", "");
	}

	private String getQQOpenId() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		return sharedPreferences.getString("OpenId", "");
	}

	private String getQQAccessToken() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		return sharedPreferences.getString("AccessToken", "");
	}

	private String getTapTapMacKey() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		return sharedPreferences.getString("TapTapMacKey", "");
	}

	private String getTapTapKid() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		return sharedPreferences.getString("TapTapKID", "");
	}

	private String getTapTapTokenType() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		return sharedPreferences.getString("TapTapTokenType", "");
	}

	private String getTapTapAccessToken() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		return sharedPreferences.getString("TapTapAccessToken", "");
	}

	private String getTapTapMacAlgorithm() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		return sharedPreferences.getString("TapTapMacAlgorithm", "");
	}
	
	private String getAuthType() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		return sharedPreferences.getString("auth_type", "");
	}

	
	/**
	 * Returns 0 when nothing was set or after cleanToken.
	 */
	public long getExpiredTime() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		return sharedPreferences.getLong("expired_time", 0);
	}
}
