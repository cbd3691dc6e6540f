/*
 * Hosts the album screen: once views are initialised it takes three containers by index, makes
 * them visible and places a FrgmAlbum into the content container through switchFragment.
 * switchFragment keeps currentFragment as the one visible fragment, hiding the previous one and
 * adding or showing the target in a single transaction, with a slide animation chosen by the sign
 * of direction. Back presses are consumed while the current fragment reports itself transparent.
 * The resumed flag tracks pause and post-resume, and a background thread started in onCreate and
 * interrupted in onDestroy polls it.
 */
package com.activity.album;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.activity.basic.ActBasic;
import com.activity.basic.FrgmBasic;
import com.activity.home.fragment.FrgmAlbum;
import com.mjx.mdrone.R;

public class ActAlbum extends ActBasic implements FrgmBasic.PanelCallback
{
    public static final String TAG = "ActAlbum";

    public PauseWatcher watcher = null;
    public boolean resumed = true;
    public ViewGroup titleBar = null;
    public ViewGroup contentContainer = null;
    public ViewGroup bottomBar = null;
    public FrgmAlbum albumFragment = null;
    public FrgmBasic currentFragment = null;

    @Override
    public void onInitViews()
    {
        // Index 0 is the title bar, 1 the bottom bar and 2 the content container; setup needs the
        // last two, while the title bar is optional.
        titleBar = getViewGroup(0);
        bottomBar = getViewGroup(1);
        contentContainer = getViewGroup(2);

        if (bottomBar != null && contentContainer != null)
        {
            if (titleBar != null)
            {
                titleBar.setVisibility(View.VISIBLE);
                titleBar.setBackgroundColor(0xff1d1f21);
            }
            contentContainer.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);

            albumFragment = new FrgmAlbum();
            albumFragment.indexOfStack = 1;
            // This activity becomes the fragment's panel callback, so the fragment gets a panel
            // height of 0 and visibility changes are ignored.
            albumFragment.panelCallback = this;
            // Direction 0 sets no custom animation, so the first fragment appears without a slide.
            switchFragment(albumFragment, 0);
        }
    }

    @Override
    public void onBackPressed()
    {
        // While the current fragment is transparent, back is consumed here and the activity stays
        // open.
        if (currentFragment != null && currentFragment.isTransparent())
            return;

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        pageTag = TAG;
        super.onCreate(savedInstanceState);
        startPauseWatcher();
    }

    @Override
    public void onDestroy()
    {
        stopPauseWatcher();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // resumed goes false before the base pause and true only after post-resume finishes, so
        // the watcher sees the whole paused span.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();
        resumed = true;
    }

    @Override
    public float getPanelHeight()
    {
        return 0;
    }

    @Override
    public void onPanelVisibilityChanged(boolean show)
    {
    }

    public final void switchFragment(FrgmBasic target, int direction)
    {
        if (target == null)
            return;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A positive direction slides the new fragment in from the right, a negative one from the
        // left, and zero keeps the default transition.
        if (direction > 0)
            ft.setCustomAnimations(R.anim.frgm_right_in, R.anim.frgm_left_out);
        else if (direction < 0)
            ft.setCustomAnimations(R.anim.frgm_left_in, R.anim.frgm_right_out);
        // A fragment not yet added is added under its class name as tag; an added one is only
        // shown, so each instance is added once and later toggled by hide and show.
        if (!target.isAdded())
        {
            if (currentFragment != null)
                ft.hide(currentFragment);
            ft.add(contentContainer.getId(), target, target.getClass().getName());
        }
        else if (currentFragment != target)
            ft.hide(currentFragment).show(target);
        currentFragment = target;
        ft.commit();
    }

    private void startPauseWatcher()
    {
        if (watcher == null)
        {
            watcher = new PauseWatcher();
            watcher.start();
        }
    }

    private void stopPauseWatcher()
    {
        if (watcher != null)
        {
            // The run loop reads only resumed, so the interrupt is what ends a sleeping watcher,
            // through the InterruptedException break.
            watcher.stopRequested = true;
            watcher.interrupt();
            watcher = null;
        }
    }

    public final long getTimeDelta()
    {
        long start = System.currentTimeMillis();
        long current = System.currentTimeMillis();
        return current - start;
    }

    public class PauseWatcher extends Thread
    {
        public boolean stopRequested = false;

        @Override
        public void run()
        {
            // Sleeps 2 ms per pass while paused and ends as soon as resumed is true, including at
            // once if it is true when the thread starts.
            while (!resumed)
            {
                try
                {
                    Thread.sleep(2);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
    }
}
