package com.aldevex.fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Pair;
import android.view.View;

import com.aldevex.BaseApplication;

/**
 * Shows, finds and removes the app's framework fragments. A fragment names the view it is added
 * to (BaseDialogFragment.getContainerId, BaseFragment.getContainerId): phones take the primary
 * one, tablets the fallback one, and NO_CONTAINER shows the fragment as a dialog instead. A
 * fragment's tag also names its back stack entry.
 */
public class FragmentUtil {

    /** The activity's content view: a fragment added there covers the whole screen. */
    public static final int PRIMARY_CONTAINER = android.R.id.content;
    public static final int FALLBACK_CONTAINER = android.R.id.content;

    public static final int NO_CONTAINER = -9999;

    public static boolean usePrimaryContainer() {
        return !BaseApplication.isTablet();
    }

    public static Fragment findFragment(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag);
    }

    public static boolean isShowing(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() && !fragment.isRemoving();
    }

    /**
     * Adds the fragment over the screen as a back stack entry, with the shared elements of its
     * transition; a fragment without a container is shown as a dialog.
     */
    @SafeVarargs
    public static void addFragment(FragmentManager fm, Fragment fragment, Pair<View, String>... sharedElements) {
        int containerId = getContainerId(fragment);
        if (containerId == NO_CONTAINER) {
            // A fragment shown as a dialog closes by dismissal, not by popping the back stack.
            BaseDialogFragment dialog = (BaseDialogFragment) fragment;
            dialog.setAlertDialog(true);
            showDialog(fm, dialog);
            return;
        }

        String tag = getTag(fragment);
        FragmentTransaction transaction = fm.beginTransaction();
        for (Pair<View, String> sharedElement : sharedElements) {
            transaction.addSharedElement(sharedElement.first, sharedElement.second);
        }
        transaction.add(containerId, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    public static void showDialog(FragmentManager fm, DialogFragment dialog) {
        dialog.show(fm, getTag(dialog));
    }

    /**
     * Shows the fragment the way it is built: an alert dialog fragment, or a dialog fragment of
     * another kind, as a dialog, and any other fragment with addFragment.
     */
    @SafeVarargs
    public static void showFragment(FragmentManager fm, Fragment fragment, Pair<View, String>... sharedElements) {
        boolean dialog = fragment instanceof BaseDialogFragment
                ? ((BaseDialogFragment) fragment).isAlertDialog()
                : fragment instanceof DialogFragment;
        if (dialog) {
            showDialog(fm, (DialogFragment) fragment);
        } else {
            addFragment(fm, fragment, sharedElements);
        }
    }

    /**
     * Closes the fragment with the tag: a dialog is dismissed, a back stack entry is popped with
     * the entries above it, and any other fragment is removed.
     */
    public static void removeFragment(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            return;
        }

        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getShowsDialog()) {
            ((DialogFragment) fragment).dismiss();
        } else if (isOnBackStack(fm, tag)) {
            fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * @return false when the back stack is empty
     */
    public static boolean popBackStack(FragmentManager fm) {
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        fm.popBackStack();
        return true;
    }

    public static void clearBackStack(FragmentManager fm) {
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Adds the map and the results list, which stay under every other fragment and are never on
     * the back stack.
     */
    public static void addMainFragments(FragmentManager fm, Fragment mapFragment, Fragment listFragment) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(getContainerId(mapFragment), mapFragment, getTag(mapFragment));
        transaction.add(getContainerId(listFragment), listFragment, getTag(listFragment));
        transaction.commit();
    }

    /**
     * The fragment manager brings the main fragments back after a recreation; this shows again
     * those that were left hidden or detached.
     */
    public static void restoreMainFragments(FragmentManager fm, Fragment mapFragment, Fragment listFragment) {
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment fragment : new Fragment[] {mapFragment, listFragment}) {
            if (fragment != null && fragment.isDetached()) {
                transaction.attach(fragment);
            }
            if (fragment != null && fragment.isHidden()) {
                transaction.show(fragment);
            }
        }
        transaction.commit();
    }

    private static int getContainerId(Fragment fragment) {
        if (fragment instanceof BaseDialogFragment) {
            return ((BaseDialogFragment) fragment).getContainerId();
        }
        if (fragment instanceof BaseFragment) {
            return ((BaseFragment) fragment).getContainerId();
        }
        return usePrimaryContainer() ? PRIMARY_CONTAINER : FALLBACK_CONTAINER;
    }

    /**
     * Callers look fragments up by their class's TAG constant: a BaseDialogFragment returns it as
     * its screen title; for other fragments it is read from the public TAG field, which a subclass
     * (a map provider's MraMapFragment) inherits.
     */
    private static String getTag(Fragment fragment) {
        if (fragment instanceof BaseDialogFragment) {
            return ((BaseDialogFragment) fragment).getScreenTitle();
        }
        try {
            Object tag = fragment.getClass().getField("TAG").get(null);
            if (tag instanceof String) {
                return (String) tag;
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // No TAG constant: the class name stands for it.
        }
        return fragment.getClass().getSimpleName();
    }

    private static boolean isOnBackStack(FragmentManager fm, String tag) {
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (tag.equals(fm.getBackStackEntryAt(i).getName())) {
                return true;
            }
        }
        return false;
    }
}
