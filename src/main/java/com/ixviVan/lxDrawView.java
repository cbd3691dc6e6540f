/*
 * Holds a list of lxRect boxes and one line segment, both given as fractions of the view's width
 * and height, and paints them in onDraw by multiplying by the current size. drawRect and drawLine
 * copy the data into fields the view owns and call invalidate. clean sets a flag that makes onDraw
 * paint nothing until the next drawLine. The setters are synchronized on the view, and the
 * rectangle list is also locked on itself while it is replaced or iterated.
 */
package com.ixviVan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * View that outlines rectangles, and draws a line, given in fractions of its own size, using one
 * shared Paint.
 */
public class lxDrawView extends View {
    private static final String TAG = lxDrawView.class.getSimpleName();
    private Context Cntx = null;

    /**
     * Init sets this to a red 2-pixel stroke. setPaint changes it for the rectangles and the line
     * alike.
     */
    private final Paint paint = new Paint();

    /**
     * Starts false, so the view draws at once. clean sets it to true, and only drawLine sets it
     * back to false.
     */
    private boolean isClean = false;

    /**
     * A mutable point. add, sub and abssub return a new Pt and leave this one unchanged, and a
     * null argument counts as (0, 0).
     */
    public static class Pt {
        float x = 0, y = 0;

        public Pt() {
        }

        public Pt(Pt p) {
            if (p == null) return;
            this.x = p.x;
            this.y = p.y;
        }

        public Pt(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public void set(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public void set(Pt p) {
            if (p == null) return;
            this.x = p.x;
            this.y = p.y;
        }

        public Pt add(float dx, float dy) {
            return new Pt(this.x + dx, this.y + dy);
        }

        public Pt add(Pt p) {
            return new Pt(this.x + ((p == null) ? 0f : p.x),
                    this.y + ((p == null) ? 0f : p.y));
        }

        public Pt sub(float dx, float dy) {
            return new Pt(this.x - dx, this.y - dy);
        }

        public Pt sub(Pt p) {
            return new Pt(this.x - ((p == null) ? 0f : p.x),
                    this.y - ((p == null) ? 0f : p.y));
        }

        /**
         * Gives the absolute difference on each axis, e.g. (1, 5) abssub (4, 2) gives (3, 3).
         */
        public Pt abssub(Pt p) {
            return new Pt(
                    Math.abs(this.x - ((p == null) ? 0f : p.x)),
                    Math.abs(this.y - ((p == null) ? 0f : p.y)));
        }

        /**
         * Gives the Euclidean distance, e.g. from (0, 0) to (3, 4) the result is 5.
         */
        public float distance(float x, float y) {
            return (float) Math.sqrt(Math.pow(x - this.x, 2) + Math.pow(y - this.y, 2));
        }

        /**
         * A null p measures the distance to the origin.
         */
        public float distance(Pt p) {
            return (float) Math.sqrt(Math.pow(((p == null) ? 0f : p.x) - this.x, 2)
                    + Math.pow(((p == null) ? 0f : p.y) - this.y, 2));
        }

        @NonNull
        @Override
        public String toString() {
            // Each axis is padded to 5 characters with one decimal, e.g. (3, 12.5) prints as "[
            // 3.0,  12.5]".
            return String.format(Locale.ENGLISH, "[%5.1f, %5.1f]", x, y);
        }
    }

    /**
     * Hides everything but keeps the stored rectangles and line. drawRect alone does not show them
     * again, because it leaves the flag set.
     */
    public synchronized void clean() {
        isClean = true;
        invalidate();
    }

    public lxDrawView(Context context) {
        super(context);
        // All three constructors go through Init, so the default paint applies whether the view is
        // built in code or inflated from a layout.
        Init(context);
    }

    private void Init(Context context) {
        Cntx = context;
        setPaint(Color.RED, 2f, Paint.Style.STROKE);
    }

    public lxDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public lxDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context);
    }

    /**
     * The view keeps its own copies through set, so later changes to the caller's points do not
     * move the line. Both start at (0, 0), so before any drawLine the line has zero length at the
     * top-left corner.
     */
    private final Pt lxPt1 = new Pt();
    private final Pt lxPt2 = new Pt();

    public synchronized void drawLine(Pt p1, Pt p2) {
        // If either point is null, the call is ignored and the previous line stays.
        if (p1 == null) return;
        if (p2 == null) return;
        lxPt1.set(p1);
        lxPt2.set(p2);
        isClean = false;
        invalidate();
    }

    /**
     * This one object is reused for every rectangle, so onDraw allocates nothing.
     */
    private final RectF mRectF = new RectF();
    private final List<lxRect> mRectList = new ArrayList<>();

    public synchronized void drawRect(List<lxRect> rectList) {
        synchronized (mRectList) {
            // The list is cleared first, so null or empty input removes all rectangles.
            mRectList.clear();
            if (rectList != null && rectList.size() > 0)
                mRectList.addAll(rectList);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isClean) return;
        float w = getWidth();
        float h = getHeight();

        // rectangles are stored in relative coordinates and scaled to the view size
        synchronized (mRectList) {
            for (lxRect r : mRectList) {
                // Converts x, y, w, h into left, top, right, bottom. For example, in a 200x100
                // view, (0.1, 0.2, 0.5, 0.3) becomes (20, 20, 120, 50).
                mRectF.set(r.x * w, r.y * h, (r.x + r.w) * w, (r.y + r.h) * h);
                canvas.drawRect(mRectF, paint);
            }
        }
        // the drawLine points are fractions of the view size too
        canvas.drawLine(lxPt1.x * w, lxPt1.y * h, lxPt2.x * w, lxPt2.y * h, paint);
    }

    /**
     * Does not call invalidate, so the new paint shows on the next redraw.
     */
    public synchronized void setPaint(int color, float strokeWidth, Paint.Style style) {
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
    }

}
