/*
 * Each factory builds one view, sets what its arguments give, attaches it to the parent through
 * add and returns it; the caller then only positions it with a frame method. The frame methods all
 * end in ViewUtils.setFrame, which gives the view new FrameLayout.LayoutParams, while setSize
 * keeps the current margins and changes only the size. Custom views get their callback in one of
 * two ways. Some get a click listener through add. The lx views that have their own callback field
 * get it by assignment, and add then gets null.
 */
package unnamed;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.almeDor.lxBtn;
import com.almeDor.lxBtnTextView;
import com.almeDor.lxHraeSlider;
import com.almeDor.lxImg;
import com.almeDor.lxInputView;
import com.almeDor.lxIptView;
import com.almeDor.lxLineBtn;
import com.almeDor.lxRlTextBtn;
import com.almeDor.lxTrimSlider;
import com.almeDor.lxVTextBtn;

/**
 * Creates the app's views, adds each to its parent and returns it; frames them in FrameLayout
 * parents. Factories that are called under more than one name hand on to one of them.
 */
public class ViewFactory {

	// ---- frames (ViewUtils.setFrame does the work) ----

	public static void setFrame(float x, float y, float w, float h, View view) { ViewUtils.setFrame(x, y, w, h, view); }

	/**
	 * All these names give the same result: width, height and margins are replaced, and any other
	 * layout params the view had, such as gravity, are dropped.
	 */
	public static void setViewFrame(float x, float y, float w, float h, View view) { ViewUtils.setFrame(x, y, w, h, view); }

	public static void layoutView(float x, float y, float w, float h, View view) { ViewUtils.setFrame(x, y, w, h, view); }

	public static void layout(float x, float y, float w, float h, View view) { ViewUtils.setFrame(x, y, w, h, view); }

	public static void setLayoutBounds(float x, float y, float w, float h, View view) { ViewUtils.setFrame(x, y, w, h, view); }

	public static void setBounds(float x, float y, float w, float h, View view) { ViewUtils.setFrame(x, y, w, h, view); }

	/** A new size (w, h) that keeps the view's current left and top margins. */
	public static void setSize(float w, float h, View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// A view not yet added, or one whose params have no margins, is placed at (0, 0).
		boolean margins = lp instanceof ViewGroup.MarginLayoutParams;
		// For example, with margins 20 and 40, setSize(100, 50) gives a 100 by 50 frame that is
		// still at (20, 40).
		ViewUtils.setFrame(margins ? ((ViewGroup.MarginLayoutParams) lp).leftMargin : 0,
				margins ? ((ViewGroup.MarginLayoutParams) lp).topMargin : 0, w, h, view);
	}

	/** Adds the view to the parent, with the click listener when one is given. */
	private static <T extends View> T add(ViewGroup parent, T view, View.OnClickListener listener) {
		// setOnClickListener also makes the view clickable, so with a null listener the view keeps
		// its own click state.
		if (listener != null) view.setOnClickListener(listener);
		// addView with no params gives the view the parent's default params until a frame method
		// runs.
		parent.addView(view);
		return view;
	}

	// ---- layouts and plain views ----

	/** A FrameLayout with the background colour (0 = none). */
	public static FrameLayout createFrameLayout(Context context, ViewGroup parent, int bgColor) {
		FrameLayout layout = new FrameLayout(context);
		// setBackgroundColor(0) is fully transparent, so bgColor 0 gives no visible background.
		layout.setBackgroundColor(bgColor);
		return add(parent, layout, null);
	}

	/** The callers pass View.VISIBLE, which is 0: a FrameLayout without background. */
	public static FrameLayout addFrameLayout(Context context, ViewGroup parent, int bgColor) { return createFrameLayout(context, parent, bgColor); }

	public static FrameLayout addLayout(Context context, ViewGroup parent, int bgColor) { return createFrameLayout(context, parent, bgColor); }

	/** A line (any thin view) of one colour. */
	public static View createLine(Context context, ViewGroup parent, int color) {
		View line = new View(context);
		line.setBackgroundColor(color);
		return add(parent, line, null);
	}

