/*
 * Builds and launches an Android share chooser for inviting others to the app. shareAppWithTask
 * either starts a task when a customer short code is configured or calls shareAppWithMessages
 * directly. shareAppWithMessages picks a title and message from app config, string resources and
 * agent preferences, logs an analytics event, then calls launchShareChooser. launchShareChooser
 * queries the package manager for text/plain and text/html handlers and builds one explicit
 * labeled intent per exported target, choosing HTML, social or plain text per package. When no
 * targets resolve, it falls back to a single generic chooser.
 */
package com.aldevex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.agent.AgentMode;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.models.ShareContent;
import com.aldevex.tasks.ShareAppTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareHelper {

	private static final String LOG_TAG = "x";

	/**
	 * Shares the application, either by running the given task when a customer short code
	 * is configured, or through the share chooser otherwise.
	 * 
	 * @param context - The context
	 * @param shareAppTask - The task that will be used for sharing the application
	 * @param agentId - The agent's ID
	 * @param agentName - The agent's name
	 * @return false if the task was run, true if the share chooser was used.
	 */
	public static boolean shareAppWithTask(Context context, ShareAppTask shareAppTask, String agentId, String agentName) {
		AppConfig config = AppConfig.getInstance();
		// With a customer code the task fetches that customer's share text, and the chooser waits for it.
		if(!TextUtils.isEmpty(config.getString("mraCustomerShortCode"))){
			shareAppTask.execute();
			return false;
		}

		shareAppWithMessages(context, null, agentId, agentName);
		return true;
	}

	/**
	 * Share content counts as valid only when its text is non-empty. Valid content keeps its own
	 * texts and the generated message stays null. Otherwise both the mraShareAppUrl and AgencyName
	 * config values must be set, or the method logs a warning and returns without sharing.
	 */
	public static void shareAppWithMessages(Context context, ShareContent shareContent, String agentId, String agentName) {
		AppConfig config = AppConfig.getInstance();
		boolean isShareContentValid = shareContent != null && !TextUtils.isEmpty(shareContent.getText());
		String appUrl = config.getValue("mraShareAppUrl");
		String agencyName = config.getValue("AgencyName");

		if (!isShareContentValid && (TextUtils.isEmpty(appUrl) || TextUtils.isEmpty(agencyName))){
			Logger.warn(LOG_TAG, "There was an error sharing the app. Please check that brand.xml file for <mraShareAppUrl> and <AgencyName> are present and filled in.");
			return;
		}

		SharedPreferences prefs = BaseApplication.getAppPrefs();
		Resources resources = context.getResources();
		CharSequence message = null;
		// A blank content title, or no content at all, leaves this null so the default title
		// resource, formatted with the agency name, is used below.
		String title = isShareContentValid ? shareContent.getTitle() : null;

		Map<String,String> agentInfo = new HashMap<String,String>();
		// In agent mode the share URL is extended with the stored agentHostName preference, and
		// the agent's ID and name go into the analytics parameters. In consumer mode the parameter
		// map stays empty.
		if(AgentMode.isEnabled()){
			if (TextUtils.isEmpty(title)) {
				title = String.format(resources.getString(R.string.default_agent_share_title), agencyName, agentName);
			}

			if (!isShareContentValid) {
				// The host name is appended with no separator, and a missing preference appends
				// nothing.
				appUrl += prefs.getString("agentHostName", "");
				String agentShareMessageTemplate = config.getValue("mraShareAppAgentMessage");

				if(TextUtils.isEmpty(agentShareMessageTemplate)){
					agentShareMessageTemplate = String.format(resources.getString(R.string.default_agent_share_message), agencyName);
				}

				// TextUtils.concat joins the template and URL with no separator, so any space or
				// line break must be part of the template.
				message = TextUtils.concat(agentShareMessageTemplate, appUrl);
			}

			agentInfo.put("Agent ID", agentId);
			agentInfo.put("Agent Name", agentName);
		} else {
			if (TextUtils.isEmpty(title)) {
				title = String.format(resources.getString(R.string.default_share_title), agencyName);
			}

			if (!isShareContentValid) {
				String shareAppMessageTemplate = config.getValue("mraShareAppMessage");
				if(TextUtils.isEmpty(shareAppMessageTemplate)){
					shareAppMessageTemplate = String.format(resources.getString(R.string.default_share_message), agencyName);
				}

				message = TextUtils.concat(shareAppMessageTemplate, appUrl);
			}
		}

		// The label comes from AgentMode.isAgent, a separate call from the isEnabled check above,
		// and the agentInfo map is logged as the event's parameters.
		String eventLabel = AgentMode.isAgent() ? "agent sharing" : "consumer sharing";
		HsAnalytics.logEventWithLabelAndParams("menu", "send share this app", eventLabel, agentInfo);
		launchShareChooser(context, shareContent, title, message);
	}

	/**
	 * Launches the share chooser with one labeled intent per exported share target.
	 * 
	 * @param context - The context used to start the chooser
	 * @param shareContent - The content to share, may be null
	 * @param title - The subject of the share
	 * @param message - The text shared when there is no valid share content
	 */
	public static void launchShareChooser(Context context, ShareContent shareContent, String title, CharSequence message) {
		// Validity is recomputed here by the same rule, so a direct caller whose content has no
		// text gets the message argument instead.
		boolean isShareContentValid = shareContent != null && !TextUtils.isEmpty(shareContent.getText());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		List<ResolveInfo> resInfos = null;
		PackageManager pm = context.getPackageManager();

		if (pm != null) {
			// Flags of 0 return every activity that handles ACTION_SEND for text/plain. A null
			// package manager leaves the list null, which sends control to the fallback chooser
			// below.
			resInfos = pm.queryIntentActivities(intent, 0);
		}

		if (resInfos != null && !resInfos.isEmpty()) {
			// The HTML list comes from a second query for text/html handlers, while the fixed
			// SHARE_TARGET_PACKAGES list decides which packages receive the content's social text.
			List<String> htmlPackages = getHtmlSharePackages(context);
			List<String> sharePackages = Arrays.asList(SHARE_TARGET_PACKAGES);

			for (ResolveInfo resInfo : resInfos) {
				boolean exported = resInfo.activityInfo.exported;
				String pkgName = resInfo.activityInfo.packageName;
				String className = resInfo.activityInfo.name;
				// Non-exported activities cannot be started by another app's intent, so they are
				// skipped, as are entries missing a package or class name.
				if (!exported || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(className)) {
					continue;
				}

				String mimeType = isSupportedTarget(htmlPackages, pkgName) ? "text/html" : "text/plain";
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType(mimeType);
				shareIntent.setPackage(pkgName);
				// The explicit component pins each intent to one activity, so a package with
				// several share activities yields several entries.
				shareIntent.setComponent(new ComponentName(pkgName, className));

				// The subject is set only for packages in the HTML list, and never for
				// com.android.mms even when it appears there.
				if (shouldAttachSubject(htmlPackages, pkgName)) {
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				}

				// With valid content, buildShareText picks the per-package text. Otherwise every
				// target gets the same message, which is null if the caller passed none.
				CharSequence text = isShareContentValid ? buildShareText(pkgName, shareContent, htmlPackages, sharePackages) : message;
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				if (mimeType.equals("text/html")) {
					// The HTML extra prefers the content's raw HTML text and otherwise repeats the
					// text chosen above.
					shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, isShareContentValid && !TextUtils.isEmpty(shareContent.getHtmlText()) ? shareContent.getHtmlText() : text);
				}

				LabeledIntent li = new LabeledIntent(shareIntent, pkgName, resInfo.loadLabel(pm), resInfo.icon);
				intentList.add(li);
			}

			if (intentList.size() > 0) {
				// The last intent is the chooser's target, the rest are offered as initial intents.
				LabeledIntent li = intentList.remove(intentList.size() - 1);
				Intent titledIntent = Intent.createChooser(li, context.getString(R.string.share_via));
				// The remaining intents, in query order, are shown alongside the chooser's target.
				// With a single target this array is empty.
				titledIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
				// FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application
				// context, start the chooser.
				titledIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(titledIntent);
				return;
			}
		}

		// Fall back to a plain chooser when no share targets were collected
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// Here the subject is always attached and the content's plain text is used, without
		// per-package HTML or social variants.
		intent.putExtra(Intent.EXTRA_TEXT, isShareContentValid ? shareContent.getText() : message);

		Intent intentChooser = Intent.createChooser(intent, context.getString(R.string.share_via));
		intentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intentChooser);
	}

	/**
	 * Checks run in order: HTML text for packages in the HTML list, converted with Html.fromHtml,
	 * then social text for packages in SHARE_TARGET_PACKAGES, then plain text. For example, a
	 * package in both lists with non-empty HTML text gets the HTML version. String.valueOf
	 * flattens the result to a String, so spans from Html.fromHtml are dropped.
	 */
	private static CharSequence buildShareText(String packageName, ShareContent shareContent, List<String> htmlPackages,
											   List<String> sharePackages) {
		CharSequence text = null;

		if (!TextUtils.isEmpty(shareContent.getHtmlText()) && htmlPackages.contains(packageName)) {
			text = Html.fromHtml(shareContent.getHtmlText());
		} else if (!TextUtils.isEmpty(shareContent.getSocialText()) && sharePackages.contains(packageName)) {
			text = shareContent.getSocialText();
		} else {
			text = shareContent.getText();
		}

		return String.valueOf(text);
	}

	private static boolean isSupportedTarget(List<String> packages, String sharePackage) {
		return packages.contains(sharePackage);
	}

	private static boolean shouldAttachSubject(List<String> packages, String sharePackage) {
		if ("com.android.mms".equalsIgnoreCase(sharePackage)) {
			return false;
		}

		return packages.contains(sharePackage);
	}

	/**
	 * Package names are matched exactly and case-sensitively against each target's package in
	 * buildShareText to decide whether social text is used.
	 */
	protected static final String[] SHARE_TARGET_PACKAGES = new String[]{
			"com.facebook.katana", "com.twitter.android",
			"com.dotsandlines.carbon", "it.mvilla.android.fenix",
			"com.levelup.touiteur",
			"com.klinker.android.twitter_l",
			"com.mill_e.twitterwrapper", "org.mariotaku.twidere",
			"com.handmark.tweetcaster", "com.twidroid",
			"com.jv.materialfalcon", "com.aaplab.robird",
	};

	/**
	 * Returns the package name of every activity that handles ACTION_SEND with text/html, once per
	 * matching activity, so duplicates are possible and contains() tolerates them. The list is
	 * empty when the package manager is null or nothing resolves.
	 */
	private static List<String> getHtmlSharePackages(Context context) {
		List<String> shareTypes = new ArrayList<String>();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		List<ResolveInfo> resInfos = null;
		PackageManager pm = context.getPackageManager();

		if (pm != null) {
			resInfos = pm.queryIntentActivities(intent, 0);
		}

		if (resInfos != null && !resInfos.isEmpty()) {
			for (ResolveInfo activityInfo : resInfos) {
				String pkgName = activityInfo.activityInfo.packageName;
				shareTypes.add(pkgName);
			}
		}

		return shareTypes;
	}
}
