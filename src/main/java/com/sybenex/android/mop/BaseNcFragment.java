/*
 * Base for fragments shown inside NcActivity. The framework's onCreateView makes the progress
 * spinner, inflates the layout when its id is positive, then calls the no-argument onCreateView
 * hook for subclasses.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;

/**
 * Base of the SDK's screens hosted by NcActivity. A layout id of -1 means the fragment has no
 * view.
 */
public abstract class BaseNcFragment extends Fragment {
    protected View mRootView;
    protected ProgressSpinnerDialog mProgressSpinner;

    protected abstract int getLayoutResId();

    /**
     * Runs after mRootView is inflated.
     */
    public void onCreateView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mProgressSpinner = new ProgressSpinnerDialog(getActivity());
        // Any id of zero or less, such as -1, leaves mRootView null, so both the hook and the
        // framework get no view.
        if (getLayoutResId() > 0) {
            mRootView = inflater.inflate(getLayoutResId(), container, false);
        }
        onCreateView();
        return mRootView;
    }

    /**
     * Needs onCreateView to have run first, since mProgressSpinner is null before that.
     */
    protected void showProgress() {
        if (!mProgressSpinner.isShowing()) {
            mProgressSpinner.show();
        }
    }

    protected void dismissProgress() {
        if (mProgressSpinner.isShowing()) {
            mProgressSpinner.dismiss();
        }
    }

    protected void finish() {
        Activity activity = getActivity();
        // Does nothing when the fragment is detached.
        if (activity != null) {
            activity.finish();
        }
    }
}
