/*
 * A FrameLayout pairing a toggle Button on the left with a TextView label to its right, both sized
 * from the layout params' height. Tapping the button flips selected, swaps its background between
 * the two stored resources and reports state 0 to the listener; tapping the label reports state 1
 * without changing selection. Every constructor calls init, which creates the children that
 * setLayoutParams and setContent use.
 */
package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.ViewUtils;

public class lxBtnTextView extends FrameLayout
{
	public static final String TAG="lxBtnTextView";
	public Context context = null;

	@Override
	public void	setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);
		float vh =  params.height;
		float vw = params.width;
		if(vh < 0 || vw< 0)
			return ;
		// the button sits in a square slot slightly wider than the view height
		float btnArea = vh * 1.1f;
		// Example: height 100 gives a 110 px slot, so the button is a 100 by 100 square at x 5 and
		// the label starts at x 110 with width w minus 110.
		ViewUtils.setFrame((btnArea - vh)/2 ,0,vh,vh,btn_myView);
		ViewUtils.setFrame(btnArea,0,vw - btnArea,vh,
				btn_txv);
		// Text size is titleTextScale times the height, 40 px at the default 0.4 and height 100; a
		// later setTextSizeScl only takes effect on the next setLayoutParams.
		btn_txv.setTextSize(TypedValue.COMPLEX_UNIT_PX
				,vh * titleTextScale);
		btn_txv.setPadding((int) (vh * 0.1f),0,0,0);
	}
	public lxBtnTextView(@NonNull Context context) {
		super(context);
		init(context);
	}
	public lxBtnTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public lxBtnTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	public Button btn_myView = null;
	public TextView btn_txv = null;
	public boolean 	selected = false;

	public OnItemClickListener clickListener = null;

	public static boolean isSel(lxBtnTextView  view)
	{return 	view.selected;}
		public interface  OnItemClickListener {
		void onItemClick(lxBtnTextView item,int state);
	}

	public  int normalBack  = 0;
	public  int selectBack  = 0;

	public void	setContent(int nback,int sback, CharSequence str,int g)
	{
		normalBack = nback;
		selectBack = sback;
		// Reapplies the current selection so the new background ids show at once.
		setSel(isSel(this));
		btn_txv.setText(str);
		btn_txv.setGravity(g);
	}
	public final void init(@NonNull Context cx)
	{
		context = cx;
		btn_myView = new Button(context);
		addView(btn_myView);
		btn_myView.setAllCaps(false);
		btn_myView.setPadding(0,0,0,0);
		btn_myView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Selection is flipped before the listener runs, so the listener sees the
						// new state.
						setSel(! isSel(	lxBtnTextView.this));
						if(  clickListener != null)
						{
							clickListener.onItemClick(lxBtnTextView.this,0);
						}
					}
				});
			btn_txv = new TextView( context	);
		addView(btn_txv);
		btn_txv.setTextColor( Color.BLACK);
		btn_txv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(  clickListener != null)
				{
					clickListener.onItemClick(lxBtnTextView.this,1);
				}
			}
		});
	}
	public TextView  getTextView(){return btn_txv;}
	public void 		  setTextColor(int n_color)
    {
        btn_txv.setTextColor(n_color);
    }
    public void setTextSizeScl(float scl)
	{
		titleTextScale = scl	;
	}
public float titleTextScale = 0.4f;
	public	void setText(String text)
	{
		btn_txv.setText(text);
	}
	public void setSel(boolean b)
	{
		selected = b;
		btn_myView.setBackgroundResource(selected?selectBack:normalBack);
	}
	public boolean getSel()
	{return selected;}

}
