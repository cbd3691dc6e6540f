/*
 * A pill-shaped button with an icon over the left end of a text label, centred horizontally in the
 * view. setLayoutParams stores the size and lays out the children, and setText lays them out again
 * so the pill width follows the new text. A down within the label's horizontal span highlights the
 * text, and an up after fewer than 8 moves notifies the listener.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.ViewFactory;
import unnamed.ViewUtils;

public class lxCountryBtn extends  FrameLayout
{
	public static final String TAG="lxCountryBtn";
	public interface OnCountryClickListener {
		void onCountryClick(lxCountryBtn button);
	}
	public OnCountryClickListener clickListener = null;
	public Context context = null;

	public ImageView iconView = null;
	public TextView labelView = null;

	public float width = 0;
	public float height = 0;

	public int normalColor = 0xff333333;
	public int selectedColor = 0xffaa0000;

	public lxCountryBtn(@NonNull Context context) {
		super(context);
		init(context);
	}
	public lxCountryBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public lxCountryBtn(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	public final void init(@NonNull Context context)
	{
		this.context = context;
		iconView = ViewFactory.addImageView(this.context,this,0,true);
		labelView = ViewFactory.addTextView(this.context,this,null,
				normalColor,0,null );
	}
	public final void  layoutContent(float w , float h)
	{
		// The stored fields are checked rather than the arguments, so text set before
		// setLayoutParams is laid out only once a positive size arrives.
		if(width <= 0 || height <=0)
			return ;
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX
				,h * 0.4f);
		int  pad = (int)(h*0.2f);
		// label width covers icon, padding and text, clamped to the available space
		float txtWidth = ViewUtils.getTextWidth(labelView) + h + pad*2;
        // Example: h 40, w 400, a text width of 100 and pad 8 give 156, inside the range 120 to
        // 280, so the pill sits at x 122.
        final float minTxtWidth =  3 * h;
     float maxTxtWidth = w - minTxtWidth;
		if( txtWidth > maxTxtWidth)
			txtWidth = maxTxtWidth;
		else
		if(txtWidth < minTxtWidth)
			txtWidth = minTxtWidth;
		float space = (w - txtWidth)/2;
		ViewFactory.layoutView(space,0 , txtWidth,h,labelView);
		ViewFactory.layoutView(space,0 ,h, h,iconView);
		// Left padding pushes the text past the icon, which covers the label's first h pixels.
		labelView.setPadding((int) (pad+h),0,pad,0);
	ViewUtils.setRoundBorder(0, 1, 0x80333333, h/2, labelView);
	}

	public void setImgAndText(int resid, String text	)
	{
		setImg(resid);
		setText(text);
	}

	public int 	moveCount = 0;
	public boolean pressedInside = false;
	@Override
	public  boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		float x = event.getX();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Only the x coordinate is tested; y is ignored.
				pressedInside = x >= labelView.getLeft() && x <= labelView.getLeft()+labelView.getWidth();
				moveCount = 0;
				if (pressedInside)
				{
					setTextState(true);
				}
				break;
			case MotionEvent.ACTION_UP:
					if(moveCount < 8)
					{
						if (clickListener != null )
						{
							clickListener.onCountryClick(this);
						}
					}

				// Text returns to normalColor on every up, whether or not a click was reported.
				setTextState(false);
				break;
			case MotionEvent.ACTION_CANCEL:
				setTextState(false);
				break;

			case MotionEvent.ACTION_MOVE:
				// Capped at 200; any count of 8 or more already blocks the click.
				if(	moveCount < 200 )
				moveCount++;
				break;

		}
		return true;
	}

	private void setTextState(boolean b)
	{
		labelView.setTextColor(  b ? selectedColor : normalColor);
	}
	public void setImg(int resId)
	{
	iconView.setImageResource(resId);
			}
	
	public void	setText(String text)
	{
		labelView.setText(text);
		layoutContent(width,height);
	}
	@Override
	public void	setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);
		float w = params.width;
		float h = params.height;
		if(w < 0 || h< 0)
			return ;
		width = w;
		height = h;
		layoutContent(w,h);
}
}
