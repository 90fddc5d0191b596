/*
 * A RadioGroup laid out horizontally that can list its RadioButton children in layout order.
 */
package com.gartalix.protech.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

/**
 * 橫向的 RadioGroup 頁籤
 */
public class FlatTabGroup extends RadioGroup {

	public FlatTabGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * 依順序回傳子項中的 RadioButton
	 */
	public ArrayList<RadioButton> getadioBtn() {
		ArrayList<RadioButton> list = new ArrayList<RadioButton>();
		for (int i = 0; i < getChildCount(); i++) {
			// Other child views are skipped, so a list index counts RadioButtons only and can
			// differ from the child index.
			if (getChildAt(i) instanceof RadioButton) {
				list.add((RadioButton) getChildAt(i));
			}
		}
		return list;
	}
}
