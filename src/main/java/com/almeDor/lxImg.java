/*
 * ImageView that swaps between two drawable resources on setSel and can be disabled by detaching
 * its click listener. The overridden setOnClickListener remembers the listener so that
 * setEnable(true) can reattach it. setImages should supply both resource ids before setSel is
 * relied on, since an id of 0 shows no image.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Two-state image button, the ImageView twin of lxBtn: it shows the normal or the selected image,
 * and setEnable(false) dims it and drops the click.
 */
public class lxImg extends ImageView
{
	public static final String TAG = "lxImg";

	public int mode = 0;          // a caller's state, not drawn
	public boolean on = false;    // a caller's flag, not drawn
	public int userData = 0;

	public boolean selected = false;
	public boolean enabled = true;
	public int normalImage = 0;
	public int selectedImage = 0;
	public OnClickListener clickListener = null;

	public lxImg(@NonNull Context context) {
		super(context);
	}
	public lxImg(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImages(boolean sel, int normalRes, int selectedRes)
	{
		normalImage = normalRes;
		selectedImage = selectedRes;
		setSel(sel);
	}

	public void setSel(boolean b)
	{
		selected = b;
		// The image shown follows selected on every call, even when the state does not change.
		setImageResource(selected ? selectedImage : normalImage);
	}

	public boolean getSel()
	{
		return selected;
	}

	/**
	 * Keeps the listener so setEnable can detach it and later restore it.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l)
	{
		super.setOnClickListener(l);
		clickListener = l;
	}

	public void setEnable(boolean b)
	{
		enabled = b;
		// super is called directly so that clickListener still holds the caller's listener while
		// the view has none; disabling and then re-enabling restores it.
		super.setOnClickListener(b ? clickListener : null);
		setAlpha(b ? 1 : 0.3f);
	}
}
