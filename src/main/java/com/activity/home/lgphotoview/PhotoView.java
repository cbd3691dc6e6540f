/*
 * Plain ImageView subclass that keeps all platform drawing and provides only the attribute-set
 * constructor that layout inflation calls.
 */
package com.activity.home.lgphotoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The picture of one viewer page (lg_photo_adapter); the adapter loads the image into it. */
public class PhotoView extends ImageView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
