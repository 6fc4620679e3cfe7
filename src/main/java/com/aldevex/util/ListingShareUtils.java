/*
 * Builds share, e-mail and map intents for a HomeAnnotation listing. createShareChooser is the
 * core: it asks the package manager for every activity that accepts plain-text shares and builds
 * one explicit intent per activity. Only packages that also accept text/html get HTML text, a
 * subject and the built listing summary. getShareIntent and getEmailIntent log an analytics event
 * and wrap createShareChooser, and getEmailIntent then adds a recipient to every target. Both
 * chooser paths add FLAG_ACTIVITY_NEW_TASK, which the callers here need because they pass the
 * application context.
 */
package com.aldevex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.search.HomeAnnotation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ListingShareUtils extends ShareHelper {
    /**
     * Packages listed here never get the text/html type or EXTRA_HTML_TEXT, even when they accept
     * HTML; matching ignores case.
     */
    protected static final String[] excludedPackages = { "com.microsoft.office.outlook" };

    public static Intent getMapsIntent(HomeAnnotation homeAnnotation) {
        // Stays null if location permission is denied, which drops the start point from the map
        // URL.
        Location lastLocation = null;
        try {
            LocationProvider locationProvider = new LocationProvider(BaseApplication.getInstance());
            lastLocation = locationProvider.getLastLocation();
        } catch(PermissionDeniedException ignored) { }

        try {
            // map intent
            String addrStr = String.format("%s, %s, %s", homeAnnotation.getAddress(), homeAnnotation.getCity(), homeAnnotation.getState());
            // Locale.US keeps a decimal point in the coordinates whatever the device locale. With
            // a location the URL carries saddr as latitude,longitude with six decimals plus the
            // encoded destination; without one it carries only daddr. For example, "12 Main St,
            // Austin, TX" encodes to "12+Main+St%2C+Austin%2C+TX".
            String mapUrl = lastLocation != null ?
                    String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%s",
                            lastLocation.getLatitude(), lastLocation.getLongitude(), URLEncoder.encode(addrStr, "utf-8")) :
                    String.format("http://maps.google.com/maps?daddr=%s", URLEncoder.encode(addrStr, "utf-8"));

            return new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 encoding is unsupported, so callers can receive null.
        return null;
    }

    public static Intent getShareIntent(HomeAnnotation homeAnnotation) {
        AppConfig appConfig = AppConfig.getInstance();
        String mlsNum = homeAnnotation.getMlsNumber();

        String subject;
        if(appConfig.isEmailShareEnabled()) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, homeAnnotation.getListingTitle() + "(MLS#: " + mlsNum + ")");
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(homeAnnotation.getShareText(true)));

            if (!appConfig.isShareSubjectEnabled()) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            }
            String action = "SentEmailWithListingDetails";
            // Both branches log a share event, but only this branch tags it as email with a named
            // action.
            HsAnalytics.logAnnotatedEvent("ldp", "share property", "email", action, null, homeAnnotation);
            subject = appConfig.isShareSubjectEnabled() ? homeAnnotation.getListingTitle() + "(MLS#: " + mlsNum + ")" : null;
            return createShareChooser(BaseApplication.getInstance(), subject, homeAnnotation);
        } else {
            HsAnalytics.logAnnotatedEvent("ldp", "share property", null, null, null, homeAnnotation);
            // The subject here has a space before "(MLS#", unlike the email branch; it is null
            // when subjects are disabled.
            subject = appConfig.isShareSubjectEnabled() ? homeAnnotation.getListingTitle() + " (MLS#: " + mlsNum + ")" : null;
            return createShareChooser(BaseApplication.getInstance(), subject, homeAnnotation);
        }
    }

    public static Intent getEmailIntent(HomeAnnotation homeAnnotation, String emailAddress, boolean shouldReportEvent) {
        AppConfig appConfig = AppConfig.getInstance();

        if(shouldReportEvent) {
            String action = "SentEmailWithListingDetails";
            HsAnalytics.logAnnotatedEvent("ldp", "share property", "email", action, null, homeAnnotation);
        }
        // An empty subject, not null, when the subject setting is off.
        String subject = appConfig.isShareSubjectEnabled() ? "Quick question for you" : "";
        Intent chooser = createShareChooser(BaseApplication.getInstance(), subject, homeAnnotation);
        // Each target that the chooser offers is addressed to the recipient.
        Parcelable[] otherTargets = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        for (Parcelable target : otherTargets != null ? otherTargets : new Parcelable[0]) {
            ((Intent) target).putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
        }
        ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
        return chooser;
    }

    /**
     * Builds a plain-text or HTML summary: headline, MLS number, beds, baths, square feet and year
     * built, then the listing URL. A null annotation yields an empty builder, and empty values
     * print "N/A".
     */
    private static StringBuilder buildListingText(HomeAnnotation homeAnnotation, boolean isHtmlFormat) {
        StringBuilder message = new StringBuilder();
        if(homeAnnotation == null) {
            return message;
        }

        String listingUrl = homeAnnotation.getListingUrl();

        message.append(homeAnnotation.getHeadline());
        message.append(isHtmlFormat ? "<br>" : "\n");
        message.append("MLS #: ").append(valueOrNA(homeAnnotation.getMlsNumber())).append(isHtmlFormat ? "<br>" : "\n");
        message.append("BD: ").append(valueOrNA(String.valueOf(homeAnnotation.getBedrooms()))).append(isHtmlFormat ? "<br>" : "\n");
        message.append("BA: ").append(valueOrNA(String.valueOf(homeAnnotation.getBathrooms()))).append(isHtmlFormat ? "<br>" : "\n");
        message.append("SF: ").append(valueOrNA(homeAnnotation.getSquareFeet())).append(isHtmlFormat ? "<br>" : "\n");
        message.append("YB: ").append(valueOrNA(String.valueOf(homeAnnotation.getYearBuilt())));
        message.append(isHtmlFormat ? "<br><br>" : "\n\n");
        message.append("To view this home, visit the link below:");
        if(isHtmlFormat) {
            // In HTML the URL is both the link target and the text that follows.
            message.append("\n<br><a href=\"").append(listingUrl).append("\">");
        } else {
            message.append("\n");
        }
        message.append(listingUrl);

        Logger.d("ListingUtils", "Html: " + message.toString());
        return message;
    }

    private static String valueOrNA(String text) {
        return TextUtils.isEmpty(text) ? "N/A" : text;
    }

    /**
     * A null PackageManager, no resolved activities, or no activity that passes the filter all
     * fall through to a single generic text/plain chooser at the end.
     */
    public static Intent createShareChooser(Context context, String subject, HomeAnnotation homeAnnotation) {
        Intent targets = new Intent(Intent.ACTION_SEND);
        targets.setType("text/plain");

        List<LabeledIntent> sendingIntents = new ArrayList<LabeledIntent>();

        //Get all activities that can resolve the specified intent
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            List<ResolveInfo> resInfos = pm.queryIntentActivities(targets, 0);
            if (resInfos != null && !resInfos.isEmpty()) {
                List<String> htmlSupportedPackages = getHtmlSharePackages(context);
                List<String> supportedPackages = Arrays.asList(ShareHelper.SHARE_TARGET_PACKAGES);

                // create share intents for each resolved activity
                for (final ResolveInfo res : resInfos) {
                    final boolean exported = res.activityInfo.exported;
                    final String packageName = res.activityInfo.packageName;
                    final String activityName = res.activityInfo.name;
                    // Non-exported activities cannot be launched by an explicit intent from
                    // another app, and targets without a package or activity name cannot be
                    // addressed, so both are skipped.
                    if (exported && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(activityName)) {
                        final boolean isSupportedPackage = isSupportedTarget(htmlSupportedPackages, packageName);
                            final Intent targetIntent = new Intent(Intent.ACTION_SEND);
                            targetIntent.setType((isSupportedPackage) ? "text/html" : "text/plain");
                            targetIntent.setPackage(packageName);
                            // setComponent makes the intent explicit, so choosing it launches
                            // exactly this activity.
                            targetIntent.setComponent(new ComponentName(packageName, activityName));

                            CharSequence messageText;
                            // shouldAttachSubject ignores excludedPackages. So an excluded package
                            // that accepts HTML gets the text/plain type yet still receives the
                            // subject and the plain-text summary here.
                            if(shouldAttachSubject(htmlSupportedPackages, packageName)) {
                                targetIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                messageText = buildListingText(homeAnnotation, isSupportedPackage);
                                if(isSupportedPackage) {
                                    messageText = Html.fromHtml(messageText.toString());
                                }
                            } else {
                                // Other targets get the annotation's own share text with the HTML
                                // tags removed.
                                messageText = Html.fromHtml(homeAnnotation.getShareText(false)).toString();
                            }

                            targetIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                            if(isSupportedPackage) {
                                // HTML targets also get an HTML version in EXTRA_HTML_TEXT, taken
                                // from the same source as the text chosen above.
                                targetIntent.putExtra(Intent.EXTRA_HTML_TEXT, shouldAttachSubject(htmlSupportedPackages, packageName)
                                        ? buildListingText(homeAnnotation, true).toString() : homeAnnotation.getShareText(true));
                            }

                            // Labeled with the activity's own label and icon, so the chooser shows
                            // it like a normal entry.
                            LabeledIntent labeledTargetIntent = new LabeledIntent(targetIntent,
                                    packageName, res.loadLabel(pm), res.icon);

                            sendingIntents.add(labeledTargetIntent);
                    }
                }

                //If at least one target exists allow to show them
                if (sendingIntents.size() > 0) {
                    // createChooser needs one base intent, so the last target becomes the base and
                    // the rest go into EXTRA_INITIAL_INTENTS. With three targets, the third is the
                    // base and the first two are extras.
                    Intent chooserIntent = Intent.createChooser(sendingIntents.remove(sendingIntents.size()-1), context.getString(AppResources.StringResources.share_via));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, sendingIntents.toArray(new Parcelable[sendingIntents.size()]));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    return chooserIntent;
                }
            }
        }

        //No targets exist so send the listing as generic text
        targets.putExtra(Intent.EXTRA_SUBJECT, subject);
        targets.putExtra(Intent.EXTRA_TEXT, homeAnnotation.getShareText(false));
        Intent chooserIntent = Intent.createChooser(targets, context.getString(AppResources.StringResources.share_via));
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooserIntent;
    }

    private static boolean isSupportedTarget(List<String> htmlPackages, String currentPackage) {
        // exclude any listed packages
        for(String excludedPackage : excludedPackages) {
            // The exclusion check runs first; the HTML list check below is case-sensitive.
            if(excludedPackage.equalsIgnoreCase(currentPackage)) {
                return false;
            }
        }
        // remaining packages qualify if they accept html
        return htmlPackages.contains(currentPackage);
    }

    private static boolean shouldAttachSubject(List<String> htmlPackages, String currentPackage) {
        // MMS never gets the subject or the built summary, even when it accepts HTML.
        return !"com.android.mms".equalsIgnoreCase(currentPackage) && htmlPackages.contains(currentPackage);

    }

    private static List<String> getHtmlSharePackages(Context context) {
        final List<String> packages = new ArrayList<String>();

        final Intent htmlShareIntent = new Intent(Intent.ACTION_SEND);
        htmlShareIntent.setType("text/html");
        final PackageManager pm = context.getPackageManager();
        if(pm != null) {
            List<ResolveInfo> htmlResolvers = pm.queryIntentActivities(htmlShareIntent, 0);
            if(htmlResolvers != null && !htmlResolvers.isEmpty()) {
                // add all packages we can send html to into array
                for(ResolveInfo resolver : htmlResolvers) {
                    // A package is added once for each HTML-capable activity, so duplicates are
                    // possible; callers only test membership.
                    packages.add(resolver.activityInfo.packageName);
                }
            }
        }
        return packages;
    }
}
