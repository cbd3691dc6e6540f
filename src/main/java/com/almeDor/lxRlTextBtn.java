/*
 * FrameLayout row with a left label, a single-line value to its right and a 1 px divider pinned to
 * the bottom. setLayoutParams splits the width 35/65 and scales the side padding and the text size
 * from the height. Label and value are plain setters over their TextViews.
 */
package com.almeDor;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import unnamed.ViewFactory;

/**
 * A "label: value" row. Its children take no clicks, so a click listener set on the row gets
 * the row itself.
 */
public class lxRlTextBtn extends FrameLayout
{
	public static final String TAG = "lxRlTextBtn";

	public TextView labelView = null;
	public TextView valueView = null;

	public lxRlTextBtn(@NonNull Context context) {
		super(context);
		labelView = ViewFactory.createTextView(context, this, null, 0xFF333333, -1, null);
		valueView = ViewFactory.createTextView(context, this, null, 0xFF898989, 1, null);
		valueView.setSingleLine(true);
		// The divider keeps its own MATCH_PARENT layout params, so setLayoutParams below never
		// repositions it.
		ViewFactory.createLine(context, this, 0x30333333).setLayoutParams(
				new LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));
	}

	public void setLabel(String label)
	{
		labelView.setText(label);
	}

	public void setValue(String value)
	{
		valueView.setText(value);
	}

	/** The shown value, null when none is set. */
	public String getValue()
	{
		CharSequence text = valueView.getText();
		// Setting "" also reads back as null.
		return text.length() == 0 ? null : text.toString();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp)
	{
		super.setLayoutParams(lp);
		float w = lp.width, h = lp.height;
		if (w < 0 || h < 0) return;
		// For example, a 500 x 60 row gives pad 24: the label starts at x 24 and is 175 wide, the
		// value starts at x 199 and is 277 wide, and both use 21 px text.
		float pad = h * 0.4f;
		ViewFactory.setFrame(pad, 0, w * 0.35f, h, labelView);
		ViewFactory.setFrame(w * 0.35f + pad, 0, w * 0.65f - pad * 2, h, valueView);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.35f);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.35f);
	}
}
