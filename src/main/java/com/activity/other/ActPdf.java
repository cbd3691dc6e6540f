/*
 * Shows the privacy policy or the terms as a PDF from app-specific external storage, under a title
 * bar with a back button and two tabs. onCreate reads EXTRA_IS_TERMS and calls showDocument, and
 * tab clicks call it again. showDocument loads the chosen file into PDFView and registers this
 * activity for page-change, load and draw events. Page changes reach onPositionChanged, which
 * shows the page indicator until PdfHintHandler hides it 2000 ms later. The layout uses the same
 * screen fractions as the HTML variant.
 */
package com.activity.other;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.joanzapata.pdfview.PDFView;
import com.almeDor.lxBtn;
import com.almeDor.lxImg;
import com.mjx.mdrone.R;

import java.io.File;
import java.lang.ref.WeakReference;

import unnamed.PdfViewCallback;
import unnamed.PdfViewListener;
import unnamed.PositionListener;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

public class ActPdf extends ActBasic implements PositionListener, PdfViewListener, PdfViewCallback, View.OnClickListener {

    public final static String TAG       = "ActPdf";
    /**
     * Same key as the HTML screen: true opens the terms tab; absent or false opens the privacy
     * tab.
     */
    public static final String EXTRA_IS_TERMS = "IsTemsKey";

    public boolean         isTerms         = false;
    public ViewGroup       contentLayout   = null;
    public TextView        titleView       = null;
    public lxImg        backButton      = null;
    public lxBtn privacyTab        = null;
    public lxBtn termsTab          = null;
    public View            divider         = null;
    public TextView        indicator       = null;
    public PDFView         pdfView       = null;

    public boolean dragging    = false;
    public float downX         = 0, downY      = 0, dragOffset = 0;
    public float moveX         = 0, moveY      = 0, velocity   = 0;


    public float indicatorWidth    = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Holds the activity only weakly, so delayed hide messages do not keep a finished screen
     * reachable.
     */
    public PdfHintHandler hintHandler = new PdfHintHandler(this);

    @Override
    public void onLoadComplete(int pageCount) {
    }

    @Override
    public void onLayerDrawn(Canvas canvas, float currentXOffset, float currentYOffset, int pageNumber) {
    }

    /**
     * 原声Android绘制状态栏颜色
     */
    public static void setStatusBarColor(Activity act, int statusColor) {
        // The draw-system-bar flag is needed for the status bar colour to take effect. Any
        // exception is printed and ignored.
        try {

            Window window        = act.getWindow();
            //添加Flag把状态栏设为可绘制模式
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onInitViews() {
        contentLayout   = getViewGroup(0);
        if (contentLayout == null)
            return;
        contentLayout.setVisibility(View.VISIBLE);

        titleView = ViewFactory.createTextView(this, contentLayout, getString(R.string.ActPtf_title), 0xFF333333 , 0, null);

        backButton = ViewFactory.createImageButton(this, contentLayout, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this);

        privacyTab  = ViewFactory.createButton(this, contentLayout, false, getString(R.string.ActPtf_privacy), 0xFF999999, 0xFF63C8E6, this);
        termsTab    = ViewFactory.createButton(this, contentLayout, false, getString(R.string.ActPtf_condit), 0xFF999999, 0xFF63C8E6, this);
        divider     = ViewFactory.createLine(this, contentLayout, 0xFFAAAAAA) ;

        // PDFView is built in code with a null AttributeSet; its frame comes from
        // onScreenSizeChanged.
        pdfView = new PDFView(this, null);
        contentLayout.addView(pdfView);

        indicator   = ViewFactory.createTextView(this, contentLayout, "0 / 0", 0xFFFFFFFF, 0, null);
        // Unlike the HTML screen, the indicator is not hidden here, so "0 / 0" stays visible until
        // the first page change starts the hide timer.
        indicator.setBackgroundColor(0x55000000);
    }


    @Override public void onScreenSizeChanged(float w, float h) {
        dragging = false;   dragOffset   = 0;

        // Example with w=600 and h=1000: the toolbar is 70, the tabs sit at y=70, and the PDF area
        // starts at y=140 with height 860. Text sizes are 28 for the title, about 23 for the tabs
        // and 14 for the indicator.
        float toolbarHeight = h * 0.07f;
        float offsetX = w * 0.02f;
        float offsetY = 0;

        ViewUtils.setFrame(offsetX, offsetY, w - offsetX * 2, toolbarHeight, titleView);
        ViewUtils.setFrame(0, 0, toolbarHeight, toolbarHeight, backButton);

        // 下面是一根细长线
        offsetY  += toolbarHeight;
        float dividerHeight = 1;
        ViewUtils.setFrame(0, offsetY - dividerHeight, w, dividerHeight, divider);
        // 然后是两个可切换的tab
        ViewUtils.setFrame(0, offsetY, w/2, toolbarHeight, privacyTab);
        ViewUtils.setFrame(w/2, offsetY, w/2, toolbarHeight, termsTab);

        offsetY += toolbarHeight;
        ViewUtils.setFrame(offsetX, offsetY + offsetX, indicatorWidth, toolbarHeight*0.5f, indicator);

        float contentHeight = h - offsetY;
        ViewUtils.setFrame(0, offsetY, w, contentHeight, pdfView);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarHeight * 0.4f);
        privacyTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarHeight * 0.33f);
        termsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarHeight * 0.33f);

        indicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarHeight*0.5f * 0.4f);
        indicator.setPadding(15, 0, 15, 0);
        // The corner radius is half the indicator's height, which rounds its ends fully.
        ViewUtils.setRoundBackground((0x55000000), 0, 0, toolbarHeight*0.5f / 2.0f, indicator);
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        if (v == backButton)
            finish();

        if (v == privacyTab)
            showDocument(0);

        if (v == termsTab)
            showDocument(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 要显示隐私政策还是服务条款
        Intent intent = getIntent();
        isTerms     = intent.getBooleanExtra(EXTRA_IS_TERMS, false);
        // Relies on onInitViews having created the tabs and pdfView by this point, since
        // showDocument uses them.
        showDocument(isTerms?1:0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPositionChanged(int pageNumber, int pageCount){
        hintHandler.removeMessages(PdfHintHandler.MSG_HIDE_HINT);
        indicator.setText(pageNumber + " / " + pageCount);
        indicator.setVisibility(View.VISIBLE);
        // Clears any older hide message first, so each page change keeps the indicator up for a
        // fresh 2000 ms.
        hintHandler.sendEmptyMessageDelayed(PdfHintHandler.MSG_HIDE_HINT, 2000);
    }

    public static class PdfHintHandler extends Handler {
        public final static int MSG_HIDE_HINT     = 1;
        public WeakReference<ActPdf> activityRef   = null;
        public PdfHintHandler(ActPdf pdf) {
            activityRef  = new WeakReference<>(pdf);
        }

        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            ActPdf pdf = activityRef.get();
            // Skips the message once the activity has been collected.
            if (pdf == null || msg == null)
                return;
            switch (msg.what){
                case MSG_HIDE_HINT:{
                    pdf.indicator.setVisibility(View.GONE);
                    break;
                }
                default: break;
            }
        }
    }

    /**
     * Both tabs are updated before the file lookup, so they switch even when nothing loads.
     */
    private void showDocument(int pdfIndex){
        String localCode = getString(R.string.app_language);
        String filename  = (pdfIndex==0?"PrivacyPolicy_":"Terms_") + getString(R.string.app_language);

        privacyTab.setSel(pdfIndex==0);
        termsTab.setSel(pdfIndex!=0);

        try {
            File dir = getExternalFilesDir("Privacy");
            // getExternalFilesDir returns null when shared storage is unavailable; the method then
            // returns without loading anything.
            if (dir == null)
                return;

            // Example: index 1 with an app_language of "en" resolves to Terms_en.pdf inside the
            // Privacy folder.
            File  pdfFile = new File(dir.getAbsoluteFile() + "/" + filename + ".pdf");
            // Opens at page 1 with horizontal paging and swiping on and the minimap off.
            // onPageChange(this) is what drives onPositionChanged. Load errors are printed and
            // ignored.
            pdfView.fromFile(pdfFile)
                    .defaultPage(1)
                    .onPageChange(this)
                    .onLoad(this)
                    .onDraw(this)
                    .showMinimap(false)
                    .swipeVertical(false)
                    .enableSwipe(true)
                    .load();

        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