	/** align: -1 left, 0 centre, 1 right. The listener is set only when given. */
	public static TextView createTextView(Context context, ViewGroup parent, String text, int textColor, int align, View.OnClickListener listener) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(textColor);
		// Vertical centring always applies, and align picks the horizontal part: -1 gives
		// CENTER_VERTICAL|LEFT, and 5 gives CENTER_VERTICAL|RIGHT.
		view.setGravity(Gravity.CENTER_VERTICAL | (align < 0 ? Gravity.LEFT : (align > 0 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL)));
		return add(parent, view, listener);
	}

	/**
	 * Takes the same arguments and gives the same result as createTextView.
	 */
	public static TextView addTextView(Context context, ViewGroup parent, String text, int textColor, int align, View.OnClickListener listener) { return createTextView(context, parent, text, textColor, align, listener); }

	public static TextView createTitleView(Context context, ViewGroup parent, String text, int textColor, int align, View.OnClickListener listener) { return createTextView(context, parent, text, textColor, align, listener); }

	/** Sets text and paints each range [start, end) in its colour. */
	public static void applyColorRanges(TextView view, String text, ColorRange... ranges) {
		SpannableString spannable = new SpannableString(text);
		for (ColorRange range : ranges) {
			// A range that is empty, reversed or beyond the text is skipped, not thrown: with
			// "abc", (1, 5) is dropped and (0, 2) paints "ab".
			if (range.start >= 0 && range.start < range.end && range.end <= text.length())
				spannable.setSpan(new ForegroundColorSpan(range.color), range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Replaces the view's text, so callers pass the full string that the ranges index into.
		view.setText(spannable);
	}

	/**
	 * A span of [start, end) character indexes into the text given to applyColorRanges, with a
	 * packed ARGB colour.
	 */
	public static class ColorRange {
		public final int start;
		public final int end;
		public final int color;

		public ColorRange(int start, int end, int color) {
			this.start = start;
			this.end = end;
			this.color = color;
		}
	}

	public static ImageView addScaledImageView(Context context, ViewGroup parent, int resId, ImageView.ScaleType scaleType) {
		ImageView view = new ImageView(context);
		// resId 0 leaves the view without an image, so a caller can set one later.
		if (resId != 0) view.setImageResource(resId);
		view.setScaleType(scaleType);
		return add(parent, view, null);
	}

	/** keepAspect fits the whole image in the frame; otherwise it fills the frame. */
	public static ImageView createImageView(Context context, ViewGroup parent, int resId, boolean keepAspect) {
		// FIT_CENTER scales without distortion and may leave empty bands; FIT_XY stretches both
		// axes to the frame.
		return addScaledImageView(context, parent, resId, keepAspect ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
	}

	public static ImageView addImageView(Context context, ViewGroup parent, int resId, boolean keepAspect) { return createImageView(context, parent, resId, keepAspect); }

	public static ImageView addImage(Context context, ViewGroup parent, int resId, boolean keepAspect) { return createImageView(context, parent, resId, keepAspect); }

	// ---- buttons ----

	private static <T extends Button> T plainButton(T button, ViewGroup parent, View.OnClickListener listener) {
		// Removing the theme's background and padding and turning off all caps makes the button
		// show only its text, exactly as given, inside its frame.
		button.setBackground(null);
		button.setPadding(0, 0, 0, 0);
		button.setAllCaps(false);
		return add(parent, button, listener);
	}

	/** A plain text button; callers paint its face (ViewUtils.setShadow, setRoundBackground). */
	public static Button createButton(Context context, ViewGroup parent, String text, int textColor, View.OnClickListener listener) {
		Button button = new Button(context);
		button.setText(text);
		button.setTextColor(textColor);
		return plainButton(button, parent, listener);
	}

	public static Button addButton(Context context, ViewGroup parent, String text, int textColor, View.OnClickListener listener) { return createButton(context, parent, text, textColor, listener); }

	/** A two-colour text button (normal, selected); the listener goes through lxBtn so setEnable can restore it. */
	public static lxBtn createButton(Context context, ViewGroup parent, boolean mode, String text, int normalColor, int selectedColor, View.OnClickListener listener) {
		lxBtn button = new lxBtn(context);
		// This overload differs from the plain createButton only by the boolean mode, which goes
		// with the text and both colours to setTextAndSel.
		button.setTextAndSel(false, mode, text, normalColor, selectedColor);
		return plainButton(button, parent, listener);
	}

	/** A two-image button (normal, selected). */
	public static lxImg createImageButton(Context context, ViewGroup parent, boolean sel, int normalRes, int selectedRes, View.OnClickListener listener) {
		lxImg button = new lxImg(context);
		button.setImages(sel, normalRes, selectedRes);
		return add(parent, button, listener);
	}

	public static lxImg addImgButton(Context context, ViewGroup parent, boolean sel, int normalRes, int selectedRes, View.OnClickListener listener) { return createImageButton(context, parent, sel, normalRes, selectedRes, listener); }

	/**
	 * Shares its name with the text addButton; the overload with a boolean third argument and two
	 * resource ids picks this image button.
	 */
	public static lxImg addButton(Context context, ViewGroup parent, boolean sel, int normalRes, int selectedRes, View.OnClickListener listener) { return createImageButton(context, parent, sel, normalRes, selectedRes, listener); }

	/** An icon over a text, each in a normal and a selected form. */
	public static lxVTextBtn addTextButton(Context context, ViewGroup parent, int normalIcon, int selectedIcon, String text, int normalColor, int selectedColor, lxVTextBtn.OnTapListener listener) {
		lxVTextBtn button = new lxVTextBtn(context);
		button.setup(normalIcon, selectedIcon, text, normalColor, selectedColor);
		// Taps arrive through the listener field, not setOnClickListener, so add gets null.
		button.listener = listener;
		return add(parent, button, null);
	}

	/** A check box (normal, selected image) with a text beside it. */
	public static lxBtnTextView createAgreeBox(Context context, ViewGroup parent, int normalRes, int selectedRes, CharSequence text, int gravity, lxBtnTextView.OnItemClickListener listener) {
		lxBtnTextView box = new lxBtnTextView(context);
		box.setContent(normalRes, selectedRes, text, gravity);
		// As with addTextButton, the callback is a field, so add sets no click listener.
		box.clickListener = listener;
		return add(parent, box, null);
	}

	/** A text tab with an underline while selected. */
	public static lxLineBtn addLineButton(Context context, ViewGroup parent, String text, View.OnClickListener listener) {
		lxLineBtn button = new lxLineBtn(context);
		button.setText(text);
		return add(parent, button, listener);
	}

	/** A "label: value" row; clicks come with the row itself as the view. */
	public static lxRlTextBtn createTextButton(Context context, ViewGroup parent, String label, String value, View.OnClickListener listener) {
		lxRlTextBtn row = new lxRlTextBtn(context);
		row.setLabel(label);
		row.setValue(value);
		return add(parent, row, listener);
	}

	/** An icon and an edit field of the input type, with text and hint. */
	public static lxIptView createInputView(Context context, ViewGroup parent, int iconRes, lxInputView.InputType type, String text, String hint) {
		lxIptView input = new lxIptView(context);
		input.setup(iconRes, type, hint);
		input.setText(text);
		return add(parent, input, null);
	}

	// ---- sliders ----

	/** A stick pad whose two axes run from min to max. */
	public static lxHraeSlider createSlider(Context context, ViewGroup parent, float min, float max, lxHraeSlider.OnSliderChangeListener listener) {
		lxHraeSlider slider = new lxHraeSlider(context);
		// Both axes share one range: min 0 and max 100 give 0 to 100 on each axis.
		slider.setXRange(min, max);
		slider.setYRange(min, max);
		slider.listener = listener;
		return add(parent, slider, null);
	}

	public static lxTrimSlider createTrimSlider(Context context, ViewGroup parent, lxTrimSlider.OnValueChangeListener listener) {
		lxTrimSlider slider = new lxTrimSlider(context);
		// Nothing but the listener is configured here.
		slider.listener = listener;
		return add(parent, slider, null);
	}
}
