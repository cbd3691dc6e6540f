/*
 * Shows a translucent overlay with a centred round label that counts down the remaining
 * milliseconds, then calls a listener and hides itself. show makes the overlay visible, stores the
 * listener and starts a worker thread. The thread polls the clock and uses post to send label
 * updates and the final callback to the UI thread. reset hides the overlay, drops the listener and
 * stops the thread; it runs at construction and again after the countdown ends. setLayoutParams
 * sizes the label from the explicit width and height it is given.
 */
package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.ViewFactory;
import unnamed.ViewUtils;

public class lxStopTimsView extends FrameLayout {
    public static final String TAG = "lxStopTimsView";

    public Context context = null;
    public TextView textView = null;
    public OnCountdownListener listener = null;
    public boolean showing = false;
    /**
     * The one running countdown, or null when idle; because startCountdown ignores calls while
     * this is set, a second show keeps the first countdown's duration.
     */
    public CountdownThread countdownThread = null;

    public interface OnCountdownListener
    {
        void onFinished(lxStopTimsView sender);
    }

    public lxStopTimsView(@NonNull Context context)
    {
        super(context);
        init(context);
    }

    public lxStopTimsView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public lxStopTimsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    public void init(Context context)
    {
        // A half-transparent black backdrop; setting the view clickable makes the overlay consume
        // touches instead of passing them to views beneath it.
        this.setBackgroundColor(0x80000000);
        this.context = context;
        this.textView = ViewFactory.createTextView(context, this, null, Color.WHITE, 0, null);
        this.setClickable(true);
        // The overlay starts hidden, with no listener and no thread.
        this.reset();
    }
    /**
     * The posted finish runnable calls this after onFinished, and this is what nulls
     * countdownThread after a natural finish, so a new countdown can start only once that runnable
     * has run.
     */
    public void reset()
    {
        this.listener = null;
        this.setVisibility(View.GONE);
        this.showing = false;
        stopCountdown();
    }
    public boolean isShowing()
    {
        return this.showing;
    }
    public void show(int duration, OnCountdownListener listener)
    {
        this.setVisibility(View.VISIBLE);
        this.showing = true;
        this.listener = listener;
        startCountdown(duration);
    }

    public final void startCountdown(int duration)
    {
        // A zero or negative duration starts nothing, leaving the overlay visible with no
        // automatic finish.
        if (this.countdownThread == null)
        {
            if (duration > 0)
            {
                this.countdownThread = new CountdownThread(duration);
                this.countdownThread.start();
            }
        }
    }
    public final void stopCountdown()
    {
        if (this.countdownThread != null)
        {
            // Setting the flag and interrupting the thread makes the worker exit either at the
            // loop check or from its sleep; the reference is dropped at once, without waiting for
            // the thread to end.
            this.countdownThread.stopped = true;
            this.countdownThread.interrupt();
            this.countdownThread = null;
        }
    }
    public class CountdownThread extends Thread
    {
        public int duration = 0;
        public boolean stopped = false;

        public CountdownThread(int duration)
        {
            this.duration = duration;
        }

        @Override
        public void run() {
            long startOn = 0;
            long lastOn = 0;
            long curOn;
            while (this.stopped == false)
            {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
                curOn = System.currentTimeMillis();
                // The start time is taken on the first tick, after the first 5 ms sleep, not when
                // start() is called.
                if (startOn == 0) startOn = curOn;
                // Example: with duration 3000, a tick 1200 ms after the first one gives remaining
                // 1800.
                final long remaining = this.duration - (curOn - startOn);
                if (remaining <= 0)
                {
                    // The finish runs on the UI thread because both the listener and reset work
                    // with views.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onFinished(lxStopTimsView.this);
                            reset();
                        }
                    });
                    break;
                }
                else
                {
                    // The label changes at most about every 100 ms; lastOn starts at 0, so the
                    // first tick always updates it.
                    if (curOn - lastOn > 100)
                    {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText(remaining + "");
                            }
                        });
                        lastOn = curOn;
                    }
                }
            }
        }
    }
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams lp) {
        super.setLayoutParams(lp);
        // Wrap and match sizes are negative and a zero size leaves nothing to fit, so only
        // explicit positive sizes lay out the label.
        if (lp.width <= 0 || lp.height <= 0) return;


        float wsize = lp.width;
        float hsize = lp.height;

        // Example: for 400x300, d is 180, x is 110, y is 60 and border is 5.4 (cast to 5); the
        // corner radius of 90 makes a circle and the text size is 72 px.
        float d = Math.min(wsize, hsize) * 0.6f;
        float x = (wsize - d) / 2;
        float y = (hsize - d) / 2;

        float border = d * 0.03f;
        ViewFactory.setViewFrame(x, y, d, d, this.textView);
        ViewUtils.setRoundBorder(0x30999999, (int)border, Color.RED, d / 2, this.textView);
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, d * 0.4f);
    }
}
