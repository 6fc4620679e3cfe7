/*
 * Keeps a content view's bottom padding equal to the height covered below the window's visible
 * frame, so scrollable content can still reach its end while the soft keyboard is open. The
 * global-layout listener recomputes this on each layout of the decor view. Callers attach it with
 * addLayoutListener and detach it with removeLayoutListener. The static helpers hide or toggle the
 * keyboard for any view.
 */
package com.aldevex.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class KeyboardPaddingHelper {
    View decorView;
    View contentView;

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);

            int screenHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
            // Screen height minus the bottom of the visible frame. On a 1920 px screen with the
            // frame ending at 1100, this applies 820 px of padding; 0 means nothing covers the
            // bottom.
            int keypadHeight = screenHeight - r.bottom;

            if (keypadHeight != 0) {
                // keypad is open, put some bottom padding in to maintain scroll bounds
                if(contentView.getPaddingBottom() != keypadHeight) {
                    // Left, top and right padding are reset to 0 as well.
                    contentView.setPadding(0, 0, 0, keypadHeight);
                }
            } else {
                // keypad is closed, reset padding
                if(contentView.getPaddingBottom() != 0) {
                    contentView.setPadding(0, 0, 0, 0);
                }
            }
        }
    };

    public KeyboardPaddingHelper(Activity activity, View contentView) {
        this.decorView = activity.getWindow().getDecorView();
        this.contentView = contentView;
    }

    public void addLayoutListener() {
        // Below KITKAT nothing is attached, so the padding never changes there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public void removeLayoutListener() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    public static void hideKeyboard(View frame) {
        if (frame != null) {
            InputMethodManager keyboard = (InputMethodManager) frame.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the view's window token, so the view must be attached to a window for this to
            // have effect.
            keyboard.hideSoftInputFromWindow(frame.getWindowToken(), 0);
        }
    }

    public static void toggleKeyboard(View frame) {
        if (frame != null) {
            InputMethodManager keyboard = (InputMethodManager) frame.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // Shows the keyboard if it is hidden; otherwise hides it, unless it was shown
            // explicitly.
            keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
