/*
 * Abstract base fragment that keeps an optional host-supplied Callback and empties its value cache
 * when its view is destroyed. Subclasses must implement onUserVisibilityChanged to react when the
 * fragment becomes visible or hidden to the user.
 */
package com.lorvetor.finder.base;

import android.support.v4.app.Fragment;

import java.util.HashMap;

public abstract class BaseFragment extends Fragment {
    private HashMap cachedValues;

    private BaseFragment.Callback callback;

    public abstract void onUserVisibilityChanged(boolean isVisible);

    public void clearCache() {
        if (cachedValues != null) {
            cachedValues.clear();
        }
    }

    public final void setCallback(final Callback callback) {
        this.callback = callback;
    }

    public final Callback getCallback() {
        return this.callback;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    public interface Callback {
        boolean isEnabled();

        void onReady();
    }
}
