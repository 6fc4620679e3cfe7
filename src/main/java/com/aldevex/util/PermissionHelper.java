/*
 * Checks Android runtime permissions and requests them, optionally behind a rationale dialog. It
 * records every permission it has ever requested as a string set under "permissionsAsked" in the
 * app preferences. That record decides whether the rationale appears, so a first request always
 * gets the dialog when a rationale text is given.
 */
package com.aldevex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.exceptions.PermissionDeniedException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PermissionHelper {
	private static final String TAG = PermissionHelper.class.getSimpleName();

	/**
	 * Collects every denied permission before throwing, so the exception lists all of them; an
	 * empty argument list never throws.
	 */
	public static void requirePermissions(String ... requiredPermissions) throws PermissionDeniedException {
		List<String> deniedPermissions = new ArrayList<>();
		for (String permission : requiredPermissions) {
			if (ContextCompat.checkSelfPermission(BaseApplication.getInstance(), permission) != PackageManager.PERMISSION_GRANTED) {
				deniedPermissions.add(permission);
			}
		}

		if (deniedPermissions.size() > 0) {
			throw new PermissionDeniedException(deniedPermissions.toArray(new String[deniedPermissions.size()]));
		}
	}

	public static void requestPermissionsWithRationale(final Activity activity, String rationale, final int requestCode, final String ... permissions) {
		// see if we should show a rational for any of these permissions
		boolean showRationale = false;
		// Each permission is marked as asked inside the loop, before the request is made, so later
		// calls see it as asked even if the user never answered the system prompt.
		for (String permission : permissions) {
			if (!wasPermissionAsked(permission) || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				showRationale = true;
			}
			markPermissionAsked(permission);
		}

		// A null or empty rationale skips the dialog and requests at once.
		if (showRationale && !TextUtils.isEmpty(rationale)) {
			new AlertDialog.Builder(activity)
					.setTitle("Improve Your Experience")
					.setMessage(rationale)
			    .setPositiveButton(AppResources.StringResources.okay, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					    ActivityCompat.requestPermissions(activity, permissions, requestCode);
				    }
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
					    ActivityCompat.requestPermissions(activity, permissions, requestCode);
				    }
			    })
					.create().show();
		} else {
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		}
	}

	/**
	 * Same logic as the Activity version, but the dialog uses the fragment's activity and the
	 * request goes through FragmentCompat so the fragment gets the result.
	 */
	public static void requestPermissionsWithRationale(final Fragment fragment, String rationale, final int requestCode, final String ... permissions) {
		// see if we should show a rational for any of these permissions
		boolean showRationale = false;
		for (String permission : permissions) {
			if (!wasPermissionAsked(permission) || FragmentCompat.shouldShowRequestPermissionRationale(fragment, permission)) {
				showRationale = true;
			}
			markPermissionAsked(permission);
		}

		if (showRationale && !TextUtils.isEmpty(rationale)) {
			new AlertDialog.Builder(fragment.getActivity())
					.setTitle("Improve Your Experience")
					.setMessage(rationale)
			    .setPositiveButton(AppResources.StringResources.okay, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					    FragmentCompat.requestPermissions(fragment, permissions, requestCode);
				    }
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
					    FragmentCompat.requestPermissions(fragment, permissions, requestCode);
				    }
			    })
					.create().show();
		} else {
			FragmentCompat.requestPermissions(fragment, permissions, requestCode);
		}
	}

	// Requested permissions are tracked in the app preferences.
	public static boolean wasPermissionAsked(String permission) {
		SharedPreferences appPrefs = BaseApplication.getAppPrefs();
		Set<String> askedPermissions = appPrefs.getStringSet("permissionsAsked", null);
		// No stored set means nothing has been asked yet.
		askedPermissions = null != askedPermissions ? askedPermissions : new HashSet<String>();
		return askedPermissions.contains(permission);
	}

	private static void markPermissionAsked(String permission) {
		SharedPreferences appPrefs = BaseApplication.getAppPrefs();
		Set<String> askedPermissions = appPrefs.getStringSet("permissionsAsked", null);
		// copy, the set returned by getStringSet must not be modified
		askedPermissions = null != askedPermissions ? new HashSet<String>(askedPermissions) : new HashSet<String>();
		askedPermissions.add(permission);

		SharedPreferences.Editor editor = appPrefs.edit();
		// The whole set is written back, replacing the stored one.
		editor.putStringSet("permissionsAsked", askedPermissions);
		editor.apply();
	}
}
