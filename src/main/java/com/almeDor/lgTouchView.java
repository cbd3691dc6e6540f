/*
 * Turns horizontal drags on an inflated layout into a float value clamped between minValue and
 * maxValue. Each move converts the current value to a pixel offset within viewWidth, adds the
 * finger's x change since the last event, and converts back, so the full width spans the full
 * range. viewWidth comes from setLayoutParams, and lastX is shared by the down and move cases so
 * each move adds only its own step.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mjx.mdrone.R;

public class lgTouchView extends FrameLayout {

	public lgTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		View view = LayoutInflater.from( context ).inflate(
                R.layout.view_touch  , 
                this,
                true);
	touchLayout = view.findViewById(R.id.View_TouchLayout);
	}

	/**
	 * touchState becomes 1 on down, 2 on move and 3 on up, and 0 for any other action. Only
	 * states above 0 reach the listener. When disabled, the event is still consumed.
	 */
	@Override
	public  boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if(!enabled)
			return true;

		float x = event.getX();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				touchState = 1;
				lastX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				touchState = 2;
			{	// map the horizontal drag distance onto the value range
				float px_old = (value - minValue)/(maxValue-minValue) * viewWidth;
				// Example: min 0, max 1, value 0.5 and viewWidth 200 give px_old 100; a 20 px move
				// to the right gives px_new 120 and value 0.6.
				float px_new = px_old + (x - lastX);
				value = px_new / viewWidth * (maxValue-minValue) + minValue;
				if(value < minValue)
					value = minValue;
				else if(value > maxValue)
					value = maxValue ;
				lastX = x;
			}
				break;

			case MotionEvent.ACTION_UP:
				touchState = 3;
				break;
			default:
				touchState = 0;
				break;
		}
		if(touchListener != null && touchState > 0)
		{
			touchListener.onValueChanged(value,touchState);
		}

		return true;
	}

	@Override
	public void	setLayoutParams(ViewGroup.LayoutParams  params )
	{
		super.setLayoutParams(params);
		float w = params.width;
		float h = params.height;
		// Negative sizes such as MATCH_PARENT or WRAP_CONTENT are skipped, so the previous width
		// stays in use.
		if(w >= 0 && h >=0 )
		{
			viewWidth = w;
			viewHeight = h;
		}
	}

	public interface OnValueChangeListener {
		void	onValueChanged(float value  ,int state);
	}
	public OnValueChangeListener touchListener = null;
	public boolean	enabled = true;
	public int touchState = 0;
	public float maxValue = 1;
	public float minValue = 0;
	public float value = 0;

	public float viewWidth = 0;
	public float viewHeight = 0;

	public FrameLayout touchLayout = null;

	public float lastX = 0;
}
