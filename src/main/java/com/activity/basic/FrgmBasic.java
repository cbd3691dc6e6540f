/*
 * Base fragment: onCreateView inflates frgm_basic, binds the frgm_main_view container as mainView,
 * reads the display metrics and an offset from ActHome.calcBarHeight, and calls onMainViewBound
 * and onViewSizeChanged; onViewReady follows in onActivityCreated. hostActivity is the owning
 * ActBasic, cast in onCreate. Hiding sets mainView GONE 180 ms later, while showing makes it
 * visible at once. Activity results are passed down to child fragments.
 */
package com.activity.basic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.activity.home.ActHome;
import com.mjx.mdrone.R;

/**
 * 通用Fragment类，同时作为其余Fragment的基类，用于统一操作
 */

public class FrgmBasic extends Fragment {
    public ViewGroup mainView = null;

    /**
     * Called once from onCreateView with the full display size in pixels, before viewCreated
     * becomes true.
     */
    public void onViewSizeChanged(float sw, float sh) {
    }

    /**
     * Runs from onActivityCreated, after onCreateView has bound mainView.
     */
    public void onViewReady() {
    }

    public ViewGroup getMainView() {
        return mainView;
    }

    public DisplayMetrics metrics = null;


    /**
     * metrics is set in onCreateView; calling either getter before that throws
     * NullPointerException.
     */
    public float getScreenWidth() {
        return (float) metrics.widthPixels;
    }

    public float getScreenHeight() {
        return (float) metrics.heightPixels;
    }

    /**
     * False from onAttach until onCreateView has finished.
     */
    public boolean viewCreated = false;

    public boolean isViewCreated() {
        return viewCreated;
    }

    /**
     * Both flags return false here for subclasses to override.
     */
    public boolean isOverlay() {
        return false;
    }

    public boolean isTransparent() {
        return false;
    }

    /**
     * Mirrors the last value passed to onHiddenChanged.
     */
    public boolean hidden = false;

    public boolean isPanelHidden() {
        return hidden;
    }

    /**
     * Called with the container before metrics and offset are set, so it must not read them.
     */
    public void onMainViewBound(ViewGroup v) {
    }

    public void onFirstShow() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        viewCreated = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException when the host activity is not an ActBasic.
        hostActivity = (ActBasic) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgm_basic, container, false);
        this.mainView = view.findViewById(R.id.frgm_main_view);
        onMainViewBound(mainView);

        metrics = getResources().getDisplayMetrics();

        // Computed from the display height in pixels when the view is created.
        offset = ActHome.calcBarHeight(metrics.heightPixels);

        onViewSizeChanged((float) metrics.widthPixels, (float) metrics.heightPixels);
        viewCreated = true;

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onViewReady();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public ActBasic hostActivity = null;

    @Override
    public void onHiddenChanged(final boolean hidden) {
        this.hidden = hidden;

        if (hidden) {
            // The view goes to GONE 180 ms after hiding but turns VISIBLE at once when shown, which
            // drops a hide still pending.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainView.setVisibility(View.GONE);
                }
            }, 180L);
        } else {
            // removeCallbacksAndMessages(null) clears every pending post on this handler, not only
            // the hide.
            handler.removeCallbacksAndMessages(null);
            mainView.setVisibility(View.VISIBLE);
        }

        super.onHiddenChanged(hidden);
    }

    public interface PanelCallback {
        void onPanelVisibilityChanged(boolean visible);

        float getPanelHeight();
    }

    public int indexOfStack = 0;
    public float offset = 0;

    public PanelCallback panelCallback = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes every result to each child fragment, which in turn pass it on to their own
        // children if they extend this class.
        if ((null != getChildFragmentManager().getFragments()) && (getChildFragmentManager().getFragments().size() > 0)) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public static final String TAG = "FrgmBasic";

    public static final float MARGIN_RATIO = 0.1f;
    public static final float PADDING_RATIO = 0.025f;
    /**
     * new Handler() binds to the looper of the thread that constructs the fragment, so the delayed
     * hide runs on that thread.
     */
    public Handler handler = new Handler();
}
