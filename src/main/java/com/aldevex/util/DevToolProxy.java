/*
 * Holds a process-wide proxy setting that hidden dialogs edit and other code reads through the
 * static getters. attachDebugTouchListener sends a view's touches into a MultiTapDetector. After
 * enough multi-finger taps it shows a dialog with the base URL, the chat URL and the signed-in
 * user, and that dialog's neutral button opens the proxy editor. Saving the editor writes the
 * static host, port and socket factory; clearing it resets them to null, -1 and null. Readers
 * should check isProxyConfigured before using the getters, since it is true only when all three
 * are set.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ChatService;
import com.aldevex.favorites.SessionManager;
import com.aldevex.config.AppConfig;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Hidden developer tool. A repeated multi-finger tap on a view shows the base URLs in use and lets a proxy
 * host and port be configured, together with an SSL socket factory that checks certificates as usual.
 */
public class DevToolProxy {
    /**
     * Shared static state, written only by the proxy dialog's Save and Clear buttons; -1 marks an
     * unset port.
     */
    static String proxyHost;
    static int proxyPort = -1;
    /**
     * Null when no proxy is set, or when createProxySocketFactory failed on the last save.
     */
    static SSLSocketFactory proxySocketFactory;

    /**
     * The listener captures the context and uses it to build both dialogs, so the context must be
     * able to show an AlertDialog. Any touch listener already set on the view is replaced.
     */
    public static void attachDebugTouchListener(final Context context, View view) {
        MultiTapDetector detector = new MultiTapDetector(new MultiTapListener() {
            @Override
            public void onMultiTap() {
                // A null context makes the tap sequence do nothing, though the count is still
                // reset by the detector.
                if(context != null) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle("Base URLs");
                    dialog.setMessage(buildBaseUrlInfo());
                    dialog.setPositiveButton("Close", null);
                    dialog.setNeutralButton("Proxy Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showProxyDialog(context);
                        }
                    });
                    // Not cancelable, so the dialog closes only through its Close or Proxy
                    // Settings buttons.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's return value decides whether this touch is consumed; see
                // handleTouch.
                return detector.handleTouch(event);
            }
        });
    }

    /**
     * All three values must be set. For example, after a save with an empty host field the port
     * and factory are set, but this still returns false.
     */
    public static boolean isProxyConfigured() {
        return !TextUtils.isEmpty(proxyHost) && proxyPort != -1 && proxySocketFactory != null;
    }

    /**
     * Not guarded by isProxyConfigured, so after Clear this yields "null:-1".
     */
    public static String getProxyAddress() {
        return proxyHost + ":" + proxyPort;
    }

    public static String getProxyHost() {
        return proxyHost;
    }

    public static int getProxyPort() {
        return proxyPort;
    }

    public static SSLSocketFactory getProxySocketFactory() {
        return proxySocketFactory;
    }

    static void showProxyDialog(final Context context) {
        int colorPrimaryDark = ContextCompat.getColor(context, AppResources.ColorResources.primary_color_dark);

        int padding = context.getResources().getDimensionPixelSize(AppResources.DimensionResources.normal_padding);

        LinearLayout containerLayout = new LinearLayout(context);
        containerLayout.setPadding(padding, padding, padding, padding);
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewParams.bottomMargin = padding;

        final EditText hostEditText = new EditText(context);
        hostEditText.setLayoutParams(viewParams);
        hostEditText.setHint("IP Address");
        // The raw input type only brings up a numeric keyboard with a decimal point for typing an
        // address; Save accepts whatever text the field holds.
        hostEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        hostEditText.getBackground().setColorFilter(colorPrimaryDark, PorterDuff.Mode.SRC_IN);
        // Prefills the current values so the dialog edits them instead of starting blank; a null
        // host leaves the field empty.
        hostEditText.setText(proxyHost);
        CalligraphyUtils.applyFontToTextView(hostEditText, Typeface.DEFAULT);

        final EditText portEditText = new EditText(context);
        portEditText.setLayoutParams(viewParams);
        portEditText.setHint("Port Number");
        portEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        portEditText.getBackground().setColorFilter(colorPrimaryDark, PorterDuff.Mode.SRC_IN);
        // The unset sentinel -1 is shown as an empty field rather than as "-1".
        portEditText.setText(((proxyPort == -1) ? "" : ("" + proxyPort)));
        CalligraphyUtils.applyFontToTextView(portEditText, Typeface.DEFAULT);

        TextView statusTextView = new TextView(context);
        String statusStr = "Proxy Enabled? " + (isProxyConfigured());
        SpannableString spannableStatusStr = new SpannableString(statusStr);
        // Only the true/false part after the label is colored, with one of two fixed colors chosen
        // by the current state.
        spannableStatusStr.setSpan(new ForegroundColorSpan(isProxyConfigured() ?
                        -12345273 : -1754827),
                "Proxy Enabled? ".length(), statusStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        statusTextView.setText(spannableStatusStr);
        CalligraphyUtils.applyFontToTextView(statusTextView, Typeface.DEFAULT);

        containerLayout.addView(hostEditText);
        containerLayout.addView(portEditText);
        containerLayout.addView(statusTextView);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Proxy Settings");
        dialog.setView(containerLayout);
        dialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // The port is parsed first. An empty or non-numeric field shows a toast and
                    // returns before any field changes, so host and factory keep their old values.
                    int newPort = Integer.parseInt(portEditText.getText().toString());
                    proxyPort = newPort;
                } catch (NumberFormatException ignored) {
                    Toast.makeText(context, "Invalid port number", Toast.LENGTH_LONG).show();
                    return;
                }
                proxyHost = hostEditText.getText().toString();
                // A new factory is created on every save. If creation fails it is null, and
                // isProxyConfigured becomes false even though host and port are stored.
                proxySocketFactory = createProxySocketFactory();
                Toast.makeText(context, "Using proxy: " + proxyHost + ":" + proxyPort, Toast.LENGTH_LONG).show();
            }
        });
        dialog.setNegativeButton("Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Resets to the same sentinels the fields start with, so isProxyConfigured becomes
                // false.
                proxyHost = null;
                proxyPort = -1;
                proxySocketFactory = null;
                Toast.makeText(context, "Cleared proxy settings", Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }

    /**
     * Builds the text for the first dialog. The chat line reads "N/A" unless the mraEnableChat
     * config flag is true, in which case ChatService supplies the URL.
     */
    static String buildBaseUrlInfo() {
        AppConfig appConfig = AppConfig.getInstance();

        String msg = "";
        msg += "Base URL:\n" + BaseApplication.getBaseMraUrl();
        msg += "\n\n";
        msg += "Chat URL:\n" + (appConfig.getBoolean("mraEnableChat") ?
                ChatService.getBaseUrl() : "N/A");
        msg += "\n\n";
        msg += "Logged in as:\n" + SessionManager.getUsername();
        msg += "\n";
        return msg;
    }

    static SSLSocketFactory createProxySocketFactory() {
        try {
            // An SSL factory that checks the server's certificates with the platform's trusted ones
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust manager arrays make init fall back to the platform defaults; any
            // exception is printed and the method returns null.
            sc.init(null, null, new SecureRandom());

            return sc.getSocketFactory();
        } catch(Exception ex) { ex.printStackTrace(); }

        return null;
    }

    /**
     * Callback that MultiTapDetector fires once the tap threshold is reached.
     */
    static interface MultiTapListener {
        void onMultiTap();
    }

    /**
     * Counts multi-finger pointer-down events. Each detector keeps its own state, so every
     * attached view counts separately.
     */
    static class MultiTapDetector {
        int tapCount = 0;
        /**
         * Event time of the first tap in the current window, not of the latest tap; 0 means no
         * window is open.
         */
        long lastTapTime = 0;

        MultiTapListener listener;

        public MultiTapDetector(MultiTapListener listener) {
            this.listener = listener;
        }

        public boolean handleTouch(MotionEvent event) {
            // Returning true for one-pointer events, ACTION_DOWN included, claims the gesture, so
            // the later pointer-down events of that gesture are delivered here.
            if(event.getPointerCount() == 1) {
                // single-finger
                return true;
            }

            // multi-finger
            if (event.getPointerCount() > 1 && event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                // taps older than this window start a new count
                int tapWindowMillis = 2250;
                Logger.d("DevToolUtil", "Last event time: " + lastTapTime +
                        " - " + event.getEventTime() + " > " + tapWindowMillis + " = " +
                        (event.getEventTime() - lastTapTime > tapWindowMillis) + " (" + tapCount + ")");

                // The window is measured from the first tap. With taps at 0, 500 and 2300 ms, the
                // 2300 ms tap restarts the count at 1, even though the tap before it was recent.
                if (lastTapTime == 0 || event.getEventTime() - lastTapTime > tapWindowMillis) {
                    tapCount = 0;
                    lastTapTime = event.getEventTime();
                }
                tapCount++;

                // Fires on the eighth counted tap, for example eight second-finger touches within
                // 2250 ms of the first. Resetting both fields makes the next tap open a fresh
                // window.
                if(listener != null && tapCount > 7) {
                    listener.onMultiTap();
                    tapCount = 0;
                    lastTapTime = 0;
                }
            }
            // Counted taps and multi-finger events other than pointer-down are not consumed.
            return false;
        }
    }
}
