package com.activity.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.activity.basic.ActBasic;
import com.activity.basic.FrgmBasic;
import com.activity.home.fragment.FrgmAlbum;
import com.activity.home.fragment.FrgmHelp;
import com.activity.home.fragment.FrgmHome;
import com.activity.other.ActHelp;
import com.mjx.mdrone.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.SdkManager;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

public class ActHome extends ActBasic implements lxFuntionBtnView.OnItemSelectedListener , FrgmBasic.PanelCallback {



    public final static String TAG = "ActHome";
    /**
     * The bar height is 8% of the screen height, kept within 80..180 px.
     */
    public final static float SCALE_FACTOR = 0.08f;
    public final static float MIN_BAR_HEIGHT = 80f;
    public final static float MAX_BAR_HEIGHT = 180f;


    public SdkManager appCore = SdkManager.getInstance();
    public final Handler handler = new Handler();

    // Container that hosts the fragments
    public ViewGroup fragmentContainer = null;
    public ViewGroup bottomBarContainer = null;
    public lxFuntionBtnView funcBtnView = null;

    public final List<FrgmBasic> fragments = new ArrayList<>();
    // Height of the bottom button bar
    public float barHeight = 0;

    public FrgmBasic currentFragment = null;

    //region Inner methods

    /**
     * Switch two fragments with specific animation
     * @param newFrgm the new fragment to be switched to
     * @param direction the switch direction, positive value means the new Fragment is switch to right side
     */
    private void switchFragment(FrgmBasic newFrgm, int direction) {
        if(newFrgm == null) return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Assign enter and exit animation according to specific direction
        if (direction > 0) {
            // A positive direction slides the new fragment in from the right and the old one out
            // to the left; zero sets no animation.
            transaction.setCustomAnimations(R.anim.frgm_right_in, R.anim.frgm_left_out);
        } else if (direction < 0) {
            transaction.setCustomAnimations(R.anim.frgm_left_in, R.anim.frgm_right_out);
        }
        // Add or show the fragment
        if (!newFrgm.isAdded()) {
            // Hide the current fragment if there is one
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.add(fragmentContainer.getId(), newFrgm, newFrgm.getClass().getName());
        } else {
            // Show the next fragment
            if (currentFragment != newFrgm) {
                transaction.hide(currentFragment).show(newFrgm);
            }
        }

        // This is recorded before commit, and commit applies asynchronously, so currentFragment
        // may name a fragment whose transaction is still pending.
        currentFragment = newFrgm;
        transaction.commit();

    }

    /**
     * Example: 1920 px gives 153.6; 800 px gives 64, raised to 80; 2400 px gives 192, cut to 180.
     */
    public static float calcBarHeight(float totalHeight) {
        float h = totalHeight * SCALE_FACTOR;
        return Math.min(Math.max(h, MIN_BAR_HEIGHT), MAX_BAR_HEIGHT);
    }

    /**
     * Cb from FrgmBasic.PanelCallback
     * @param visible the new visibilty
     */
    @Override
    public void onPanelVisibilityChanged(boolean visible) {
        // The bar is hidden while a fragment's panel is shown and reappears when the panel closes.
        funcBtnView.setVisibility(visible ? View.GONE: View.VISIBLE);
    }

    /**
     * Will call when item of the bottom bar is selected.
     * @param prevIndx the previous selection index
     * @param index the new selection index
     * @return return true if the selection item should be selected, return false if it should not
     */
    @Override  public boolean onItemSelected(lxFuntionBtnView bar, int prevIndx, int index) {
        // Index 2 opens the help screen as its own activity; returning false leaves the bar's
        // previous selection in place.
        if(index == 2){
            ViewUtils.startActivity(this, ActHelp.class, null);
            return false;
        }
        if((index>=0) && (index< fragments.size())){
            // The direction is the index difference, so moving to a higher index animates in from
            // the right.
            switchFragment(fragments.get(index), index - prevIndx);
        }
        return true;
    }

    //endregion

    //region Overrided methods

    @Override
    public void onInitViews() {
        fragmentContainer = getViewGroup(1);
        bottomBarContainer = getViewGroup(2);

        // If either container is missing, no fragments and no bar are created.
        if((fragmentContainer == null) || (bottomBarContainer == null))return ;
        fragmentContainer.setVisibility(View.VISIBLE);
        bottomBarContainer.setVisibility(View.VISIBLE);

        // Create 3 fragments
        fragments.clear();
        fragments.add(new FrgmHome());
        fragments.add(new FrgmAlbum());
        fragments.add(new FrgmHelp());

        // Set the panel callback to all fragments
        for(FrgmBasic f : fragments){
            f.panelCallback = this;
            f.indexOfStack = 0;
        }

        funcBtnView = new lxFuntionBtnView(this);
        bottomBarContainer.addView(funcBtnView);
        // This must be set before select(0), because select does nothing without a listener. That
        // first call passes 0 as both indices, so the home fragment is added with no animation.
        funcBtnView.listener = this;

        funcBtnView.setBackgroundColor(Color.rgb(0xF2, 0xF2, 0xF2));
        funcBtnView.select(0);

    }


    /**
     * Will call when screen size changed.
     * @param wPixels width in pixels
     * @param hPixels height in pixels
     */
    @Override
    public void onScreenSizeChanged(float wPixels, float hPixels) {
        // The fragment container takes the full screen and the bar overlays its bottom. Example: a
        // 1920 px high screen gives a bar at y 1766.4, 153.6 px tall.
        barHeight = calcBarHeight(hPixels);
        // Resize the fragment container and the bottom bar
        ViewFactory.setViewFrame(0, 0, wPixels, hPixels, fragmentContainer);


        ViewFactory.setViewFrame(0, hPixels - barHeight, wPixels, barHeight, funcBtnView);


    }


    @Override  public void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override  public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clickTwiceFinish = true;

        // The core is told of creation before it is started.
        appCore.onCreateView(this, savedInstanceState);
        appCore.start();
    }


    @Override  public void onDestroy() {
        // Teardown calls reach the core before super, while start and resume calls reach it after
        // super, so the core is notified on the live side of each transition.
        appCore.stop();
        appCore.onDestroy(this);
        super.onDestroy();
    }


    @Override  public void onLowMemory() {
        appCore.onLowMemory(this);
        super.onLowMemory();
    }


    @Override  public void onPause() {
        appCore.onPause(this);
        // After pause the core holds no state listener until one is assigned again.
        appCore.stateListener = null;
        super.onPause();
    }


    @Override  public void onResume() {
        super.onResume();

        appCore.onResume(this);
    }


    @Override  public void onStart() {
        super.onStart();
        appCore.onStart(this);
    }


    @Override  public void onStop() {
        appCore.onStop(this);
        super.onStop();
    }


    @Override public void onResumeExtra() {
        super.onResumeExtra();
        // Should refresh the button texts if language is changed
        funcBtnView.refreshText();

        if((getSupportFragmentManager().getFragments() != null) && (getSupportFragmentManager().getFragments().size() > 0)){
            // Every attached FrgmBasic is notified, including hidden ones.
            for(Fragment fm : getSupportFragmentManager().getFragments()){
                if(fm instanceof FrgmBasic){
                    ((FrgmBasic) fm).onViewReady();
                }
            }
        }
    }

    @Override public float getPanelHeight(){
        return barHeight;
    }

    public float getBarHeight(){
        return barHeight;
    }

    //endregion

}
