package com.aldevex.fragments;

import android.app.Fragment;

import com.aldevex.util.Logger;

import java.lang.reflect.Field;

/**
 * Base Fragment that supports themes
 */
public abstract class BaseFragment extends Fragment {

    private static final String TAG;

    static {
        TAG = "h";
    }

    /**
     * The choice rests on FragmentUtil.usePrimaryTheme. Subclasses can override either theme
     * getter.
     */
    public int getStyleResource() {
        return FragmentUtil.usePrimaryTheme() ? getPrimaryTheme()
                : getFallbackTheme();
    }

    public int getPrimaryTheme() {
        return FragmentUtil.PRIMARY_THEME;
    }

    public int getFallbackTheme() {
        return FragmentUtil.FALLBACK_THEME;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // The field is looked up on every detach rather than cached. A missing field or
            // refused access is only logged, and detach still completes.
            Field childFragmentManagerField = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManagerField.setAccessible(true);
            childFragmentManagerField.set(this, null);
        } catch (NoSuchFieldException e) {
            Logger.error(TAG, "No field named \"mChildFragmentManager\" found", e);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "IllegalAccess while trying to detach fragment", e);
        }
    }

    /**
     * Implementation should return true to indicate the Fragment has handled the back-press event.
     * By default, this method returns false.
     * @return true if the back press was handled
     */
	public boolean handlesBackPress() {
		return false;
	}
}
