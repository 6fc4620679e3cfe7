/*
 * An EditText that takes its typeface from a font asset named in XML, keeps an enter action for
 * the keyboard, and renders text that contains tags as HTML.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.FontLoader;

public class CustomFontEditText extends EditText {

	@SuppressWarnings("unused")
	private static final String TAG = "CustomFontEditText";

	public CustomFontEditText(Context context) {
		super(context);
		applyCustomFont(context, null);
	}

	public CustomFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyCustomFont(context, attrs);
	}

	public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyCustomFont(context, attrs);
	}

	private void applyCustomFont(Context context, AttributeSet attrs) {
		// No font is loaded in the layout editor, and without XML attributes no font is named, so
		// the default typeface stays.
		if(isInEditMode()) {
			return;
		}
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
			String fontName = ta.getString(R.styleable.CustomFontTextView_fontName);
            Typeface typeface = FontLoader.loadFontFromAsset(context, fontName);
			if (typeface != null) {
				setTypeface(typeface);
			}
			ta.recycle();
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection inputConnection = super.onCreateInputConnection(outAttrs);

		// If the editor options suppress the enter action, that flag is cleared so the keyboard
		// can show its action key.
		boolean supportsDone = (outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0;

		if(!supportsDone) {
			outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		}

		return inputConnection;
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Null becomes empty, and the text is turned into a plain String, so any spans passed in
		// are dropped.
		String input = text == null ? "" : String.valueOf(text);
		// Anything shaped like a tag, even across lines, sends the text through Html.fromHtml;
		// e.g. "a <b>b</b>" shows bold, while "a < b" stays plain.
		if (input.matches("(?s).*\\<[^>]+>.*")) {
		    super.setText(Html.fromHtml(input), type);
		} else {
			super.setText(input, type);
		}
	}
}
