/*
 * A horizontal trim control that holds a value from 0 to 64 and shows it offset by 32, so the
 * middle reads 0. Each touch-down moves the value one step toward the side of the track that was
 * touched, plays a sound, and places the thumb and label again. The listener hears the value only
 * when the finger lifts or the touch is cancelled. setLayoutParams derives the thumb size and side
 * margins from the explicit layout size. Positions mean nothing until it runs, because the
 * geometry fields start at 1.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.activity.basic.lxApplication;
import com.mjx.mdrone.R;

import java.util.Locale;

import unnamed.ViewFactory;

public class lxTrimSlider extends FrameLayout {
    /**
     * When false, touches are still consumed, but the value does not change.
     */
    public boolean enabled = true;
    public static final float MAX_VALUE = 64.0f;
    public static final float MIN_VALUE = 0.0f;

    public Context context = null;
    public float margin = 0.0f;
    public float trackWidth = 1.0f;
    public float thumbHeight = 1.0f;
    public float thumbWidth = 1.0f;
    /**
     * Starts at the midpoint, 32, which is shown as 0.
     */
    public float value = 32.0f;
    public FrameLayout thumbLayout = null;
    public TextView valueText = null;
    public OnValueChangeListener listener = null;

    public interface OnValueChangeListener {
        void onValueChanged(lxTrimSlider slider, float value);
    }

    public lxTrimSlider(Context context)
    {
        super(context);
        initView(context);
    }

    public lxTrimSlider(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public lxTrimSlider(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void initView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.lx_car_slider, this, true);
        this.thumbLayout = view.findViewById(R.id.sliderth_layout);
        this.valueText = view.findViewById(R.id.slidertext);

        // The shown number is value minus 32; for example, 35 shows 3 and 0 shows -32.
        this.valueText.setText(String.format(Locale.ENGLISH, "%.0f", this.value-32));

    }

    public float getMidValue()
    {
        return (MIN_VALUE + MAX_VALUE) / 2;
    }
    /**
     * The value as a fraction of the range; for example, 16 gives 0.25.
     */
    public float getSeekPrecent()
    {
        float n = this.value - MIN_VALUE;
        float d = MAX_VALUE - MIN_VALUE;
        return n / d;
    }
    public float getValue()
    {
        return this.value;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (!this.enabled)
        {
            // Returning true here, as at the end, keeps the rest of the gesture coming to this
            // view.
            return true;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The left half of the track decrements and the right half increments; setValue
                // clamps, so repeated taps at 0 or 64 leave the value there.
                if (x < this.trackWidth / 2)
                    setValue(this.value - 1);
                else
                    setValue(this.value + 1);
                // The centre value 32 gets its own sound and every other value gets the second
                // one.
                if ((int)this.value == 32)
                    lxApplication.playSound(2, 0);
                else
                    lxApplication.playSound(1, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The value is reported once per gesture, on up or cancel, not once per step.
                if (this.listener != null)
                {
                    this.listener.onValueChanged(this, getValue());
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void setValueOffsetX(float offx)
    {
        float w = this.trackWidth;
        float bw = this.thumbWidth;
        float ml = this.margin;
        float tw = w - bw - ml * 2;
        if (tw <= 0) return;

        if (offx < ml + bw / 2)
            offx = ml + bw / 2;
        else if (offx > w - bw / 2 - ml)
            offx = w - bw / 2 - ml;
        this.value = MIN_VALUE + ((offx - bw / 2 - ml) / tw) * (MAX_VALUE - MIN_VALUE);
        setValue(this.value);
    }

    public void setValue(float value)
    {
        if (value < MIN_VALUE) value = MIN_VALUE;
        else if (value > MAX_VALUE) value = MAX_VALUE;


        this.value = value;
        float w = this.trackWidth;
        float bw = this.thumbWidth;
        // The thumb's left edge is the margin plus the value's fraction of the usable width; for
        // example, track 1000, thumb 47.7, margin 105.6 and value 48 give 105.6 + 0.75 × 683.2 ≈
        // 618.
        float x = this.margin + ((value - MIN_VALUE) / (MAX_VALUE - MIN_VALUE)) * (w - bw - this.margin * 2);
        float bh = this.thumbHeight;
        // The label is a box thumbHeight wide and a third as tall, centred horizontally over the
        // thumb's centre at the top.
        ViewFactory.setViewFrame(x - bh / 2 + bw / 2, 0, bh, bh / 3, this.valueText);

        ViewFactory.setViewFrame(x, 0, this.thumbWidth, this.thumbHeight, this.thumbLayout);
        this.valueText.setText(String.format(Locale.ENGLISH, "%.0f", this.value-32));
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams lp) {
        super.setLayoutParams(lp);
        if (lp.width <= 0 || lp.height <= 0) return;

        this.thumbHeight = lp.height;

        this.trackWidth = lp.width;
        // Both are fixed proportions of the track width; for example, width 1000 gives a thumb
        // about 47.7 px wide and margins of about 105.6 px on each side.
        this.thumbWidth = this.trackWidth * 0.0477001703577512f;
        this.margin = this.trackWidth * 0.105621805792163f;

        // The text fills 70% of the label's height, which is a third of thumbHeight.
        this.valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.thumbHeight / 3 * 0.7f);
        // Places the thumb again at the current value, using the new geometry.
        this.setValue(this.value);
    }
}
