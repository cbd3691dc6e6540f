/*
 * A dimmed overlay with a spinning icon and up to six lines of text inside a centered white
 * rounded card. Each constructor builds the child views through init() and leaves the overlay
 * hidden. show() raises the overlay above its siblings, makes it visible and can arm a timeout on
 * the Handler. When the timeout fires, hide() runs first and then the listener is called. hide()
 * cancels any pending timeout and clears the text. setLayoutParams() sizes the card from the width
 * and height in the params.
 */
package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.mdrone.R;

import unnamed.ViewUtils;

public class lxLoadView extends FrameLayout
{
	public static final String TAG = "lxLoadView";

	public Context context     = null;

	public interface LoadTimeoutListener
	{
		void onTimeout(lxLoadView loadView);
	}
	/**
	 * Each call to show() replaces this listener, and null is allowed.
	 */
	public LoadTimeoutListener listener = null;

	public FrameLayout container = null;
	public ImageView   icon      = null;
	public TextView    textView  = null;

	public boolean loading = false;
	public boolean isLoading()
	{
		return loading;
	}

	//停止加载，重置视图。
	public void hide()
	{
		loading = false;
		handler.removeCallbacks(timeoutRunnable);
		setText(null);
		setVisibility(View.GONE);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the view, so
	 * timeoutRunnable runs on that thread.
	 */
	public Handler handler = new Handler();
	public Runnable timeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// hide() runs before the listener, so a listener that calls show() again is not undone
			// by this runnable.
			hide();
			if(listener != null)listener.onTimeout(lxLoadView.this);
		}
	};

	public final void init(@NonNull Context context)
	{
		this.context = context;
		setBackgroundColor( Color.argb(128, 102,102,102) );

		container = new FrameLayout(this.context);addView(container);

		icon = new ImageView(this.context);container.addView(icon);
		icon.setImageResource(R.mipmap.loading_icon);

		textView = new TextView(this.context);container.addView(textView);
		textView.setGravity(Gravity.CENTER);
		textView.setMaxLines(6);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// A clickable view consumes touches, so taps on the dim backdrop do not reach the views
		// underneath.
		setClickable(true);

		//旋转动画
		Animation anim = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f ,
				Animation.RELATIVE_TO_SELF, 0.5f );
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(2000);//设置动画持续时间
		anim.setRepeatCount(Animation.INFINITE);
		anim.setFillAfter(true);
		anim.setStartOffset(0);

		icon.setAnimation(anim);

		setVisibility(View.GONE);
	}
	
	public lxLoadView(@NonNull Context context)
	{
		super(context);
		init(context);
	}
	
	public lxLoadView(@NonNull Context context, @Nullable AttributeSet attributeSet)
	{
		super(context, attributeSet);
		init(context);
	}
	
	public lxLoadView(@NonNull Context context, @Nullable AttributeSet attributeSet, int i)
	{
		super(context, attributeSet, i);
		init(context);
	}

	//显示并刷新视图
	public void show(String text,long timeout,LoadTimeoutListener onTimeout)
	{
		loading = true;
		setText(text);
		icon.setVisibility(View.VISIBLE);

		listener = onTimeout;
		// A pending timeout is removed first, so a second show() restarts the countdown instead of
		// adding another. A timeout of zero or less arms none.
		handler.removeCallbacks(timeoutRunnable);
		if(timeout > 0)
			handler.postDelayed(timeoutRunnable,timeout);

		// bringToFront() keeps the overlay above siblings that were added after it.
		bringToFront();
		setVisibility(View.VISIBLE);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp)
	{
		super.setLayoutParams(lp);

		// The width and height are used as raw pixels, so the params must carry explicit sizes.
		// For example, w=1000 and h=600 give s=420, s2=294 and a card at (290,153). Then iconH=84,
		// the icon strip is 58.8 high at (16.8,25.2), the text area is 386.4×210 starting at y=84,
		// the text size is 23.52 px and the corner radius is 25.2.
		float w  = lp.width;
		float h  = lp.height;
		float s  = Math.min(w,h) * 0.7f;
		float s2 = s * 0.7f;

		//加载窗口具有圆角边框,分上下两部分，上部显示icon,下部显示text。
		float x = (w - s) / 2;
		float y = (h - s2) / 2;

		float iconH = s2 / 3.5f;
		float pos0  = 0.2f;  //icon 左边有间隔。 占 iconH 的比例
		float rate1 = 0.7f;  //icon 占上半部的比例

		float iconW = iconH * rate1;

		float ix  = iconH * pos0;
		float iy1 = iconH - iconW;
		float is  = s - ix * 2;

		float tx = ix;
		float ts = is;
		float ty = iconH;
		float th = s2 - iconH;

		ViewUtils.setBounds(x,y,s,s2,container);
		// The icon box is as wide as the text area but only iconW high, and FIT_CENTER centers the
		// image inside that strip.
		ViewUtils.setBounds(ix,iy1,is,iconW,icon);
		ViewUtils.setBounds(tx,ty,ts,th,textView);

		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconH * 0.28f);

		ViewUtils.setRoundBackground(Color.WHITE, 0,
				0,iconH * 0.3f,container);
	}

	public void setText(String txt)
	{
		textView.setText(txt);
	}

}
