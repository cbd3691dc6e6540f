/*
 * Shows a help screen that hosts one FrgmHelp panel inside a content container. onInitViews styles
 * the title bar, creates the panel with this activity as its panel callback, and hands it to
 * switchFragment. switchFragment adds or shows the panel and records it in currentFragment.
 * onBackPressed reads currentFragment to decide whether back closes the screen.
 */
package com.activity.other;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.activity.basic.ActBasic;
import com.activity.basic.FrgmBasic;
import com.activity.home.fragment.FrgmHelp;
import com.mjx.mdrone.R;

// 帮助界面
public class ActHelp extends ActBasic implements FrgmBasic.PanelCallback {
    public final static String TAG = "ActHelp";
    public ViewGroup titleBar = null;
    public ViewGroup contentContainer = null;   // 用来放面板容器的容器
    public FrgmHelp helpFragment = null;        // 帮助面板
    public FrgmBasic currentFragment = null;    // 当前显示的面板

    /**
     * This host reports a panel height of 0 to its panels.
     */
    @Override public float getPanelHeight() {
        return 0;
    }

    /**
     * The sign of ascDesc picks the slide direction: positive enters from the right, negative from
     * the left, and 0 plays no animation. A null target does nothing. A fragment not yet added is
     * added, tagged with its class name; an added one is shown only if it differs from the current
     * one.
     */
    private void switchFragment(FrgmBasic targetFragment, int ascDesc) {
        if (targetFragment == null)
            return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (ascDesc > 0){
            ft.setCustomAnimations(R.anim.frgm_right_in,R.anim.frgm_left_out);
        }else if (ascDesc < 0){
            ft.setCustomAnimations(R.anim.frgm_left_in,R.anim.frgm_right_out);
        }
        if (!targetFragment.isAdded()) {
            // 第一次使用switchFragment()时currentFragment为null，所以要判断一下
            if (currentFragment != null)
                ft.hide(currentFragment);
            ft.add(contentContainer.getId(), targetFragment, targetFragment.getClass().getName());
        } else {
            if (currentFragment != targetFragment)
                ft.hide(currentFragment).show(targetFragment);
        }
        // currentFragment is updated before commit, so later calls and onBackPressed already see
        // the target while the transaction is still pending.
        currentFragment = targetFragment;

        ft.commit();
    }

    @Override
    public void onPanelVisibilityChanged(boolean bShow) {
    }

    @Override
    public void onInitViews() {
        titleBar            = getViewGroup(0);
        contentContainer    = getViewGroup(1);
        // Without a content container no panel is created, so helpFragment and currentFragment
        // stay null.
        if (contentContainer == null)
            return;
        if (titleBar != null){
            titleBar.setVisibility(View.VISIBLE) ;
            titleBar.setBackgroundColor(0xFF1D1F21);
        }

        contentContainer.setVisibility(View.VISIBLE);

        // 创建帮助面板
        helpFragment = new FrgmHelp();
        helpFragment.indexOfStack = 1;
        helpFragment.panelCallback = this;
        switchFragment(helpFragment, 0);

    }

    @Override
    public void onBackPressed(){
        // Back closes the activity only when there is no panel or the current panel reports
        // isTransparent() as false.
        if (currentFragment == null || !currentFragment.isTransparent())    // 验证面板是半透明的，半透明返回不关闭当前设置界面
            super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // pageTag is assigned before super.onCreate so it is already set while the base class runs
        // its creation.
        pageTag = TAG;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

}
