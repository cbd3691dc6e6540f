package com.activity.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lxVTextBtn;
import com.mjx.mdrone.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ViewUtils;

/**
 * Bottom bar with the Home, Album and Help buttons, laid out side by side.
 */
public class lxFuntionBtnView extends FrameLayout implements lxVTextBtn.OnTapListener {



    public interface OnItemSelectedListener {
        boolean onItemSelected(lxFuntionBtnView v, int prevIndx, int thisIndx);
    }


    public static final String TAG = "lxBtmView";

    public Context context = null;

    public final List<lxVTextBtn> buttons = new ArrayList<>();

    public OnItemSelectedListener listener = null;

    public long lastClickTime = 0;

    public int selectedIndex = -1;

    /**
     * Called from every constructor. Buttons are created in index order so each button's list
     * position matches its index.
     */
    public final void init(@NonNull Context context){
        this.context = context;

        buttons.add(createButton(0, R.mipmap.bar_home_nor, R.mipmap.bar_home_sel, R.string.homebar_home));
        buttons.add(createButton(1, R.mipmap.bar_album_nor, R.mipmap.bar_album_sel, R.string.homebar_album));
        buttons.add(createButton(2, R.mipmap.bar_help_nor, R.mipmap.bar_help_sel, R.string.homebar_help));

    }

    /**
     * Create text btn view, and add it to this container
     * @param indx the index of this button
     * @param normalIcon the normal icon
     * @param selIcon the selected icon
     * @param textRes the text string resource
     * @return the created text btn view
     */
    public final lxVTextBtn createButton(int indx, int normalIcon, int selIcon, int textRes){
        lxVTextBtn vBtn = new lxVTextBtn(context);
        vBtn.setup(normalIcon, selIcon, context.getString(textRes), 0xFF898989, 0xFF4C8CED);
        vBtn.listener = this;
        vBtn.index = indx;
        // The text resource ID is kept in tag so refreshText can reload it after a language
        // change.
        vBtn.tag = textRes;
        vBtn.setImgSel(0.63f);
        addView(vBtn);
        return vBtn;
    }

    public lxFuntionBtnView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public lxFuntionBtnView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxFuntionBtnView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    @Override  public void onTap(lxVTextBtn btn) {
        if(btn == null)return ;
        select(btn.index);
    }


    /**
     * Select a particular item, call this when first time setup this manually
     * @param indx the 0 based index
     */
    public void select(int indx){
        // Do nothing if this is already selected, out of range or there is no listener
        if((selectedIndex == indx) || (indx < 0) || (indx >= buttons.size()) || (listener==null))
            return ;

        // Limit the user tap frequency to once per 250 ms
        long tapTime = System.currentTimeMillis();
        // This also applies to programmatic calls: a select within 250 ms of the previous attempt
        // is dropped.
        if(tapTime - lastClickTime < 250){
            return ;
        }
        // This is updated before the listener is asked, so a rejected selection still starts the
        // 250 ms window.
        lastClickTime = tapTime;

        // On the first selection there is no previous index, so indx is passed for both.
        if(!listener.onItemSelected(this, selectedIndex < 0 ? indx : selectedIndex, indx)){
            return ;
        }
        // Ok to selection this
        for(lxVTextBtn b : buttons){
            b.setActive(b.index == indx);
            if(b.isActive()){
                // selectedIndex changes only if the button reports itself active after being
                // selected.
                selectedIndex = indx;
            }
        }
    }

    /**
     * Will called by the parent widget to indicate the text btn should refresh it'self text.
     * this is used when the language changed
     */
    public void refreshText(){
        for (lxVTextBtn btn : buttons){
            if(btn.tag instanceof Integer){
                btn.setText(context.getString((int) btn.tag ));
            }
        }
    }



    /**
     * This reads button state rather than selectedIndex; the last active button wins, and -1 means
     * none.
     */
    public int getSelIndx() {
        int sel = -1;
        for (lxVTextBtn btn : buttons){
            if(btn.isActive()){
                sel = btn.index;
            }
        }
        return sel;
    }


    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        float left = 0f;
        // MATCH_PARENT and WRAP_CONTENT are negative, so only explicit sizes lay out the buttons.
        if(params.width < 0 || params.height <0) return ;
        float margin = 0.15f * params.height;
        // Buttons get equal slots side by side; e.g. 1080 x 150 gives 360 px per button and 22.5
        // px padding.
        float unitWidth = params.width / (float) buttons.size();
        for(lxVTextBtn btn : buttons){
            btn.setPadding(margin, margin);
            ViewUtils.setFrame(left, 0, unitWidth, params.height, btn);
            left += unitWidth;
        }
    }
}
