/*
 * Starts e-mail and file-share choosers and checks e-mail address format. The three e-mail methods
 * all end in startEmailChooser, where a title id of -1 stands for the default send_email string.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.aldevex.AppResources;

import java.io.File;
import java.util.regex.Pattern;

public class ShareUtils {
    public static void sendEmail(Context context, String emailAddress) {
        sendEmailWithChooserTitle(context, -1, emailAddress, null);
    }

    public static void sendEmailWithSubject(Context context, String emailAddress, String subject) {
        sendEmailWithChooserTitle(context, -1, emailAddress, subject);
    }

    public static void sendEmailWithChooserTitle(Context context, int titleResId, String emailAddress, String subject) {
        // Any id other than -1 is passed to getString unchanged.
        startEmailChooser(context, context.getString(titleResId == -1 ? AppResources.StringResources.send_email : titleResId), emailAddress, subject);
    }

    public static void startEmailChooser(Context context, String chooserTitle, String emailAddress, String subject) {
        // The address is inserted into the mailto URI without encoding.
        String uriStr = String.format("mailto:%s", emailAddress);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
        // A null or empty subject is left out of the intent.
        if(!TextUtils.isEmpty(subject)) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        Intent chooserIntent = Intent.createChooser(sendIntent, chooserTitle);
        context.startActivity(chooserIntent);
    }

    public static void shareFile(Context context, File pdfFile) {
        final String[] emailArray = {""};

        String title = context.getString(AppResources.StringResources.share_via);

        // The authority is the package name plus ".provider". It must match a FileProvider
        // declared for the app, or getUriForFile throws.
        Uri pdfUri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", pdfFile);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailArray);
        // The file name becomes the subject, and the body is empty.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, pdfFile.getName());
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        emailIntent.setType("application/pdf");
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, pdfUri);
        context.startActivity(Intent.createChooser(emailIntent, title));
    }

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile(".+@.*\\..{2,}");
        // Null or empty input returns false before any matching.
        return !TextUtils.isEmpty(email) && pattern.matcher(email).matches();
    }
}
