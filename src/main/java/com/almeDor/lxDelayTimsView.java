/*
 * A translucent overlay showing a countdown in a round badge at its centre. show makes it visible,
 * styles the badge and starts a background thread that polls the clock every 5 ms, posting text
 * updates to the UI thread at most every 100 ms and, when time runs out, posting onTimeout
 * followed by reset. reset hides the view, drops the listener and stops the thread, and init runs
 * it, so the overlay starts hidden.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.ViewFactory;
import unnamed.ViewUtils;

public class lxDelayTimsView extends FrameLayout 
{
	public static final String TAG="lxDelayTimsView";
	public Context context = null;
	public TextView timeText = null;
	public TimerListener timerListener = null;
	public interface  TimerListener {
		String getTimeText(lxDelayTimsView item,long ms);
		void	onTimeout(lxDelayTimsView item);
	}

	public float size =	0;
	public void	setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);
 		float w = params.width;
		float h = params.height;
		if(w <= 0 || h <= 0 )
			return ;
		// The badge is a centred square of 30% of the shorter side, with text half its side; show
		// derives the corner radius and border width from size, which is 0 until this has run.
		size = Math.min(w,h) * 0.30f;
		float lw = size ;
		ViewFactory.layoutView((w-lw)/2 ,(h-lw)/2,
				lw,lw,
				timeText);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				lw * 0.5f );
	}

	public lxDelayTimsView(Context context) {
		super(context);
		init(context);
	}
	public lxDelayTimsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public lxDelayTimsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	public void init(Context cx)
	{
		setBackgroundColor(0x80000000);
		context = cx;
		timeText = ViewFactory.addTextView(context,this,null,
				0xffffffff,0,null );
		// A clickable view consumes taps, so they do not reach views beneath the overlay.
		setClickable(true);
		reset();
	}

	public void reset()
	{
		timerListener = null;
		setVisibility(GONE);
		visible = false;
		stopTimer();
	}

	public boolean isActive()
	{
		return  visible;
	}
	public void  show( int msTime , int color , TimerListener listener )
	{
		setVisibility(VISIBLE);
		visible = true;
		timerListener = listener;
		float round_r =  size / 2;
		float board = size * 0.03f;
		ViewUtils.setRoundBorder(0x30999999,(int)board,color
				,round_r,timeText);
		startTimer(msTime);
	}
	public CountdownThread timerThread = null;
	public class  CountdownThread extends  Thread
	{
		public int  	durationMs;
		public CountdownThread(int durationMs)
		{
			this.durationMs = durationMs;
		}
	 	public boolean 	cancelled = false;
		@Override
		public void run() {
			long saveTime = 0;
			long updateTime = 0;
			while( !cancelled)
			{
				final int time_ms_sp = 5;
				try{Thread.sleep(time_ms_sp) ;}catch (InterruptedException e){return;};
				final long  curTime = System.currentTimeMillis();
				// The start time is taken on the first pass, after the first 5 ms sleep, not when
				// the thread is created.
				if(saveTime == 0 )
					saveTime = curTime;
				final long  remainMs = durationMs - (curTime - saveTime);
				if( remainMs <= 0  )
				{
					post(new Runnable() {
						@Override
						public void run() {

							if (timerListener != null)
								timerListener.onTimeout(lxDelayTimsView.this);
							{
								// reset runs after the timeout whether or not a listener was set.
								reset();
							}
						}
					});


					break;
				}
				// refresh the displayed time at most every 100 ms
				if( curTime - updateTime > 100)
				{
					updateTime = curTime;
					post(new Runnable() {
						@Override
						public void run() {

							timeText.setText( (null != timerListener)
									? timerListener.getTimeText(lxDelayTimsView.this,remainMs) : null );
						}
					});
				}
			}
		}
	}
	public final void  stopTimer()
	{
		if(timerThread!=null)
		{
			// The flag ends the loop at its next check and the interrupt ends a sleep in progress.
			timerThread.cancelled = true;
			timerThread.interrupt();
			timerThread = null;
		}
	}
	public final void  startTimer(int durationMs )
	{
		// A countdown already running is left alone, and a zero or negative duration starts
		// nothing.
		if( timerThread != null )
			return ;
		if(durationMs > 0 )
		{
		 	timerThread = new CountdownThread(durationMs);
			timerThread.start();
		}
	}

	public boolean visible  = false;
}
