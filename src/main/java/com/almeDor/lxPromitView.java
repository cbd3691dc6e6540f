/*
 * Reusable confirmation overlay. The constructor builds a dimmed full-size layer with a white card
 * holding a title, a message, a divider and two flat buttons, then hides it via dismiss. show
 * fills the texts, arms an optional timeout on the shared Handler, makes the layer clickable and
 * visible, and then hands the message TextView to the listener. Cancel, whether pressed or fired
 * by the timeout, always dismisses before reporting; Ok only reports, so the listener decides when
 * to dismiss. Each show and dismiss first removes any pending timeout, so an old timer never
 * closes a newer prompt.
 */
package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import unnamed.ViewFactory;
import unnamed.ViewUtils;

/**
 * Modal prompt over a dimmed screen: a title, a message and a Cancel and an Ok button in a white
 * card. Cancel (or the timeout) closes it and reports Cancel; Ok is reported and the listener
 * closes it with dismiss(). It is GONE until show().
 */
public class lxPromitView extends FrameLayout implements View.OnClickListener
{
	public static final String TAG = "lxPromitView";

	public enum ButtonType { Ok, Cancel }

	public interface OnPromitListener
	{
		void onButtonClick(lxPromitView view, ButtonType type);
		/** Hands over the message view, so the caller can fill or style it. */
		void onTextViewCreated(lxPromitView view, TextView textView);
	}
	public OnPromitListener listener = null;

	public FrameLayout window = null;
	public TextView titleText = null;
	public TextView messageText = null;
	public Button cancelBtn = null;
	public Button okBtn = null;
	public View line = null;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the view.
	 */
	public final Handler handler = new Handler();
	public final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// The timeout follows the same path as a Cancel press, so the listener sees
			// ButtonType.Cancel.
			onClick(cancelBtn);
		}
	};

	public lxPromitView(@NonNull Context context)
	{
		super(context);
		setBackgroundColor(0x80000000);
		window = ViewFactory.createFrameLayout(context, this, Color.WHITE);
		titleText = ViewFactory.createTextView(context, window, null, 0xFF333333, 0, null);
		messageText = ViewFactory.createTextView(context, window, null, 0xFF666666, 0, null);
		line = ViewFactory.createLine(context, window, 0x30333333);
		cancelBtn = ViewFactory.createButton(context, window, null, 0xFF666666, this);
		okBtn = ViewFactory.createButton(context, window, null, 0xFF2BB4DD, this);
		cancelBtn.setBackgroundColor(Color.TRANSPARENT);
		okBtn.setBackgroundColor(Color.TRANSPARENT);
		cancelBtn.setAllCaps(false);
		okBtn.setAllCaps(false);
		// Starts hidden and not clickable, the same state dismiss always leaves.
		dismiss();
	}

	/**
	 * A timeout of 0 or less keeps the prompt until a button is pressed. A null message leaves
	 * the text to the listener's onTextViewCreated.
	 */
	public void show(String title, String message, String cancelText, String okText, long timeout, OnPromitListener l)
	{
		listener = l;
		titleText.setText(title);
		messageText.setText(message);
		cancelBtn.setText(cancelText);
		okBtn.setText(okText);
		// A timer from an earlier show is dropped before a new one is armed.
		handler.removeCallbacks(timeoutRunnable);
		if (timeout > 0)
			handler.postDelayed(timeoutRunnable, timeout);
		// Clickable while shown, so the dim layer takes the touches meant for the views beneath
		// it.
		setClickable(true);
		bringToFront();
		setVisibility(View.VISIBLE);
		// onTextViewCreated runs after the view is visible and on every show, not just the first.
		if (listener != null)
			listener.onTextViewCreated(this, messageText);
	}

	public void dismiss()
	{
		handler.removeCallbacks(timeoutRunnable);
		setClickable(false);
		setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		if (v == cancelBtn) {
			// Dismissing before the callback lets the listener call show again from onButtonClick
			// without the prompt being hidden afterwards.
			dismiss();
			if (listener != null) listener.onButtonClick(this, ButtonType.Cancel);
		} else if (v == okBtn && listener != null) {
			listener.onButtonClick(this, ButtonType.Ok);
		}
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp)
	{
		super.setLayoutParams(lp);
		if (lp.width <= 0 || lp.height <= 0) return;
		// A card of 0.8 of the shorter side, 0.6 of that high: title, message, then the buttons.
		float w = Math.min(lp.width, lp.height) * 0.8f;
		float h = w * 0.6f;
		float row = h * 0.22f;
		ViewFactory.setFrame((lp.width - w) / 2, (lp.height - h) / 2, w, h, window);
		ViewFactory.setFrame(0, 0, w, row, titleText);
		// The message fills the height between the title row and the button row, inset half a row
		// on each side.
		ViewFactory.setFrame(row / 2, row, w - row, h - row * 2, messageText);
		ViewFactory.setFrame(0, h - row, w, 1, line);
		ViewFactory.setFrame(0, h - row, w / 2, row, cancelBtn);
		ViewFactory.setFrame(w / 2, h - row, w / 2, row, okBtn);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.45f);
		messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.35f);
		cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.4f);
		okBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.4f);
		// The rounded background is rebuilt on each layout because its corner radius is scaled
		// from the row height.
		ViewUtils.setRoundBackground(Color.WHITE, 0, 0, row * 0.3f, window);
	}
}
