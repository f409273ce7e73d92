/*
 * Base for the app's fragments: it requires each subclass to give a name and offers a cast-free
 * view lookup. It also shows short toasts, which are skipped when the fragment is not attached to
 * an activity.
 */
package com.tordezo.coolchat.fragment;

import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

/**
 * Base of the app's fragments: a typed view lookup in the fragment's view and toasts.
 */
public abstract class BaseFragment extends Fragment {

    public abstract String getFragmentName();

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(@IdRes int id) {
        // getView() is null before the fragment's view exists or after it is destroyed, so a call
        // at those times throws. The cast is unchecked, so a wrong type fails with
        // ClassCastException at the caller's assignment.
        return (T) getView().findViewById(id);
    }

    protected void showMessage(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showMessage(@StringRes int message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
