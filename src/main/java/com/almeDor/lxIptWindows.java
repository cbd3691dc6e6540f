/*
 * Modal text-input overlay that is built once and reused. The constructor builds a
 * half-transparent black full-size layer holding a white card with a title, an lxInputView and two
 * buttons, then hides it. show fills the card, raises it above its siblings and focuses the field.
 * Ok passes the current text to the listener and leaves the overlay visible, so the listener must
 * call close; Cancel closes the overlay directly without calling the listener. The geometry
 * depends on the pixel size given to setLayoutParams.
 */
package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mjx.mdrone.R;

import unnamed.ViewFactory;
import unnamed.ViewUtils;

/**
 * Full-screen input popup: a title, one edit field and a Cancel and an Ok button on a white
 * card over a dimmed screen. Ok hands the text to the listener, which decides whether to
 * close(); Cancel closes it. It is GONE until show().
 */
public class lxIptWindows extends FrameLayout implements View.OnClickListener
{
	public static final String TAG = "lxIptWindows";

	public interface InputListener {
		void onInput(lxIptWindows window, String text);
	}
	public InputListener listener = null;

	public FrameLayout window = null;
	public TextView titleText = null;
	public lxInputView inputView = null;
	public Button cancelBtn = null;
	public Button okBtn = null;

	public lxIptWindows(@NonNull Context context) {
		super(context);
		setBackgroundColor(0x80000000);
		// Because the dim layer is clickable it consumes taps, so views beneath it do not react
		// while it is shown.
		setClickable(true);
		window = ViewFactory.createFrameLayout(context, this, Color.WHITE);
		titleText = ViewFactory.createTextView(context, window, null, 0xFF333333, 0, null);
		inputView = new lxInputView(context);
		window.addView(inputView);
		inputView.setTextColor(0xFF333333);
		inputView.setHintTextColor(0xFF999999);
		ViewUtils.setRoundBorder(0, 1, 0x80333333, 4, inputView);
		cancelBtn = ViewFactory.createButton(context, window, context.getString(R.string.promitview_cancel), 0xFF666666, this);
		okBtn = ViewFactory.createButton(context, window, context.getString(R.string.promitview_determine), 0xFF2BB4DD, this);
		// Hidden until show is called, and close returns it to this state.
		setVisibility(View.GONE);
	}

	public void show(String title, lxInputView.InputType type, String text, String hint, InputListener l)
	{
		// The listener is replaced on every show, so each call gets its own callback.
		listener = l;
		titleText.setText(title);
		inputView.setType(type);
		inputView.setText(text);
		inputView.setHint(hint);
		// bringToFront moves it last among its parent's children so that it draws over them.
		bringToFront();
		setVisibility(View.VISIBLE);
		inputView.requestFocus();
	}

	public void close()
	{
		inputView.clearFocus();
		setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		// Cancel never reaches the listener, so the listener is not told of a dismissal.
		if (v == cancelBtn) close();
		else if (v == okBtn && listener != null) listener.onInput(this, inputView.getString());
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp)
	{
		super.setLayoutParams(lp);
		// Non-positive sizes (MATCH_PARENT, WRAP_CONTENT or zero) leave the layout untouched.
		if (lp.width <= 0 || lp.height <= 0) return;
		// A card of 0.8 of the width, three rows high, in the upper third (above the keyboard).
		float w = lp.width * 0.8f;
		// The row height comes from the shorter side. For example, a 1080 x 1920 layer gives rows
		// of 129.6 px, and a card 864 wide and 388.8 high at y 384 with buttons 432 wide.
		float row = Math.min(lp.width, lp.height) * 0.12f;
		ViewFactory.setFrame((lp.width - w) / 2, lp.height * 0.2f, w, row * 3, window);
		ViewFactory.setFrame(0, 0, w, row, titleText);
		ViewFactory.setFrame(row / 3, row * 1.1f, w - row * 2 / 3, row * 0.8f, inputView);
		ViewFactory.setFrame(0, row * 2, w / 2, row, cancelBtn);
		ViewFactory.setFrame(w / 2, row * 2, w / 2, row, okBtn);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.4f);
		inputView.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.35f);
		// Left padding keeps the text off the field's rounded border.
		inputView.setPadding((int) (row * 0.15f), 0, 0, 0);
		cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.35f);
		okBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.35f);
	}
}
