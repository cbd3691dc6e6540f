/*
 * A Button that keeps a selected flag with separate background resources and text colours for each
 * state, and restyles itself when that flag changes. The setters store new resources and then go
 * through setSel, which stamps selectedTime and calls setMode, which calls refreshStyle with
 * modeFlag choosing an instant or transitioned background. setEnable swaps the click listener in
 * and out using the copy kept by setOnClickListener, and dims the button.
 */
package com.almeDor;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.ViewUtils;

public class lxBtn extends Button
{
	public static final String TAG="lxBtn";
	public Context context = null;
	public lxBtn(@NonNull Context context) {
		super(context);
		this.context = context;
	}
	public lxBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	public lxBtn(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}



	public void  setSelWithBackgrounds( boolean sel ,int n_backid,int s_backid)
	{
		// Nothing happens when the state and both ids already match, so repeated calls with the
		// same values do not restart a transition.
		if((selected != sel ) || (normalBackground != n_backid) || (selectedBackground != s_backid) )
		{
			normalBackground = n_backid;
			selectedBackground = s_backid;
			setSel(sel);
		}
	}

	public void	setSelWithBackgroundsAndMode( boolean sel , boolean  mod , int  n_backid,int s_backid)
	{
		if((selected == sel ) && (normalBackground == n_backid) && (selectedBackground == s_backid) )
			return ;
		normalBackground = n_backid;
		selectedBackground = s_backid;
		modeFlag = mod;
		setSel(sel);
	}
	public void	setSelWithTextColors( boolean sel , boolean mod , int normalColor,int selectedColor)
	{
		// All-caps is switched off so the label is drawn as given.
		setAllCaps(	false);
		modeFlag = mod;
		normalTextColor = normalColor;
		selectedTextColor = selectedColor;
		setSel(sel);
	}
	public  void setTextAndSel(boolean sel , boolean mod ,String text , int n_color,int s_color)
	{
		setText(text);
		setSelWithTextColors(sel,mod,n_color,s_color);
	}


	/**
	 * instant picks between setting the background at once and passing both resource ids to
	 * ViewUtils.transitionBackground. Backgrounds are left alone while both ids are 0, and text
	 * colour is applied only when there is text.
	 */
	public final void refreshStyle(boolean instant)
	{
		if (selectedBackground != 0 || normalBackground != 0) {
			if (instant)
				setBackgroundResource(selected ? selectedBackground : normalBackground);
			else
				ViewUtils.transitionBackground(context,this	, selected ? selectedBackground : normalBackground ,
					selected ? normalBackground : selectedBackground );
		}
		if (!TextUtils.isEmpty(getText()))
			setTextColor(selected ? selectedTextColor : normalTextColor);
	}
	public boolean selected = false;
	public boolean modeFlag = false;
	public boolean enabled = true;

	public int normalBackground = 0;
	public int selectedBackground = 0;

	public long    selectedTime = 0;


	public boolean pending = false;
	public Object tag = null;







	public  int normalTextColor = 0;
	public  int selectedTextColor = 0;

	public OnClickListener clickListener = null;

	public @Override
	void  setOnClickListener(View.OnClickListener  l)
	{
		super.setOnClickListener(l);
			// The listener is kept here so setEnable can put it back after clearing it.
			clickListener = l;
	}

	public void   setEnable(boolean b)
	{
		enabled = b;
		// Disabling removes the listener from the Button itself while clickListener still holds
		// it; the view is drawn at 30% opacity.
		super.setOnClickListener(b?clickListener:null);
		setAlpha(b?1:0.3f);
		// Enabling restyles instantly; disabling goes through refreshStyle's transition path.
		refreshStyle( b );
	}
	public  boolean getIsEnable()
	{
		return enabled ;
	}
	/**
	 * The mode flag becomes refreshStyle's instant argument, choosing a direct background set over
	 * a transition.
	 */
	public void  setMode(boolean b)
	{
		modeFlag = b;
		refreshStyle( b );
	}
	public void  setSel(boolean b)
	{
		selected = b;
		if(b)
		{
			// selectedTime holds the wall-clock millisecond of the last selection and 0 while
			// unselected.
			selectedTime = System.currentTimeMillis();
		}
		else
		{
			selectedTime = 0 ;
		}
		// The flag and timestamp are stored even when context is null, but no restyle happens
		// then.
		if(context == null)
			return;
		setMode(modeFlag);
	}

	public  boolean getSel()
	{
		return selected ;
	}
	public boolean toggleSel()
	{
		// The flip happens here and setSel stores the same value again, also updating selectedTime
		// and the style.
		selected = !selected;
		setSel(selected);
		return selected;
	}
}
