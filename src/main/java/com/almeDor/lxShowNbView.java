/*
 * Two stacked white TextViews: the number with its unit in the top 60% of the height and a caption
 * in the bottom 40%. setNumber and setText only change the text, while sizes and positions come
 * from setLayoutParams.
 */
package com.almeDor;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import unnamed.ViewFactory;

/** A big number with its unit over a small caption. */
public class lxShowNbView extends FrameLayout
{
	public static final String TAG = "lxShowNbView";

	public TextView numberView = null;
	public TextView captionView = null;

	public lxShowNbView(@NonNull Context context) {
		super(context);
		numberView = ViewFactory.createTextView(context, this, null, 0xFFFFFFFF, 0, null);
		captionView = ViewFactory.createTextView(context, this, null, 0xFFFFFFFF, 0, null);
	}

	/** A null unit shows the number alone. */
	public void setNumber(String number, String unit)
	{
		// For example, "12.5" with "km" shows as "12.5 km".
		numberView.setText(unit == null ? number : number + " " + unit);
	}

	public void setText(String caption)
	{
		captionView.setText(caption);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp)
	{
		super.setLayoutParams(lp);
		float w = lp.width, h = lp.height;
		// Negative sizes are MATCH_PARENT or WRAP_CONTENT markers, so no layout is done.
		if (w < 0 || h < 0) return;
		ViewFactory.setFrame(0, 0, w, h * 0.6f, numberView);
		ViewFactory.setFrame(0, h * 0.6f, w, h * 0.4f, captionView);
		// Text is sized from the height alone: a 100 px tall view gets 40 px numbers and 22 px
		// captions.
		numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.4f);
		captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.22f);
	}
}
