/*
 * Single host activity: it shows LoginFragment when its Intent has a request extra and
 * ForumFragment otherwise, and passes all extras to the fragment as arguments.
 */
package com.taptap.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.taptap.sdk.forum.ForumFragment;
import com.taptap.sdk.login.LoginFragment;

/**
 * 承载登录（LoginFragment）和论坛（ForumFragment）页面的 Activity
 */
public class TapTapActivity extends FragmentActivity {

    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SdkUtils.getLayoutId(this, "activity_taptap_sdk"));
        // After recreation the fragment manager restores the fragment itself, so adding another
        // would duplicate it. The field then stays null, and back falls through to the default
        // handling.
        if (savedInstanceState != null) {
            return;
        }
        Bundle args = getIntent().getExtras();
        // getExtras is non-null here because both launchers shown, loginIntent and
        // openTapTapForum, always put one extra.
        fragment = args.containsKey("request") ? new LoginFragment() : new ForumFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(SdkUtils.getViewId(this, "taptap_sdk_container"), fragment).commit();
    }

    @Override
    public void onBackPressed() {
        if (fragment instanceof ForumFragment && ((ForumFragment) fragment).handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
