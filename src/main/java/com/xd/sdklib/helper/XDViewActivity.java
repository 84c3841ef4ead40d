/*
 * Hosts an XDView in a sized, full-screen Activity and picks which screen it shows from an
 * "action" int extra. The static entry points build an Intent carrying that action and its
 * arguments. For two-factor auth and binding, they first look for a live instance through
 * ActivityManager and drive its XDView directly. onCreate registers the activity with
 * ActivityManager before anything else, which is what lets those static methods find it later.
 * Lifecycle callbacks forward results and resume events to XDPlatform.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.xd.sdk.ActivityManager;
import com.xd.xdsdk.XDPlatform;

public class XDViewActivity extends Activity {
    public static final String TAG = XDViewActivity.class.getSimpleName();

    /**
     * Values of the "action" extra read in onCreate; an Intent without that extra reads as -1,
     * falls to the default branch, and nothing is shown.
     */
    public static final int SHOW_LOGIN = 0;
    public static final int OPEN_USERCENTER = 1;
    public static final int SHOW_TWOAUTH = 2;
    public static final int SHOW_BIND = 3;

    private Context mContext;
    private XDView xdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets showTwoAuth and showBind reach this instance instead of starting
        // another one.
        ActivityManager.getInstance().addActivity(this);
        mContext = this;

        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Height and width both come from XDView.getXDWindowSize(), passed through
        // DensityUtil.dp2px with this activity as context.
        p.height = DensityUtil.dp2px(mContext,XDView.getXDWindowSize().heightPixels);
        p.width = DensityUtil.dp2px(mContext,XDView.getXDWindowSize().widthPixels);
        hideNavigationBar();

        xdView = new XDView(this, XDPlatform.getLandscape());
        xdView.setContainerActivity(this);

        int action = getIntent().getIntExtra("action",-1);
        // Each screen is gated on login state: login and two-factor only when no user is logged
        // in, user center only when one is, and bind only for a logged-in guest user.
        switch (action){
            case SHOW_LOGIN:
                if (!XDUser.hasLoggedin()){
                    xdView.showLogin();
                }
                break;
            case OPEN_USERCENTER:
                if (XDUser.hasLoggedin()){
                    xdView.showUserCenter();
                }
                break;
            case SHOW_TWOAUTH:
                if (!XDUser.hasLoggedin()){
                    String uid = getIntent().getStringExtra("uid");
                    String phoneNumber = getIntent().getStringExtra("phoneNumber");
                    String username = getIntent().getStringExtra("username");
                    String password = getIntent().getStringExtra("password");
                    xdView.showTwoAuth(uid,phoneNumber,username,password);
                }
                break;
            case SHOW_BIND:
                // getUser() is null-checked before isGuester() is called on it.
                if (XDUser.hasLoggedin() && XDUser.getUser()!= null && XDUser.getUser().isGuester()){
                    // Defaults to true when the extra is missing.
                    boolean showBind = getIntent().getBooleanExtra("show_bind",true);
                    xdView.showBind(showBind);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        XDPlatform.thirdAuthTimeout();
    }

    @Override
    protected void onDestroy() {
        // xdView is dismissed before super.onDestroy, and XDPlatform is notified afterwards with
        // request code 10, result code 0 and no data.
        xdView.dismiss();
        mContext = null;
        super.onDestroy();
        XDPlatform.onActivityResultData(10, 0, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to XDPlatform before the framework's own handling.
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private XDView getXdView(){
        return xdView;
    }

    public static void showLogin(Context context){
        Intent intent = new Intent(context,XDViewActivity.class);
        intent.putExtra("action",SHOW_LOGIN);
        context.startActivity(intent);
    }

    public static void openUserCenter(Context context){
        Intent intent = new Intent(context,XDViewActivity.class);
        intent.putExtra("action",OPEN_USERCENTER);
        context.startActivity(intent);
    }

    public static void showTwoAuth(Context context,String uid,String phoneNumber,String username,String password){
        // A live instance takes the call directly; this path does not apply the not-logged-in
        // check that onCreate applies to SHOW_TWOAUTH.
        XDViewActivity xdViewActivity = (XDViewActivity) ActivityManager.getInstance().fetchActivity(XDViewActivity.class);
        if (xdViewActivity != null){
            xdViewActivity.getXdView().showTwoAuth(uid, phoneNumber, username, password);
        }else{
            Intent intent = new Intent(context,XDViewActivity.class);
            intent.putExtra("action",SHOW_TWOAUTH);
            intent.putExtra("uid",uid);
            intent.putExtra("phoneNumber",phoneNumber);
            intent.putExtra("username",username);
            intent.putExtra("password",password);
            context.startActivity(intent);
        }
    }

    public static void showBind(Context context,boolean showBind){
        // Same reuse as showTwoAuth; the direct path does not apply the logged-in guest check from
        // onCreate.
        XDViewActivity xdViewActivity = (XDViewActivity) ActivityManager.getInstance().fetchActivity(XDViewActivity.class);
        if (xdViewActivity != null){
            xdViewActivity.getXdView().showBind(showBind);
        }else{
            Intent intent = new Intent(context,XDViewActivity.class);
            intent.putExtra("action",SHOW_BIND);
            intent.putExtra("show_bind",showBind);
            context.startActivity(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        // Immersive flags are set only on KitKat and later; on older versions the window
        // attributes are left as they are.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // immersive sticky, fullscreen, hidden navigation bar
            params.systemUiVisibility=View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().setAttributes(params);
        }
    }
}
