/*
 * Implements a two-axis touch pad that turns a finger position into two values, valueX in
 * xMin..xMax and valueY in yMin..yMax, and draws a handle and a direction pointer inside a pad
 * image. setLayoutParams derives the pad, track and handle sizes from the view size and places the
 * pad at its resting spot. onTouchEvent feeds touch points to layoutThumb, which clamps each point
 * to an ellipse inside the track, turns it into values, snaps values near the centre and lays the
 * handle out from the result. _moveTo runs the other way, from values to a point, and then goes
 * through layoutThumb as well. The sizes, thumbPos and the two values are shared state, so values
 * only map to sensible pixels once setLayoutParams has run with explicit sizes.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.mdrone.R;

import java.util.Locale;

/**
 * Every setting is a public field, so callers may assign them directly; sliderRatio is read only
 * in setLayoutParams, so a new ratio shows on the next layout.
 */
public class lxHraeSlider extends FrameLayout {
    //==============================================================================================
    // Constructors and initialisation
    //==============================================================================================
    public lxHraeSlider(@NonNull Context context) {
        // All three constructors call init after the superclass constructor, so the inflated child
        // views exist before any setter uses them; attrs and defStyleAttr go only to FrameLayout.
        super(context);
        init(context);
    }

    public lxHraeSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxHraeSlider(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    //==============================================================================================
    // Enum: touch action type
    //==============================================================================================
    public enum TouchAction { NULL, DOWN, MOVE, UP, SET }


    //==============================================================================================
    // Callback: change listener
    //==============================================================================================
    public interface OnSliderChangeListener {
        /**
         * Fired by onTouchEvent with DOWN, MOVE or UP after the views are updated, and by moveTo
         * with SET; NULL is never delivered.
         */
        void onTouchStateChanged(lxHraeSlider slider, TouchAction action);
    }
    /**
     * Null means no callbacks are sent.
     */
    public OnSliderChangeListener listener = null;

    //==============================================================================================
    // Class: per-edge clamp switches
    //==============================================================================================
    public static class ClampFlags {
        /**
         * Read by clampByFlags on touch-down; each true flag keeps the pad centre at least half a
         * pad size away from that view edge.
         */
        public boolean top, bottom, left, right;

        public ClampFlags() {
            top = false;
            bottom = false;
            left = false;
            right = false;
        }
        public ClampFlags(boolean top, boolean bottom, boolean left, boolean right) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }
        public void set(boolean top, boolean bottom, boolean left, boolean right) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }
        public void copyFrom(ClampFlags source){
            this.top = source.top;
            this.bottom = source.bottom;
            this.left = source.left;
            this.right = source.right;
        }
    }
    //==============================================================================================
    // Class: margins
    //==============================================================================================
    public static class Margins {
        /**
         * Pixel distances from each view edge; while the pad is hidden, a touch-down closer to an
         * edge than its margin is ignored.
         */
        public float top, bottom, left, right;

        public Margins() {
            top = 0;
            bottom = 0;
            left = 0;
            right = 0;
        }
        public Margins(float top, float bottom, float left, float right) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }
        public void set(float top, float bottom, float left, float right) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }
        public void copyFrom(Margins source){
            this.top = source.top;
            this.bottom = source.bottom;
            this.left = source.left;
            this.right = source.right;
        }
    }
    //==============================================================================================
    // Class: float vector
    //==============================================================================================
    public static class FloatVec {
        /**
         * Mutable pair; set and copyFrom change it in place, which lets the final FloatVec fields
         * below keep their identity.
         */
        public float x, y;

        public FloatVec() {
            x = 0;
            y = 0;
        }
        public FloatVec(float x, float y) {
            this.x = x;
            this.y = y;
        }
        public void set(float x, float y) {
            this.x = x;
            this.y = y;
        }
        public void copyFrom(FloatVec source){
            this.x = source.x;
            this.y = source.y;
        }

        @NonNull
        @Override
        public String toString() { return String.format(Locale.ENGLISH, "w:%-8.2f  h:%-8.2f", x, y);}
    }

    //==============================================================================================
    // Member: log tag
    //==============================================================================================
    public final String logTag = "lgHraeSlider";

    //==============================================================================================
    // Members: configuration
    //==============================================================================================
    public boolean   useOffsetCalc        = true;                   // clamp the touch to the track ellipse and derive the values from it
    public boolean   centerXOnReset       = true;                   // recenter x when the touch ends
    public boolean   centerYOnReset       = true;                   // recenter y when the touch ends
    /**
     * When false, onTouchEvent still consumes every event but changes nothing.
     */
    public boolean   touchEnabled         = true;
    public boolean   lockHandle           = false;                  // when set, touches do not move the handle
    public boolean   showValues           = true;                   // append the numeric values to the labels
    public String    xLabel               = "RUDD";
    public String    yLabel               = "LEVE";
    public boolean   upTouchHidden        = true;                   // hide the pad after the touch ends
    /**
     * Keep max above min; setXRange and setYRange order their arguments so this holds.
     */
    public float     xMax                 = 100.f;
    public float     xMin                 = 0.f;
    public float     yMax                 = 100.f;
    public float     yMin                 = 0.f;
    public float     extraOffset          = 0.f;
    public float     sliderRatio          = 0.4f;                   // pad size relative to the smaller view side
    public float     thumbPaddingRatio    = 0.0f;                   // padding between pad and track, relative to the pad size
    /**
     * When true, the pad follows the touch-down point and can be hidden between touches; when
     * false, a touch must land on the pad where it rests.
     */
    public boolean   hidden               = true;
    /**
     * Starts at the centre of the default range, 50; setLayoutParams resets both values to the
     * range centre.
     */
    public float     valueX               = (100.f - 0.f) / 2.f + 0.f;
    public float     valueY               = (100.f - 0.f) / 2.f + 0.f;
    public final ClampFlags clampFlags    = new ClampFlags(false, false, false, false); // keep the pad inside these view edges
    public final Margins    margins       = new Margins(0f, 0f, 0f, 0f); // touch margins used while hidden
    public final FloatVec   offset        = new FloatVec(0f, 0f);   // resting pad offset, in pad sizes
    /**
     * In layoutThumb a value snaps when its distance from the centre is below range * deadZone;
     * for 0..100 and 0.2, any x strictly between 30 and 70 becomes 50.
     */
    public final FloatVec   deadZone      = new FloatVec(0.2f, 0.2f); // values this close to the centre snap to it, relative to the range

    //==============================================================================================
    // Members: sizes
    //==============================================================================================
    public final FloatVec   viewSize             = new FloatVec(100,100);
    public final FloatVec   thumbSize            = new FloatVec(100, 100); // pad size
    public final FloatVec   trackSize            = new FloatVec(100,100);  // track size inside the pad
    /**
     * setLayoutParams sets this to a quarter of the track size.
     */
    public final FloatVec   pointSize            = new FloatVec(40f , 40f); // handle size
    //==============================================================================================
    // Members: views
    //==============================================================================================
    public View        rootView            = null;
    /**
     * Filled by init from the inflated layout; bgLayout is the pad that is moved and shown or
     * hidden, thImage is the handle and ptImage is the direction pointer rotated in layoutThumb.
     */
    public FrameLayout bgLayout            = null;
    public FrameLayout slLayout            = null;
    public ImageView   bgImg               = null;
    public ImageView   thImage             = null;
    public ImageView   ptImage             = null;
    public TextView    xText               = null;
    public TextView    yText               = null;
    public ImageView   dbgPx               = null;           // debug markers
    /**
     * Each debug marker is only moved while it is VISIBLE, so the layout decides whether they
     * show.
     */
    public ImageView   dbgPy               = null;
    public ImageView   dbgPp               = null;
    //==============================================================================================
    // Members: state
    //==============================================================================================
    public FloatVec  spareVector = new FloatVec();
    /**
     * Enables Log.d output in getXPercent and getYPercent.
     */
    public boolean debugLog      = false;

    /**
     * Remembered so each getter logs only when its value has changed.
     */
    public float lastPrintedX = 0.0f;
    public float lastPrintedY = 0.0f;

    /**
     * Latest touch in view coordinates; on touch-down clampByFlags edits this object in place.
     */
    public FloatVec touchPoint = new FloatVec();
    public FloatVec thumbPos   = new FloatVec();                // top-left corner of the pad
    /**
     * True only from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL; MOVE events are
     * ignored while it is false.
     */
    public boolean inTouch     = false;

    public float lastScale     = 0.0f;

    /**
     * Uses the current pad width, so it equals the padding computed in setLayoutParams as long as
     * thumbPaddingRatio has not changed since.
     */
    private float getThumbPadding() {
        return thumbSize.x * thumbPaddingRatio;
    }

    /**
     * Positions a child by top-left margins in a new FrameLayout.LayoutParams; all four numbers
     * are truncated to int and the right and bottom margins stay 0.
     */
    public static void layoutView( float x , float y , float viewSizeW , float viewSizeH , View view){
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) viewSizeW, (int) viewSizeH);
        lp.setMargins((int) x, (int) y, 0, 0);
        view.setLayoutParams(lp);
    }

    /**
     * input is relative to the ellipse centre with y pointing up and bounds holds the semi-axes; a
     * point inside comes back unchanged, a point outside is moved along its ray from the origin
     * onto the ellipse. For bounds (30,20), c is sqrt(500) ≈ 22.36; input (60,0) has a distance
     * sum of 120, which is above 60, so it becomes (30,0).
     */
    public final FloatVec clampToBounds(FloatVec input, FloatVec bounds) {
        // Focal distance of the ellipse with semi-axes bounds.x and bounds.y
        float c = (float) Math.sqrt(Math.abs(Math.pow(bounds.x, 2) - Math.pow(bounds.y, 2)));

        float x = input.x, y = input.y;
        // Start from the input so points inside the ellipse pass through untouched.
        float px = x, py = y;

        // A sum of focal distances above the major axis means the point lies outside the ellipse
        if (bounds.x > bounds.y) {
            float distanceSum = (float) Math.sqrt(Math.pow(x + c, 2) + Math.pow(y, 2))
                    + (float) Math.sqrt(Math.pow(x - c, 2) + Math.pow(y, 2));
            if (distanceSum > 2 * bounds.x) {
                // A point on the vertical axis has no slope, so its y is clamped to the semi-axis
                // directly instead.
                if (x != 0) {
                    // Intersect the line through the origin and the point with the ellipse
                    float k = y / x;
                    // Solving x²/a² + (kx)²/b² = 1 gives |x| = ab/sqrt(b² + a²k²); the sign of x
                    // picks the side. For a circle of radius 20 and input (30,30), k is 1 and the
                    // result is (14.14,14.14).
                    px = (float) (
                            bounds.x *
                                    bounds.y /
                                    Math.sqrt(
                                            Math.pow(bounds.y, 2) +
                                                    Math.pow(bounds.x, 2) *
                                                            Math.pow(k, 2)
                                    )
                                    * (x > 0 ? 1.0F : -1.0F));
                    py = k * px;
                } else {
                    if (y > bounds.y) {
                        py = bounds.y;
                    } else if (y < -bounds.y) {
                        py = -bounds.y;
                    }
                }
            }

        } else {
            // Also handles equal axes: c is then 0 and both focal distances are the distance from
            // the centre, so the test becomes a circle test. Here the roles of x and y are swapped
            // and the slope is x/y.
            float distanceSum = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y + c, 2))
                    + (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y - c, 2));
            if (distanceSum > 2 * bounds.y) {
                if (y != 0) {
                    float k = x / y;
                    py = (float) (
                            bounds.y *
                                    bounds.x /
                                    Math.sqrt(
                                            Math.pow(bounds.x, 2) +
                                                    Math.pow(bounds.y, 2) *
                                                            Math.pow(k, 2)
                                    )
                                    * (y > 0 ? 1.0F : -1.0F));
                    px = k * py;
                } else {
                    if (x > bounds.x) {
                        px = bounds.x;
                    } else if (x < -bounds.x) {
                        px = -bounds.x;
                    }
                }
            }
        }

        // Always a new vector, so the caller's input is not modified.
        return new FloatVec(px, py);
    }

    public final void init(Context context){
        // With attachToRoot true, inflate returns this view itself, so rootView is this slider.
        rootView = LayoutInflater.from(context).inflate(R.layout.lx_hraeslider, this, true);
        bgLayout = rootView.findViewById(R.id.HraeBgView);
        slLayout = rootView.findViewById(R.id.HraeSlView);
        bgImg    = rootView.findViewById(R.id.HraeBgImg);
        thImage  = rootView.findViewById(R.id.HraeThImg);
        ptImage  = rootView.findViewById(R.id.HraePtView);
        xText    = rootView.findViewById(R.id.HraeXtext);
        yText    = rootView.findViewById(R.id.HraeYtext);
        dbgPx    = rootView.findViewById(R.id.HraexDbugPx);
        dbgPy    = rootView.findViewById(R.id.HraexDbugPy);
        dbgPp    = rootView.findViewById(R.id.HraexDbugPp);
        // The pointer stays hidden until a touch is accepted.
        ptImage.setVisibility(GONE);
        // Applies the starting pad visibility; with the defaults (both flags true) the pad starts
        // GONE.
        setEnableUpTouchHidden(upTouchHidden);
    }
    //==============================================================================================
    // Recompute all sizes from the new layout size
    //==============================================================================================
    @Override public void    setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Only explicit pixel sizes are used; MATCH_PARENT (-1) and WRAP_CONTENT (-2) skip this,
        // and the default 100x100 sizes stay.
        if (params.width >= 0 && params.height >= 0) {
            viewSize.set(params.width, params.height);
            FloatVec size = viewSize;
            // Example: for a 1000x600 view with ratio 0.4 and padding ratio 0, the pad and track
            // are 240 px, thumbPos is (380,180) with zero offset, pointSize is 60 and the label
            // strip s is 24 with 12 px text.
            float ctrlSize = Math.min(size.x, size.y) * sliderRatio;
            float thumbPadding = (thumbPaddingRatio * ctrlSize);
            thumbSize.set(ctrlSize, ctrlSize);
            trackSize.set(ctrlSize - thumbPadding * 2, ctrlSize - thumbPadding * 2);
            // offset is counted in pad widths on both axes; this resting position is computed
            // again on touch release.
            thumbPos.set((viewSize.x - thumbSize.x) / 2 + offset.x * thumbSize.x,(viewSize.y - thumbSize.y) / 2 + offset.y * thumbSize.x);

            // Label strip thickness is one tenth of the track.
            float s = Math.min(trackSize.y ,trackSize.x) / 10;
            pointSize.set(trackSize.x / 4 , trackSize.y / 4);

            layoutView(thumbPos.x, thumbPos.y, thumbSize.x, thumbSize.y, bgLayout);
            layoutView(thumbPadding, thumbPadding, trackSize.x, trackSize.y, ptImage);
            layoutView(thumbPadding, thumbPadding, trackSize.x, trackSize.y, slLayout);
            layoutView(0, 0, trackSize.x, trackSize.y, bgImg);

            // The y label is rotated about its centre; the margins below put that centre at (s/2,
            // h/2), so once rotated it runs down the left edge of the track. With a 240 track and
            // s 24, it is 240x24 at (-108,108) with its centre at (12,120).
            yText.setRotation(-90);
            layoutView(0, 0, trackSize.x, s, xText);
            xText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  s / 2);

            layoutView(-(trackSize.y - s) / 2, (trackSize.y - s) / 2, trackSize.y, s, yText);
            yText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  s / 2);

            // Each layout change puts the values back at the range centre; _moveTo gets false so
            // no SET callback fires.
            valueX = (xMax - xMin) /2f + xMin;
            valueY = (yMax - yMin) /2f + yMin;
            _moveTo(valueX, valueY, false);
        }
    }

    //==============================================================================================
    // Clamp the current values to their ranges and apply them
    //==============================================================================================
    public void clampAndApply() {
        // Clamps the current values into range and applies them through moveTo, which clamps again
        // and fires SET.
        float targetX = valueX;
        float targetY = valueY;
        if      (valueX < xMin) targetX = xMin;
        else if (valueX > xMax) targetX = xMax;
        if      (valueY < yMin) targetY = yMin;
        else if (valueY > yMax) targetY = yMax;
        moveTo(targetX, targetY);
    }

    public final void updateTexts(float targetX, float targetY) {
        // Locale.ENGLISH keeps a dot as the decimal separator, giving labels such as "RUDD[50.0]";
        // with showValues off only the label shows.
        String textX = showValues ? String.format(Locale.ENGLISH, "[%.1f]", targetX) : "";
        String textY = showValues ? String.format(Locale.ENGLISH, "[%.1f]", targetY) : "";
        xText.setText(xLabel + textX);
        yText.setText(yLabel + textY);
    }
    //==============================================================================================
    // Hit tests
    //==============================================================================================
    public final boolean isOutsideMargins(Margins margins, FloatVec point, FloatVec viewSize) {
        // Null margins or point count as inside, so the touch is accepted. The comparisons are
        // strict: with margins.left 50, x = 40 is rejected and x = 50 is accepted.
        if (margins == null || point == null) return false;
        return point.y < margins.top || point.y > viewSize.y - margins.bottom ||
                point.x < margins.left || point.x > viewSize.x- margins.right;
    }

    /**
     * Compares against the view's getLeft/getTop/getRight/getBottom, which are relative to its
     * parent, with each side shrunk by the pad padding; a null point or view counts as inside.
     */
    public final boolean isOutsideView(FloatVec point, View view){
        if(point == null || view == null) return false;

        final float padding = thumbSize.y * thumbPaddingRatio;

        return  point.y >  view.getBottom() - padding
                || point.y <  view.getTop   () + padding
                || point.x <  view.getLeft  () + padding
                || point.x >  view.getRight () - padding
                ;
    }
    //==============================================================================================
    // Keep the pad centre far enough from the enabled view edges
    //==============================================================================================
    public final FloatVec clampByFlags(ClampFlags flags, FloatVec point, FloatVec thumbSize, FloatVec viewSize) {
        // Changes point in place and returns that same object; any null argument returns point
        // unchanged. Example: with a 240 pad, a 1000 wide view and the right flag set, x = 950
        // becomes 880.
        if (flags == null || point == null || thumbSize == null || viewSize == null) return point;
        FloatVec buffer = new FloatVec(thumbSize.x / 2, thumbSize.y / 2);
        FloatVec limit = new FloatVec(viewSize.x - buffer.x, viewSize.y - buffer.y);
        if (flags.left && point.x < buffer.x) point.x = buffer.x;
        if (flags.top && point.y < buffer.y) point.y = buffer.y;
        if (flags.right && point.x > limit.x) point.x = limit.x;
        if (flags.bottom && point.y > limit.y) point.y = limit.y;
        return point;
    }
    //==============================================================================================
    // Getters
    //==============================================================================================
    public boolean getInTouch(){ return inTouch; }
    /**
     * Returns the pad height, not the view height.
     */
    public float getSldViewHeight(){ return thumbSize.y; }
    public boolean getbHidden() { return hidden; }
    //==============================================================================================
    // Return to the resting position
    //==============================================================================================
    public void resetPosition() {
        // The clamp is overwritten on any axis that recenters; an axis that does not recenter
        // keeps its last clamped value. _moveTo gets false because onTouchEvent sends UP itself.
        float newX = valueX, newY = valueY;
        if (valueX < this.xMin) newX = this.xMin;
        else if (valueX > this.xMax) newX = this.xMax;
        if (valueY < this.yMin) newY = this.yMin;
        else if (valueY > this.yMax) newY = this.yMax;
        if (this.centerXOnReset) newX = ((xMax - xMin) / 2f + xMin);
        if (this.centerYOnReset) newY = (yMax - yMin) / 2f + yMin;
        _moveTo(newX,  newY,false);
    }

    //==============================================================================================
    // Move the handle to the given values
    //==============================================================================================
    public void moveTo(float x, float y) { _moveTo(x, y, true); }
    /**
     * Clamps the values, turns them into a touch point in view coordinates and lays it out through
     * layoutThumb, so programmatic values also go through the ellipse clamp and the dead-zone
     * snap.
     */
    public final void _moveTo(float x, float y , boolean inputEvent) {
        if (x < xMin)        x = xMin;
        else if (x > xMax)   x = xMax;
        if (y < yMin)        y = yMin;
        else if (y > yMax)   y = yMax;
        this.valueX = x; this.valueY = y;
        // Convert the values into a touch position inside the pad
        FloatVec trackSize2 = new FloatVec(trackSize.x - pointSize.x , trackSize.y - pointSize.y );
        float thumbPadding = getThumbPadding();
        float xPoint =  pointSize.x / 2   ;
        float yPoint =  pointSize.y / 2  ;
        xPoint += (valueX - xMin) / (xMax - xMin) * trackSize2.x ;
        // Inverted so yMax maps to the top of the track.
        yPoint += ((yMax - yMin) - (valueY- yMin) ) / (yMax - yMin) * trackSize2.y  ;
        // Example: 240 track, 60 handle and range 0..100; moveTo(100,100) gives point (210,30)
        // inside the pad, 90 right of and 90 above its centre. The circle of radius 90 clamps that
        // to (63.64,63.64), so both values end near 85.4.
        layoutThumb(xPoint + thumbPos.x + thumbPadding ,yPoint + thumbPos.y + thumbPadding , thumbPos);
        // Only moveTo passes true, so the internal resets never fire SET.
        if (inputEvent) {
            if (listener != null) {
                listener.onTouchStateChanged(this, TouchAction.SET  );
            }
        }
    }
    //==============================================================================================
    // Place the handle for a touch at x/y, with the pad at dataPoint
    //==============================================================================================
    public final void layoutThumb(float x, float y, FloatVec dataPoint) {

        // x and y are in view coordinates and dataPoint is the pad's top-left corner. The method
        // rewrites the values, lays out the pad and handle, turns the pointer and updates the
        // labels; with useOffsetCalc off the values are not derived from x and y, so only the
        // current values are laid out.
        FloatVec trackSize2 = new FloatVec(trackSize.x - pointSize.x, trackSize.y - pointSize.y);
        float thumbPadding = getThumbPadding();
        float xOffset = pointSize.x / 2;
        float yOffset = pointSize.y / 2 ;

        FloatVec currCenterPoint = new FloatVec(dataPoint.x + thumbSize.x / 2, dataPoint.y + thumbSize.y / 2);
        // Relative to the pad centre with y flipped to point up, which is the frame clampToBounds
        // expects.
        FloatVec tPoint = new FloatVec(x - currCenterPoint.x, currCenterPoint.y - y);
        // 1. Clamp the touch to the track ellipse and derive the values from it
        if (useOffsetCalc) {
            // Semi-axes come from the usable travel, so the clamped handle centre stays inside the
            // track.
            FloatVec semiAxes = new FloatVec( trackSize2.x / 2f , trackSize2.y / 2f );
            FloatVec clamped = clampToBounds(tPoint, semiAxes);

            // Shifts the clamped offset back to a distance from the track's left edge. Example:
            // pad 240 with no padding and clamped.x 0 gives 120, so percX is (120-30)/180 = 0.5
            // and x is 50.
            float extraX = clamped.x + (currCenterPoint.x - dataPoint.x - thumbPadding);
            // Same for y, with the sign flipped back to screen direction.
            float extraY = (currCenterPoint.y - dataPoint.y - thumbPadding) - clamped.y ;

            float percX  = (extraX - xOffset) / trackSize2.x;
            valueX       = percX * (xMax - xMin) + xMin ;
            float percY  = (extraY - xOffset) / trackSize2.y;
            valueY       = (yMax - yMin) - percY * (yMax - yMin) + yMin;

            if (dbgPx.getVisibility() == VISIBLE)
                layoutView( clamped.x + currCenterPoint.x -3, currCenterPoint.y-3, 6, 6, dbgPx);
            if (dbgPy.getVisibility() == VISIBLE)
                layoutView( currCenterPoint.x -3, -clamped.y + currCenterPoint.y - 3, 6, 6, dbgPy);
            if (dbgPp.getVisibility() == VISIBLE)
                layoutView( clamped.x + currCenterPoint.x -3, -clamped.y + currCenterPoint.y -3, 6, 6, dbgPp);
        }

        // 2. Snap values inside the dead zone to the centre
        float xCenter = (  (xMax - xMin) / 2f + xMin);
        float yCenter = (  (yMax - yMin) / 2f + yMin);
        // A deadZone of 0 turns snapping off for that axis.
        if (deadZone.x > 0 && Math.abs(valueX - xCenter) < Math.abs((xMax-xMin) * deadZone.x)  ) {
            valueX = xCenter; }
        if (deadZone.y > 0 && Math.abs(valueY - yCenter) < Math.abs((yMax-yMin) * deadZone.y)  ) {
            valueY = yCenter;
        }

        // 3. Position the handle and the direction pointer from the values
        float xPoint = xOffset + (valueX - xMin) / (xMax - xMin) * trackSize2.x;
        float yPoint = yOffset  + ((yMax - yMin) - (valueY- yMin) ) / (yMax - yMin) * trackSize2.y  ;
        // Handle centre relative to the track centre, with y pointing up.
        FloatVec realPoint = new FloatVec( xPoint - trackSize.x/2,   trackSize.y /2  - yPoint );

        float length = (float) Math.sqrt(Math.pow(realPoint.x, 2) + Math.pow(realPoint.y, 2));
        float angle = 0;
        // asin only covers -90..90 degrees, so the left half is mirrored with 180 - angle.
        // Example: (-10,0) gives 180 and a rotation of 180; (0,10) gives 90 and a rotation of 270.
        // A zero length leaves angle 0.
        if (length != 0)
            angle = (float) (Math.asin(realPoint.y / length) * 57.29577951308232); // radians to degrees
        if (realPoint.x < 0) angle = 180 - angle;
        // View rotation turns clockwise, so 360 - angle turns the counter-clockwise math angle
        // into a view rotation.
        ptImage.setRotation(360 - angle);

        // The pad is laid out at dataPoint on every call; this is how a touch-down moves a hidden
        // pad to the finger.
        layoutView( dataPoint.x, dataPoint.y, thumbSize.x, thumbSize.y , bgLayout);
        layoutView( xPoint - pointSize.x/2, yPoint - pointSize.y/2, pointSize.x, pointSize.y   ,thImage);

        updateTexts(valueX, valueY);
    }

    //==============================================================================================
    // Ranges
    //==============================================================================================
    public void setXRange(float first , float second) { xMax = Math.max(first, second); xMin = Math.min(first, second); }
    /**
     * Arguments may come in either order, so setYRange(100,-100) gives min -100 and max 100; the
     * current values are not clamped until the next move.
     */
    public void setYRange(float first , float second) { yMax = Math.max(first, second); yMin = Math.min(first, second); }
    public float getCenterX() {  return (xMax - xMin) / 2f + xMin; }
    public float getCenterY() { return (yMax - yMin) / 2f + yMin; }
    //==============================================================================================
    // Touch handling
    //==============================================================================================
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The method always returns true, even when touch is disabled, so this view keeps getting
        // the whole gesture.
        super.onTouchEvent(event);
        if (!touchEnabled) return true;
        touchPoint.set(event.getX(), event.getY());
        float x = touchPoint.x; float y = touchPoint.y;
        TouchAction operation = TouchAction.NULL;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While hidden the pad appears wherever the touch lands inside the margins
                this.inTouch = hidden ? !isOutsideMargins(margins, touchPoint, viewSize) : !isOutsideView(touchPoint, bgLayout );
                if (this.inTouch) {
                    bgLayout.setVisibility(VISIBLE);
                    operation = TouchAction.DOWN;
                    // The flags keep a pad placed at the touch point inside the chosen edges; x
                    // and y are read again because the point may have moved.
                    touchPoint = clampByFlags(clampFlags, touchPoint, thumbSize, viewSize);
                    x = touchPoint.x; y = touchPoint.y;
                    // A hidden pad is centred on the touch, so the first layoutThumb sees an
                    // offset of (0,0) and shows the centre values; a visible pad stays put and the
                    // touch sets the values directly.
                    if (hidden) thumbPos.set(x - thumbSize.x / 2, y - thumbSize.y / 2);
                    if ( !lockHandle) layoutThumb(x, y , thumbPos);
                    ptImage.setVisibility(VISIBLE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.inTouch) {
                    operation = TouchAction.MOVE;
                    // Raw move points are not clamped by the flags, but the ellipse clamp in
                    // layoutThumb keeps the handle inside the track.
                    if (!lockHandle) layoutThumb(x, y , thumbPos);
                }
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture is handled like a release.
            case MotionEvent.ACTION_CANCEL:
                if (this.inTouch) {
                    operation = TouchAction.UP;
                    // Restores the resting pad position with the same formula as setLayoutParams;
                    // resetPosition then lays the pad out there through layoutThumb.
                    thumbPos.set((viewSize.x - thumbSize.x) / 2 + offset.x * thumbSize.x,
                            (viewSize.y - thumbSize.y) / 2 + offset.y * thumbSize.x);
                    if (!lockHandle) resetPosition();
                    ptImage.setVisibility(GONE);
                    bgLayout.setVisibility(upTouchHidden && hidden ? GONE : VISIBLE);
                }
                // Cleared even when the touch was never accepted.
                inTouch = false;
                break;
        }
        // Sent once per event that changed the slider, after the views were updated.
        if (listener != null && operation != TouchAction.NULL) { listener.onTouchStateChanged(this, operation);  }
        return true;
    }
    //==============================================================================================
    // X position as 0..1, with the dead zone removed around the centre
    //==============================================================================================
    public float getXPercent() {
        // Maps valueX to 0..1 with the dead-zone band collapsed to 0.5 and the rest stretched to
        // fill. For 0..100 and deadZone 0.2 the band is ±10: 55 gives 0.5, 80 gives 0.5 +
        // (20/40)/2 = 0.75, and 100 gives 1.0. innerValue is only used for logging.
        float innerValue = (valueX - xMin) / (xMax - xMin);
        float mid = (xMax - xMin) / 2 + xMin;
        float outronehalf = Math.abs((xMax - xMin) / 2 * deadZone.x);
        float inrange = Math.abs(valueX - mid) - outronehalf;
        if (inrange < 0) inrange = 0;
        float inrangePerc = inrange / ((xMax - xMin) / 2 - (outronehalf));
        float halfPerc = inrangePerc / 2;
        float outValue = (valueX - mid < 0 ? 0.5f - halfPerc : 0.5f + halfPerc);
        // Logs once per change of valueX.
        if (debugLog && lastPrintedX != valueX) {
            lastPrintedX = valueX;
            Log.d("lxHraeSlider", String.format(Locale.ENGLISH, "xPrecent: midx:%6.1f,  vx:%6.1f,  virx:%6.1f,  ofsx:%6.1f,  pctx:%6.2f,  retx:%6.2f,  perc:%6.2f         ",
                    mid, valueX, outronehalf, inrange, inrangePerc, outValue, innerValue));
        }
        return outValue;
    }

    public float getValueX() { return valueX; }
    /**
     * Goes through moveTo, so the new value fires SET and passes the ellipse clamp and the dead
     * zone.
     */
    public void setValueX(float xValue) { moveTo(xValue, valueY); }
    public float getValueY() { return valueY; }
    public void setValueY(float yValue) {  moveTo(valueX, yValue); }
    public void setBgAlpha(float alpha) { bgImg.setAlpha(alpha); }
    public void setBgImg(int resId) { bgImg.setBackgroundResource(resId); }
    /**
     * Copies the fields, so later changes to the caller's object have no effect; null is ignored.
     */
    public void setEnMg(ClampFlags enMg) { if ( enMg != null) clampFlags.copyFrom(enMg); }
    /**
     * The pad is GONE only when both upTouchHidden and hidden are true.
     */
    public void setEnableUpTouchHidden(boolean enableUpTouchHidden) {
        upTouchHidden = enableUpTouchHidden;
        bgLayout.setVisibility(upTouchHidden && hidden ? GONE : VISIBLE);
    }
    /**
     * Copies the fields; null is ignored.
     */
    public  void setMargin(Margins margin) { if (margin != null) this.margins.copyFrom(margin); }
    /**
     * Sets the recentring flag and moves y at once, to the centre or to yMin, without a SET
     * callback.
     */
    public void setMiddleEyVl(boolean middelShow) {
        centerYOnReset = middelShow;
        float x = valueX;
        float y = yMin;
        if (middelShow) y = (yMax - yMin) / 2f + yMin;
       _moveTo(x,y,false);
    }
    /**
     * Read when the resting position is computed, in setLayoutParams and on touch release.
     */
    public void setOfst(FloatVec offset) {
        this.offset.set(offset.x,offset.y);
    }
    public void setPtImg(int resId) { ptImage.setBackgroundResource(resId); }
    /**
     * Used only in setLayoutParams, so it shows after the next layout.
     */
    public void setSlvSel(float inSlvSel) {  sliderRatio = (inSlvSel);    }
    public void setThAlpha(float alpha) { thImage.setAlpha(alpha); }
    /**
     * Negative sizes become 0, which turns snapping off on that axis.
     */
    public void setVirtual(FloatVec vec) {
        deadZone.set(
                vec.x >= 0 ? vec.x : 0,
                vec.y >= 0 ? vec.y : 0
        );
    }

    /**
     * Applies the visibility rule again for the new mode.
     */
    public void setbHidden(boolean isHidden){
        this.hidden = isHidden;
        setEnableUpTouchHidden(upTouchHidden);
    }
    //==============================================================================================
    // Y position as 0..1, with the dead zone removed around the centre
    //==============================================================================================
    public float getYPercent() {
        // Same mapping as getXPercent but for y; values above the centre, which are higher on
        // screen, return more than 0.5.
        float innerValue = (valueY- yMin) / (yMax - yMin);
        float mid = (yMax - yMin) / 2 + yMin;
        float outronehalf = Math.abs((yMax - yMin) / 2 * deadZone.y);
        float inrange = Math.abs(valueY - mid) - outronehalf;
        if (inrange < 0) inrange = 0;
        float inrangePerc = inrange / ((yMax - yMin) / 2 - (outronehalf));
        float halfPerc = inrangePerc / 2;
        float outValue = (valueY - mid < 0 ? 0.5f - halfPerc : 0.5f + halfPerc);
        if (debugLog && lastPrintedY != valueY ) {
            lastPrintedY = valueY ;
            Log.d("lxHraeSlider", String.format(Locale.ENGLISH, "yPrecent: midy:%6.1f,  vy:%6.1f,  viry:%6.1f,  ofsy:%6.1f,  pcty:%6.2f,  rety:%6.2f,  perc:%6.2f       ",
                    mid,   valueY ,    outronehalf,  inrange,    inrangePerc,        outValue,      innerValue    ));
        }
        return outValue;
    }

}
