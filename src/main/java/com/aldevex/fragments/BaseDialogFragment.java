package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.aldevex.AppResources;
import com.aldevex.activities.AgentLoginActivity;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.util.Logger;

import java.lang.reflect.Field;

/**
 * The dialog is built either as an AlertDialog around the subclass view or as a plain dialog,
 * depending on alertDialog. The title and that flag survive recreation.
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener,
            FragmentCompat.OnRequestPermissionsResultCallback {

    public static interface LifecycleListener {

        /**
         * Will be called after the fragment has been attached to an activity.
         */
        public abstract void onAttached();

        /**
         * Will be called after the fragment has been detached from an activity.
         */
        public abstract void onDetached();
    }

    private static final String TAG;

	private ContextThemeWrapper themeWrapper;
    private LifecycleListener listener;

    private String title;
    private boolean alertDialog = false;
    private boolean adjustForSoftInput;
	
    private AlertDialog currentAlert;

    /**
     * Holds Fragment's private mChildFragmentManager field. It is null when the lookup failed, and
     * onDetach then skips clearing it.
     */
    private static final Field childFragmentManagerField;
    
    static {
        TAG = "g";
        Field field = null;
        try {
            // If the field is missing, the error is logged and the class still loads with a null
            // field.
            field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
        } catch (NoSuchFieldException nsfe) {
            Logger.error(TAG, "Error getting mChildFragmentManager field", nsfe);
        }
        childFragmentManagerField = field;
    }
	
	@Override
	public Context getContext() {
		// Fragment.getContext exists only from API 23. Earlier releases fall back to the host
		// activity, which is null once detached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return super.getContext();
		} else {
			return getActivity();
		}
	}

	public int getContainerId() {
        return FragmentUtil.usePrimaryContainer() ? getPrimaryContainerId() : getFallbackContainerId();
	}

    public int getPrimaryContainerId() {
        return FragmentUtil.PRIMARY_CONTAINER;
    }

    public int getFallbackContainerId() {
        return FragmentUtil.FALLBACK_CONTAINER;
    }

    protected BaseDialogFragment() {

    }

    /**
     * When true, the dialog is built with an {@link AlertDialog.Builder} instead of a plain dialog.
     */
    public boolean isAlertDialog() {
        return alertDialog;
    }

    public void setAlertDialog(boolean alertDialog) {
        this.alertDialog = alertDialog;
    }

    public void setTitle(String title) {
        this.title = title;
        // Before the dialog exists, the title is only stored. It is applied when the dialog is
        // created.
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

    /**
     * Alert dialogs are dismissed. A plain dialog is treated as a back-stack entry and popped.
     */
    protected void dismissDialog() {
        if (isAlertDialog()) {
            dismiss();
        } else {
            FragmentUtil.popBackStack(getFragmentManager());
        }
    }

    protected void setAdjustForSoftInput(boolean adjustForSoftInput) {
        this.adjustForSoftInput = adjustForSoftInput;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // The theme is picked from alertDialog at attach time, so setAlertDialog must be called
        // before attaching for the style to match; onCreate picks it again from a restored flag.
        int style = alertDialog ? AppResources.StyleResources.FragmentDialog_Alert : AppResources.StyleResources.FragmentDialog;
		themeWrapper = new ContextThemeWrapper(activity, style);
        if (activity instanceof LifecycleListener) {
            listener = (LifecycleListener) activity;
        }
        if (listener != null) {
            listener.onAttached();
        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For an alert shown as a dialog, the view is built in createAlertDialog, so the default
        // Fragment implementation is used here and returns null.
        if (getShowsDialog() && alertDialog) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // The inflater is cloned onto themeWrapper so that subclass views pick up the dialog
            // style.
            return onCreateDialogView(inflater.cloneInContext(themeWrapper), container, savedInstanceState);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            // A missing saved title becomes "" rather than null.
            if (TextUtils.isEmpty(title)) {
                title = "";
            }
            alertDialog = savedInstanceState.getBoolean("alert_dialog");
            int style = alertDialog ? AppResources.StyleResources.FragmentDialog_Alert : AppResources.StyleResources.FragmentDialog;
            themeWrapper = new ContextThemeWrapper(getActivity(), style);
        }
	}

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart() was called");

        //style the dialog with the primary color
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && getDialog() != null) {
            //non-material dialog --> below api 21
            AppConfig.getInstance().styleDialog(
                    getResources(),
                    getDialog(),
                    getResources().getColor(com.aldevex.AppResources.ColorResources.primary_color));
        }

        // A screen view is sent on every start, including a return to the foreground, but only
        // when a subclass supplies a name.
        if (getAnalyticsScreenName() != null) {
            HsAnalytics.sendScreenView(getAnalyticsScreenName());
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop() was called");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putBoolean("alert_dialog", alertDialog);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (alertDialog) {
            return createAlertDialog(savedInstanceState);
        } else {
            return createPlainDialog(savedInstanceState);
        }
	}

    @Override
    public void onDetach() {
        super.onDetach();
        themeWrapper = null;
        if (listener != null) {
            listener.onDetached();
        }
        // Setting the field to null drops the child manager tied to the activity being left.
        if (childFragmentManagerField != null) {
            try {
                childFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Logger.error(TAG, "Error setting mChildFragmentManager field", e);
            }
        }
    }

    protected Dialog createAlertDialog(Bundle savedInstanceState) {
        // themeWrapper is null after onDetach, so this only works while the fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper,  AppResources.StyleResources.Theme_AlertDialog);
        // The container is null because the AlertDialog takes the view as its content.
        builder.setView(onCreateDialogView(LayoutInflater.from(themeWrapper), null, savedInstanceState));
        builder.setOnKeyListener(this);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // configureDialog runs after the title is set, so a subclass can replace it.
        configureDialog(builder);
        Dialog dialog = builder.create();
        if (dialog != null && adjustForSoftInput) {
            // let the dialog take focus and show the soft keyboard
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }

    protected void configureDialog(AlertDialog.Builder builder) {
        // hook for subclasses to customise the alert dialog builder before the dialog is created
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key-up of BACK is consumed, and only when handlesBackPress returns true. The
        // key-down is never consumed.
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && handlesBackPress();
    }

    protected Dialog createPlainDialog(Bundle savedInstanceState) {
        // Without a title the dialog gets no title area. setStyle must run before
        // super.onCreateDialog, which reads the style.
        int style = TextUtils.isEmpty(title) ? STYLE_NO_TITLE : STYLE_NORMAL;
        setStyle(style, AppResources.StyleResources.FragmentDialog);
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        return dialog;
    }

    protected String getStringOrNull(int resId) {
        // Returns null when detached, because getString needs an attached activity. The alert then
        // has no title or message.
        if (getActivity() != null) {
            return getString(resId);
        }
        return null;
    }

    protected void showAlert(int title, int message) {
        showAlertResources(title, message, false);
    }

    protected void showError(int message, boolean dismiss) {
        showAlertResources(com.aldevex.AppResources.StringResources.error, message, dismiss);
    }

    protected void showAlertResources(int title, int message, boolean dismiss) {
        showAlertDialog(getStringOrNull(title), getStringOrNull(message), dismiss);
    }

    protected void showErrorMessage(String message, boolean dismiss) {
        showAlertDialog(getStringOrNull(com.aldevex.AppResources.StringResources.error), message, dismiss);
    }

    protected void showAlertDialog(final String title, final String message, final boolean dismissOnClose) {
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppResources.StyleResources.Theme_AlertDialog);
                    builder.setTitle(title).setMessage(message)
                            .setNeutralButton(getString(com.aldevex.AppResources.StringResources.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // dismissOnClose closes this fragment through dismissDialog, which
                            // pops a plain dialog from the back stack.
                            if (dismissOnClose) {
                                dismissDialog();
                            }
                        }
                    });

                    // currentAlert keeps the latest alert so that onDestroyView can dismiss it
                    // along with the view.
                    currentAlert = builder.create();
                    currentAlert.show();
                    // Styling runs after show() because the alert's buttons exist only once it is
                    // shown.
                    AppConfig.getInstance().styleDialog(
                            getResources(),
                            currentAlert,
                            getResources()
                                    .getColor(com.aldevex.AppResources.ColorResources.primary_color));
                }
    }

    protected void showAlertFromResource(int title, int message) {
        if (getActivity() != null) {
                showAlertWithTitle(title, getActivity().getString(message));
        }
    }

    protected void showAlertWithTitle(final int title, final String m) {
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AppResources.StyleResources.Theme_AlertDialog);
                    builder.setTitle(title).setMessage(m)
                            .setNeutralButton(com.aldevex.AppResources.StringResources.ok,new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startLoginActivity();
                                }
                            })
                            .setCancelable(false);

                    currentAlert = builder.create();
                    currentAlert.show();

                    AppConfig.getInstance().styleDialog(
                            getResources(),
                            currentAlert,
                            getResources()
                                    .getColor(com.aldevex.AppResources.ColorResources.primary_color));
                }
    }

  protected void startLoginActivity(){
            if (getActivity() != null) {
        Class<?> clazz = AgentLoginActivity.class;
        // With the chat feature on, login goes through the chat onboarding screen instead.
        if (AppConfig.getInstance().isFeatureEnabled("mraEnableChat")) {
        clazz = ChatOnBoardingActivity.class;
        }

        Intent i = new Intent(getActivity(), clazz);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Started from the activity with request code 1, so the result goes to the activity, not
        // to this fragment.
        getActivity().startActivityForResult(i, 1);
        }
    }

    @Override
    public void onDestroyView() {
        // The alert is dismissed with the view so it does not outlive the window it was shown in.
        if (currentAlert != null) {
            currentAlert.dismiss();
        }
        // Set a null dismiss message, so we don't get a message sent to a dismissed dialog
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

	/**
	 * @return The string resource id of this dialog's title, or 0 for none
	 */
	public abstract int getTitleResId();
	
	/**
	 * Creates the dialog view hierarchy using the the inflater passed in.
	 * It is essential that only the {@link LayoutInflater} passed to this
	 * method be used to inflate views.
	 * @param inflater The LayoutInflater for inflating the views
         * @param container The parent container
         * @param savedInstanceState The Bundle to restore any saved values
         * @return The base view upon which your entire dialog will be built.
	 */	
    protected abstract View onCreateDialogView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState);
        
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Gets the screen title associated with this fragment's view.
     *
     * @return The title associated with this screen view
     */
    public abstract String getScreenTitle();
    
    /**
     * @return true by default
     */
    public boolean isDismissible() {
    	return true;
    }
    
    /**
     * @return
     * 		true if the back button is enabled.
     */
    public boolean isBackButtonEnabled() {
    	return true;
    }
    
    /**
     * @return
     * 		the menu resource id to inflate for this fragment, or 0 (the default) for no menu.
     */
    public int getMenuResId() {
    	return 0;
    }

    /**
     * Implementation should return true to indicate the Fragment has handled the back-press event; the back key
     * event of the alert dialog is then consumed. By default, this method returns false.
     * @return true if the back press was handled
     */
    public boolean handlesBackPress() {
        return false;
    }

    protected String getAnalyticsScreenName() {
        return null;
    }
}
