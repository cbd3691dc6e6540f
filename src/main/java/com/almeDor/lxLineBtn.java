/*
 * FrameLayout tab with a centred label and a 4 px line along its bottom edge. Every state change,
 * whether the selection or the colour pair, goes through refreshStyle. refreshStyle colours the
 * label and shows the line only while selected. The overridden setOnClickListener records the
 * listener so that setIsEnable can detach it and put it back.
 */
package com.almeDor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Text tab: the label takes the selected colour and an underline of that colour shows while
 * selected. Like lxBtn, disabling dims it and drops its click listener.
 */
public class lxLineBtn extends FrameLayout
{
	public static final String TAG = "lxLineBtn";

	public TextView label = null;
	public View line = null;
	public boolean selected = false;
	public boolean enabled = true;
	public int normalTextColor = 0xFF999999;
	public int selectedTextColor = 0xFF333333;
	public OnClickListener clickListener = null;

	public lxLineBtn(@NonNull Context context) {
		super(context);
		// initViews has to run before any refreshStyle, because refreshStyle dereferences label
		// and line.
		initViews(context);
	}

	public final void initViews(Context context)
	{
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		line = new View(context);
		// The line's height is fixed at 4 pixels and does not scale with the tab.
		addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 4, Gravity.BOTTOM));
		refreshStyle();
	}

	public void setText(String text)
	{
		label.setText(text);
	}

	public void setTextColors(int normalColor, int selectedColor)
	{
		normalTextColor = normalColor;
		selectedTextColor = selectedColor;
		refreshStyle();
	}

	public void setSel(boolean b)
	{
		selected = b;
		refreshStyle();
	}

	public boolean isChecked()
	{
		return selected;
	}

	@Override
	public void setOnClickListener(OnClickListener l)
	{
		super.setOnClickListener(l);
		clickListener = l;
	}

	public void setIsEnable(boolean b)
	{
		enabled = b;
		// super is called directly so that clickListener keeps the caller's listener while the
		// view has none.
		super.setOnClickListener(b ? clickListener : null);
		setAlpha(b ? 1 : 0.3f);
	}

	public final void refreshStyle()
	{
		label.setTextColor(selected ? selectedTextColor : normalTextColor);
		// The line is always coloured and only its visibility changes; INVISIBLE rather than GONE
		// keeps it in the layout.
		line.setBackgroundColor(selectedTextColor);
		line.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
	}
}
