/*
 * A menu row with a background, a left icon, a title, a right arrow and a thin underline, all laid
 * out from the height given in setLayoutParams. Selection rotates the arrow 90 degrees and
 * switches the title between two colours set by setItem. Touch handling counts move events between
 * down and up: the title turns a highlight colour on down, and on up the click listener fires only
 * if fewer than 18 moves were seen.
 */
package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.mdrone.R;

import unnamed.ViewUtils;

public class lxCenterItemView extends FrameLayout
{
	public static final String TAG="lxStoreView";
	public Context context = null;
	public ImageView	background = null;
	public ImageView	iconView = null;
	public TextView	titleText = null;
	public ImageView arrowView = null;
	public float 	textScale = 0.35f;
	public float  inset = 0;
	public FrameLayout  underLine = null;
	public void	setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);
		float w =params.width;
		float h = params.height;
		if(w <0 || h <0)
			return ;
		// inset is a quarter of the height and only indents both ends of the underline; getIdn
		// returns it.
		inset = 0.25f * h;
		float ysp = 0;
		ViewUtils.setFrame(0,ysp,w, h,background);
		// The icon and arrow are squares of side h and the title fills the space between them.
		// Example: w 400 and h 60 put the icon at 0, the title at 60 with width 280, the arrow at
		// 340, and the underline from 15 to 385 one pixel above the bottom.
		float imgSz = h;
		ViewUtils.setFrame(0,ysp ,imgSz ,h-ysp,iconView);
		ViewUtils.setFrame(imgSz, ysp ,w-imgSz*2,imgSz-ysp,titleText);
		ViewUtils.setFrame(w-h ,ysp,h,imgSz-ysp*2
				,arrowView);
		ViewUtils.setFrame(inset,h-1 ,w-2*inset, 1 , underLine);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX
				,h * textScale);
	}

		public lxCenterItemView(@NonNull Context context) {
		super(context);
		init(context);
	}
	public lxCenterItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public lxCenterItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	public interface  OnItemClickListener {
		void onItemClicked(lxCenterItemView item);
	}
		public OnItemClickListener itemClickListener = null;

	/**
	 * Count of ACTION_MOVE events since the last down, capped at 200.
	 */
	public int 	holdCount = 0;

	public int normalColor = 0xff333333;
	public int selectedColor = 0xff4c8ced;
	public boolean  selected = false;
	public final void init(@NonNull Context cx)
	{
		context = cx;
		background = new ImageView(context);
		 addView(background);
		iconView = new ImageView(context);
		addView(iconView);
		titleText = new TextView( context	);
 		addView(titleText);
		arrowView = new ImageView(context);
		addView(arrowView);
		arrowView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		underLine = new FrameLayout(context);
 		addView(underLine);
		underLine.setBackgroundColor(0x30333333 );
		arrowView.setImageResource(R.mipmap.center_nexticon);
		titleText.setTextColor( Color.BLACK);
		titleText.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
	}

	public void 	setTextScl(float scl)
	{textScale = scl;}

	public void  setItem(int resid, String text,int normalColor,int selectedColor)
	{
		this.normalColor = normalColor;
		this.selectedColor = selectedColor;
		iconView.setImageResource(resid);
		titleText.setText(text );
	}
	public void  setText(String text)
	{
		 titleText.setText(text );
	}
	public void setSel(boolean b)
	{
		selected = b;
		arrowView.setRotation(b?90:0);
		titleText.setTextColor(selected?selectedColor:normalColor
				        );
	}
	public boolean getSel()
	{
		return selected;
	}
	public boolean toggleSel(  )
	{
		selected = !selected;
		setSel(selected);
		return selected;
	}
 	@Override
	public  boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				holdCount = 0;
				titleText.setTextColor(  0xff2bb4dd);
				break;
			case MotionEvent.ACTION_UP:
			// only a short press counts as a click
			if(holdCount  < 18)
				if( itemClickListener != null)
					itemClickListener.onItemClicked(this);
				// Runs on every up, whether or not a click was reported, restoring the colour that
				// matches selected.
				titleText.setTextColor(selected?selectedColor:normalColor);
				break;
			case MotionEvent.ACTION_CANCEL:
				titleText.setTextColor(selected?selectedColor:normalColor);
				break;

			case MotionEvent.ACTION_MOVE:
				// Stops at 200; any value of 18 or more already blocks the click.
				if(holdCount < 200)
				holdCount ++;
				break;


		}
		return true;
	}
	public float getIdn()
	{
		return  inset;

	}


}
