/*
 * A ViewPager subclass that adds no behaviour; its single constructor takes the attribute set, as
 * layout inflation requires.
 */
package com.activity.home.lgphotoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The viewer's pager (act_photo): one lgPhotoAdapter page per photo or video. */
public class lgPicViewPager extends ViewPager {
    public lgPicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
