/*
 * FrameLayout row holding an icon, an lxInputView and a 1 px bottom line. The constructor creates
 * the children; setup sets the icon, keyboard type and hint; setText and getText go straight to
 * the edit field. All positions and the text size are derived from the size passed to
 * setLayoutParams, so the row lays out only once it is given exact pixel dimensions.
 */
package com.almeDor;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import unnamed.ViewFactory;

/**
 * An input row: an icon at the left, the edit field (lxInputView) beside it and a thin line
 * under both.
 */
public class lxIptView extends FrameLayout
{
	public static final String TAG = "lxIptView";

	public ImageView iconView = null;
	public lxInputView inputView = null;
	public View line = null;

	public lxIptView(@NonNull Context context) {
		super(context);
		iconView = ViewFactory.createImageView(context, this, 0, true);
		inputView = new lxInputView(context);
		addView(inputView);
		inputView.setTextColor(0xFF333333);
		inputView.setHintTextColor(0xFF999999);
		line = ViewFactory.createLine(context, this, 0x80333333);
		setBackgroundColor(0xFFFFFFFF);
	}

	public void setup(int iconRes, lxInputView.InputType type, String hint)
	{
		iconView.setImageResource(iconRes);
		inputView.setType(type);
		inputView.setHint(hint);
	}

	/** 0 is transparent. */
	public void setIptBackgroundColor(int color)
	{
		setBackgroundColor(color);
	}

	public void setText(String text)
	{
		inputView.setText(text);
	}

	public String getText()
	{
		return inputView.getString();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp)
	{
		super.setLayoutParams(lp);
		float w = lp.width, h = lp.height;
		// MATCH_PARENT and WRAP_CONTENT are negative, so they skip layout and leave the children
		// where they were.
		if (w < 0 || h < 0) return;
		// The icon is an h×h square with a fifth of h inset; the field takes the rest.
		ViewFactory.setFrame(h * 0.2f, h * 0.2f, h * 0.6f, h * 0.6f, iconView);
		// For example, a 400 x 60 row puts a 36 px icon at (12, 12), the field at x 60 with width
		// 340, the line at y 59, and uses 24 px text.
		ViewFactory.setFrame(h, 0, w - h, h, inputView);
		ViewFactory.setFrame(0, h - 1, w, 1, line);
		inputView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.4f);
	}
}
