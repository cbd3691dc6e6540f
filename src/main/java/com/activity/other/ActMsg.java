/*
 * Shows a title and a back button in the view group from getViewGroup(0); tapping back finishes
 * the activity. onScreenSizeChanged makes the title full width and the back button a square at the
 * left, both 6% of the screen height. onPause hides the soft keyboard.
 */
package com.activity.other;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.almeDor.lxImg;
import com.mjx.mdrone.R;

import unnamed.ViewFactory;
import unnamed.ViewUtils;

// 选择国家界面
public class ActMsg extends ActBasic implements View.OnClickListener {
    public final static String TAG    = "ActMsg";

    public ViewGroup	contentLayout	= null;
    public lxImg    backButton		= null;
    public TextView    titleView       = null;

    @Override
    public void onInitViews(){
        contentLayout   = getViewGroup(0);
        if (contentLayout == null)
            return;
        contentLayout.setVisibility(View.VISIBLE);

        titleView = ViewFactory.createTextView(this, contentLayout, getString(R.string.register_selCountry), 0xFF333333, 0, null);
        backButton = ViewFactory.createImageButton(this, contentLayout, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this);
    }



    @Override public void onScreenSizeChanged(float w, float h){
        // Example: h=1000 gives a 60-pixel bar, with a 60×60 back button overlapping the left end
        // of the title.
        float toolbarHeight = h * 0.06f;

        ViewFactory.layoutView(0, 0, w, toolbarHeight, titleView);
        ViewFactory.layoutView(0, 0, toolbarHeight, toolbarHeight, backButton);
    }

    @Override
    public void onClick(View v) {
        if(v == backButton) {
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when the screen loses focus, so it does not stay open over the next
        // screen.
        ViewUtils.hideSoftInput(this);
    }
}
