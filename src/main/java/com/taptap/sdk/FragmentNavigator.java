package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * 该类包装登陆流程中当前的{@link Fragment}，用于启动{@link Activity}、替换{@link Fragment}以及设置结果
 */
public class FragmentNavigator {
    /**
     * The fragment currently shown. replaceFragment moves it to the new fragment, so later calls
     * act through that one.
     */
    private Fragment fragment;

    /**
     * The activity of the replaced fragment: a new fragment is attached only once its transaction
     * runs, and until then it has no activity of its own.
     */
    private Activity activity;

    public FragmentNavigator(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Does nothing when no fragment is held.
     */
    public void startForResult(Intent intent, int requestCode) throws Exception {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Replace the current fragment with target fragment
     *
     * @param destFragment Fragment to replace the current one
     */
    public void replaceFragment(@NonNull Fragment destFragment) {

        FragmentTransaction transaction = fragment
                .getFragmentManager()
                .beginTransaction();
        // The container view is looked up by the name "taptap_sdk_container" at runtime.
        // commitAllowingStateLoss lets the replace proceed even after the state was saved.
        transaction.replace(SdkUtils.getViewId(fragment.getActivity(), "taptap_sdk_container"), destFragment).commitAllowingStateLoss();
        this.activity = fragment.getActivity();
        this.fragment = destFragment;
    }

    /**
     * 该方法调用目标{@link Activity}的{@link Activity#setResult(int, Intent)}方法
     *
     * @param resultCode 遵从{@link Activity#setResult(int, Intent)}的规则
     * @param data       遵从{@link Activity#setResult(int, Intent)}的规则
     */
    public void setActivityResult(int resultCode, Intent data) {
        if (fragment != null && activity() != null) {
            activity().setResult(resultCode, data);
        }
    }

    /**
     * 该方法调用目标{@link Activity}的{@link Activity#finish()}方法
     */
    public void finishActivity() {
        if (fragment != null && activity() != null)
            activity().finish();
    }

    private Activity activity() {
        return fragment.getActivity() != null ? fragment.getActivity() : activity;
    }
}
