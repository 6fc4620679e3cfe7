package com.aldevex.fragments;

import android.app.Fragment;

import com.aldevex.util.Logger;

import java.lang.reflect.Field;

/**
 * Base Fragment that names the container view it is added to
 */
public abstract class BaseFragment extends Fragment {

    private static final String TAG;

    static {
        TAG = "h";
    }

    /**
     * The choice rests on FragmentUtil.usePrimaryContainer. Subclasses can override either
     * container getter.
     */
    public int getContainerId() {
        return FragmentUtil.usePrimaryContainer() ? getPrimaryContainerId()
                : getFallbackContainerId();
    }

    public int getPrimaryContainerId() {
        return FragmentUtil.PRIMARY_CONTAINER;
    }

    public int getFallbackContainerId() {
        return FragmentUtil.FALLBACK_CONTAINER;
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
