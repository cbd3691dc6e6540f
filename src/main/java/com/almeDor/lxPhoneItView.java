/*
 * FrameLayout holding one TextView preset to a string resource and aligned top-start.
 * setLayoutParams places the text inset by indent from both sides and by a twelfth of the height
 * at top and bottom. setIdn therefore has to be called before the layout params are set.
 */
package com.almeDor;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mjx.mdrone.R;

import unnamed.ViewFactory;

/** The contact row's detail: the contact text, indented like the row's text. */
public class lxPhoneItView extends FrameLayout
{
	public static final String TAG = "lxPhoneItView";

	public TextView textView = null;
	public float indent = 0;

	public lxPhoneItView(@NonNull Context context) {
		super(context);
		textView = ViewFactory.createTextView(context, this, context.getString(R.string.center_phone_txt), 0xFF898989, -1, null);
		textView.setGravity(Gravity.START | Gravity.TOP);
	}

	/** Applies at the next frame. */
	public void setIdn(float idn)
	{
		indent = idn;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp)
	{
		super.setLayoutParams(lp);
		float w = lp.width, h = lp.height;
		// Negative sizes are layout markers, so nothing is placed.
		if (w < 0 || h < 0) return;
		// h is six rows; the text is sized like one row's.
		ViewFactory.setFrame(indent, h / 12, w - indent * 2, h - h / 6, textView);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 6 * 0.35f);
	}
}
