/*
 * Shrinks its text one pixel at a time until the whole string fits on one line within the view's
 * width less padding, never going above the size the view was created with. It refits whenever the
 * text changes and whenever the width changes.
 */
package com.gartalix.protech.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 文字縮小到一行放得下的 TextView
 */
public class FontFitTextView extends TextView {
	private float maxTextSize;

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The size from the layout attributes is the upper bound, so shorter text can grow back to
		// it.
		maxTextSize = getTextSize();
		setMaxLines(1);
	}

	private void refitText(String text, int width) {
		int available = width - getPaddingLeft() - getPaddingRight();
		// Before layout the width is 0, so nothing is fitted until onSizeChanged supplies a real
		// width.
		if (available <= 0) {
			return;
		}
		// Measuring on a copy leaves the view's own paint untouched during the search.
		Paint paint = new Paint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// The loop stops at 1 px even if the text still does not fit, so the size never reaches 0.
		while (size > 1 && paint.measureText(text) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		refitText(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			refitText(getText().toString(), w);
		}
	}
}
