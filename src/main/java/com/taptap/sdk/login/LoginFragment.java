/*
 * Hosts one login request: on creation it reads the request from its arguments and hands it to a
 * presenter that navigates through a FragmentNavigator wrapping this fragment. Results of
 * activities it starts are passed on to the host activity, which is then finished.
 */
package com.taptap.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taptap.sdk.LoginRequest;
import com.taptap.sdk.FragmentNavigator;
import com.taptap.sdk.LoginPresenter;
import com.taptap.sdk.SdkUtils;

public class LoginFragment extends Fragment {
    private LoginPresenter presenter = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments holding a "request" parcelable must be set before the fragment is created;
        // with no arguments this line throws.
        LoginRequest request = getArguments().getParcelable("request");
        presenter = new LoginPresenter(new FragmentNavigator(this));
        presenter.handleRequest(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel the host activity finishes without a result set here; any other code is passed
        // on with its data first.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else {
            getActivity().setResult(resultCode, data);
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(SdkUtils.getLayoutId(getActivity(), "fragment_login"), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
