/*
 * Two stacked TextViews in a FrameLayout, each registered with this view as its click listener, so
 * onClick can map the clicked view back to its index and forward that index. Layout happens in
 * setLayoutParams, which splits the given height into equal rows inset horizontally by indent.
 * setIdn must therefore come before the layout params to take effect.
 */
package com.almeDor;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import unnamed.ViewFactory;

/**
 * The help row's detail: two entries one above the other, indented like the row's text. A tap
 * on an entry reports its index (0 or 1).
 */
public class lxHelpItView extends FrameLayout implements View.OnClickListener
{
	public static final String TAG = "lxHelpItView";

	public interface OnHelpItemClickListener {
		void onHelpItemClicked(lxHelpItView view, int idx);
	}
	public OnHelpItemClickListener clickListener = null;

	public final TextView[] entries = new TextView[2];
	public float indent = 0;

	public lxHelpItView(@NonNull Context context) {
		super(context);
		for (int i = 0; i < entries.length; i++)
			entries[i] = ViewFactory.createTextView(context, this, null, 0xFF4C8CED, -1, this);
	}

	/** Applies at the next frame. */
	public void setIdn(float idn)
	{
		indent = idn;
	}

	public void setTexts(String first, String second)
	{
		entries[0].setText(first);
		entries[1].setText(second);
	}

	@Override
	public void onClick(View v)
	{
		for (int i = 0; i < entries.length; i++)
			if (v == entries[i] && clickListener != null) clickListener.onHelpItemClicked(this, i);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp)
	{
		super.setLayoutParams(lp);
		float w = lp.width, h = lp.height;
		// Negative sizes are MATCH_PARENT or WRAP_CONTENT markers rather than pixels, so no frames
		// are computed for them.
		if (w < 0 || h < 0) return;
		// For example, h 120 gives two 60 px rows with 27 px text, and indent 20 on w 400 leaves
		// each entry 360 px wide starting at x 20.
		float rowH = h / entries.length;
		for (int i = 0; i < entries.length; i++) {
			ViewFactory.setFrame(indent, rowH * i, w - indent * 2, rowH, entries[i]);
			entries[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, rowH * 0.45f);
		}
	}
}
