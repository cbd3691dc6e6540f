/*
 * Shows the privacy policy or the terms of service as local HTML in a WebView, under a title bar
 * with a back button and two tabs. onCreate reads EXTRA_IS_TERMS and calls showDocument.
 * showDocument builds the asset name from the tab index and the app_language string and updates
 * both tabs; tab clicks call it again. onScreenSizeChanged lays every view out as a fraction of
 * the screen size. onPositionChanged shows a page indicator that HtmlHintHandler hides 2000 ms
 * after the last update. onDestroy tears the WebView down.
 */
package com.activity.other;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.almeDor.lxBtn;
import com.almeDor.lxImg;
import com.mjx.mdrone.R;

import java.lang.ref.WeakReference;

import unnamed.PdfViewCallback;
import unnamed.PdfViewListener;
import unnamed.PositionListener;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

// 显示隐私政策和服务条款的界面
public class ActHtml extends ActBasic implements PositionListener, PdfViewListener, PdfViewCallback, View.OnClickListener {

    public final static String TAG       = "ActHtml";
    /**
     * Extra key read in onCreate: true opens the terms tab; absent or false opens the privacy tab.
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
    public WebView webView       = null;

    public float moveX         = 0, moveY      = 0, velocity   = 0;
    public boolean dragging    = false;
    /**
     * dragging and dragOffset are reset on every layout pass in onScreenSizeChanged.
     */
    public float downX         = 0, downY      = 0, dragOffset = 0;




    /**
     * Holds the WRAP_CONTENT constant and is passed as the indicator's width to
     * ViewUtils.setFrame.
     */
    public float indicatorWidth    = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * The handler keeps only a weak reference to the activity, so a pending hide message does not
     * keep a finished screen reachable.
     */
    public HtmlHintHandler hintHandler = new HtmlHintHandler(this);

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
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added first because the window draws the status bar
        // colour only with that flag. Any exception is printed and ignored.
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
        // The WebView is added to contentLayout here with no frame; its position and size are set
        // in onScreenSizeChanged.
        webView = new WebView(this);
        contentLayout.addView(webView);

        // While a finger is down or moving, the parent is told not to intercept, so scroll
        // gestures stay with the page; on release the parent may intercept again. Returning false
        // lets the WebView still handle every event.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //通知父组件不要拦截事件
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    //通知父组件不要拦截事件
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    //允许父组件拦截事件
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }

                //返回否，以便webview接收事件
                return false;
            }
        });
        refreshLocale();

        // The indicator is added after the WebView, so it draws on top of the page it overlaps.
        indicator   = ViewFactory.createTextView(this, contentLayout, "0 / 0", 0xFFFFFFFF, 0, null);
        indicator.setBackgroundColor(0x55000000);
        // The indicator starts hidden and becomes visible only in onPositionChanged.
        indicator.setVisibility(View.GONE);
    }


    @Override public void onScreenSizeChanged(float w, float h) {
        dragging = false;   dragOffset   = 0;

        // Example with w=600 and h=1000: the toolbar is 70 and offsetX is 12. The title sits at
        // (12,0,576,70) and the divider at y=69. Each tab is 300 wide at y=70. The WebView starts
        // at y=140 with height 860.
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
        // The indicator is inset by offsetX from the left and top of the content area (y=152 in
        // the example), floating over the WebView at half the toolbar height.
        ViewUtils.setFrame(offsetX, offsetY + offsetX, indicatorWidth, toolbarHeight*0.5f, indicator);


        float contentHeight = h - offsetY;
        ViewUtils.setFrame(0, offsetY, w, contentHeight, webView);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarHeight * 0.4f);
        privacyTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarHeight * 0.33f);
        termsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarHeight * 0.33f);

        indicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarHeight*0.5f * 0.4f);
        indicator.setPadding(15, 0, 15, 0);
        // The radius passed is half the indicator's height (35 gives 17.5), which rounds its ends
        // fully.
        ViewUtils.setRoundBackground((0x55000000), 0, 0, toolbarHeight*0.5f / 2.0f, indicator);
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        // These checks are not exclusive, but a view matches only one field, so at most one branch
        // runs.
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
        // showDocument uses the tabs and the WebView, so it relies on onInitViews having created
        // them by this point.
        showDocument(isTerms?1:0);
    }

    @Override
    public void onDestroy() {
        destroyWebView(webView);
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void showDocument(int pdfIndex){
        // Example: index 0 with an app_language of "en" gives PrivacyPolicy_en.htm; any non-zero
        // index gives a Terms_ file instead.
        String filename  = (pdfIndex==0?"PrivacyPolicy_":"Terms_") + getString(R.string.app_language) + ".htm";

        privacyTab.setSel(pdfIndex==0);
        termsTab.setSel(pdfIndex!=0);

        try {
            ViewUtils.loadWebPage(webView, "file:///android_asset/" + filename, new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
            });
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Does nothing for null. After destroy() the WebView must not be used again, so this runs only
     * from onDestroy, before super.onDestroy.
     */
    public final void destroyWebView(WebView webView){
        if (webView!=null){
            webView.removeAllViews();
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearSslPreferences();
            webView.destroy();
        }
    }
    @Override
    public void onPositionChanged(int pageNumber, int pageCount){
        // Any pending hide is removed first, so each position change restarts the full 2000 ms
        // delay instead of being cut short by an older timer.
        hintHandler.removeMessages(HtmlHintHandler.MSG_HIDE_HINT);
        indicator.setText(pageNumber + " / " + pageCount);
        indicator.setVisibility(View.VISIBLE);
        hintHandler.sendEmptyMessageDelayed(HtmlHintHandler.MSG_HIDE_HINT, 2000);
    }


    /**
     * Created during field initialisation with the no-argument Handler constructor, so it uses the
     * Looper of the thread that constructs the activity.
     */
    public static class HtmlHintHandler extends Handler {
        public final static int MSG_HIDE_HINT     = 1;
        public WeakReference<ActHtml> activityRef   = null;
        public HtmlHintHandler(ActHtml html) {
            activityRef  = new WeakReference<>(html);
        }

        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            ActHtml html = activityRef.get();
            // Once the activity has been collected, the message is dropped.
            if (html == null || msg == null)
                return;
            switch (msg.what){
                case MSG_HIDE_HINT:{
                    html.indicator.setVisibility(View.GONE);
                    break;
                }
                default: break;
            }
        }
    }
}
