/*
 * A vertical button that stacks an icon above a text label, both built in code. setup stores the
 * normal and selected icon resources and text colours, and the selected flag picks which pair
 * updateAppearance applies. A press shows the selected look only until the finger lifts. On
 * finger-up, the listener gets a tap only if the touch moved few enough times. Layout is computed
 * by hand from the explicit size given to setLayoutParams, split by imageRatio and the top and
 * bottom paddings.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.ViewUtils;

public class lxVTextBtn extends FrameLayout {
    public static final String TAG = "lxVTextBtn";

    public Context context = null;
    public ImageView icon = null;
    public TextView label = null;
    public Object tag = null;
    public int index = 0;
    public int pendingIconRes = -1;
    public boolean selected = false;
    /**
     * A value of 0 or below means no icon; updateAppearance then clears the image.
     */
    public int normalIconRes = -1;
    public int selectedIconRes = -1;
    public int normalTextColor = 0;
    public int selectedTextColor = 0;
    public OnTapListener listener = null;
    public float paddingTop = 0.0f;
    public float paddingBottom = 0.0f;
    /**
     * The share of the content block given to the icon; the label gets the rest.
     */
    public float imageRatio = 0.6f;
    public float contentWidth = 0.0f;
    public float contentHeight = 0.0f;
    /**
     * Counts the ACTION_MOVE events in the current touch, capped at 200; it is checked against 18
     * on finger-up to tell a tap from a drag.
     */
    public int moveCount = 0;

    public interface OnTapListener
    {
        void onTap(lxVTextBtn sender);
    }

    public lxVTextBtn(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public lxVTextBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public lxVTextBtn(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public String getText()
    {
        // Returns an empty string instead of failing when there is no label.
        if (this.label == null) return "";
        return this.label.getText().toString();
    }

    public final void initViews(Context context)
    {
        this.context = context;
        this.icon = new ImageView(this.context);
        this.addView(this.icon);
        this.label = new TextView(this.context);
        this.addView(this.label);
        this.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.label.setGravity(Gravity.CENTER);
    }
    public void setActive(boolean selected)
    {
        this.selected = selected;
        updateAppearance(selected);
    }
    public void setup(int normalIconRes, int selectedIconRes, String text, int normalTextColor, int selectedTextColor) {
        if (this.icon == null || this.label == null) return;
        this.normalIconRes = normalIconRes;
        this.selectedIconRes = selectedIconRes;
        this.normalTextColor = normalTextColor;
        this.selectedTextColor = selectedTextColor;
        this.label.setText(text);
        // Applies the current selected state again, so the new resources and colours show at once.
        setActive(this.selected);
    }

    public boolean isActive()
    {
        return this.selected;
    }
    /**
     * Takes the state to draw as a parameter instead of reading selected, so a press can show the
     * selected look without changing selected.
     */
    public final void updateAppearance(boolean selected)
    {
        int slIconres = this.normalIconRes;
        int slColor = this.normalTextColor;
        if (selected) {
            slIconres = this.selectedIconRes;
            slColor = this.selectedTextColor;
        }
        // A resource id of 0 clears the image.
        if ( slIconres> 0)
            this.icon.setImageResource(slIconres);
        else
            this.icon.setImageResource(0);
        this.label.setTextColor(slColor);
    }

    public void setText(String text)
    {
        this.label.setText(text);
    }

    public void setPadding(float top, float bottom)
    {
        this.paddingTop = top;
        this.paddingBottom = bottom;
        // Lays out again at the last size from setLayoutParams; until a size is set,
        // layoutContents does nothing.
        layoutContents(this.contentWidth, this.contentHeight);
    }
    public final void layoutContents(float w, float h)
    {
        if (w <= 0 || h <= 0) return;
        // The block is square-sized from the shorter side and centred vertically; for example,
        // 100x120 with paddings 10 and 10 and ratio 0.6 gives tot 80, icon 48, label 32, top 20
        // and text about 21.3 px.
        float tot = Math.min(w, h) - (this.paddingTop + this.paddingBottom);
        float imgHeight = tot * this.imageRatio;
        float txtHeight = tot - imgHeight;

        float top = (h - tot) / 2;
        ViewUtils.layoutView(0, top, w, imgHeight, this.icon);
        ViewUtils.layoutView(0, top + imgHeight, w, txtHeight, this.label);
        this.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtHeight / 1.5f);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.moveCount = 0;
                // Shows the selected look while the finger is down, whatever selected holds.
                updateAppearance(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.moveCount < 200)
                    this.moveCount++;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel restores the real state without reporting a tap.
                updateAppearance(this.selected);
                break;
            case MotionEvent.ACTION_UP:
                updateAppearance(this.selected);
                // For example, 20 move events count as a drag, so no tap is reported.
                if (this.moveCount < 18)
                {
                    if (this.listener != null)
                        this.listener.onTap(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setImgSel(float p)
    {
        this.imageRatio = p;
        // Changes the icon's share and lays out again at the current size.
        layoutContents(this.contentWidth, this.contentHeight);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams lp) {
        super.setLayoutParams(lp);
        // Wrap and match sizes are negative and are skipped here; a zero size passes, but
        // layoutContents ignores it.
        if (lp.width < 0 || lp.height < 0) return;


        this.contentWidth = lp.width;
        this.contentHeight = lp.height;
        layoutContents(this.contentWidth, this.contentHeight);
    }

}
