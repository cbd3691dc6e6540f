/*
 * Shows the help screen: a title bar with a back button and a version label, over a ViewPager of
 * localized help images with a row of indicator dots beneath it. onMainViewBound creates the
 * views. buildPages fills helpPages and dots from the help_language resource and the
 * SdkManager.isUav result, and MyPageAdatpter serves helpPages to the pager. onPageSelected and
 * each resize recolor the dots through updateDots. getHelpImageRes picks one image for helpImage,
 * which is created hidden.
 */
package com.activity.home.fragment;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activity.basic.FrgmBasic;
import com.almeDor.lxImg;
import com.mjx.mdrone.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.PrefsStore;
import unnamed.SdkManager;
import unnamed.ViewFactory;

public class FrgmHelp extends FrgmBasic
	implements
	ViewPager.OnPageChangeListener
{
	public static final String TAG = "FrgmHelp";
	public ViewPager pager = null;
	public TextView titleText = null;
	public TextView versionText = null;
	public lxImg backButton = null;
	public ImageView helpImage = null;
	public	  final  List<View> helpPages = new ArrayList<>();
	public    final  List<View> dots = new ArrayList<>();

	@Override public void onViewSizeChanged(float ww, float hh) {

		// The title bar height follows the shorter side, so it is the same in portrait and
		// landscape: with 1000 × 600, title_hh = 51.
		float  title_hh = Math.min(ww, hh) * 0.085f;
		float  imgDy = hh - title_hh;
		// The pager stops 28 px above the bottom, leaving room for the 8 px dots placed at hh -
		// 23, which is 15 px above the bottom edge.
		float  center_HH = imgDy - 8 - 20;

		ViewFactory.setFrame(0, 0, ww, title_hh, titleText);
		ViewFactory.setFrame(0, 0, title_hh, title_hh, backButton);
		ViewFactory.setFrame(ww / 2, 0, ww / 2, title_hh,  versionText);
		ViewFactory.setFrame(0, title_hh, ww, imgDy, helpImage);
		ViewFactory.setFrame(0, title_hh, ww, center_HH, pager);

		versionText.setPadding(0, 0, (int)(title_hh * 0.25f), 0);
		versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_hh * 0.33f);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_hh * 0.4f);

		if(dots.size() > 0) {

			// Page indicator dots, centered at the bottom
			float cc_ww = dots.size() * 8.0f;
			// Each dot is 8 wide with 10 between, hence the step of 18. For two dots on ww = 400:
			// cc_ww = 16, sp_ww = 10, so the dots sit at x = 187 and 205.
			float sp_ww = (dots.size() - 1) * 10.0f;
			float x = (ww - cc_ww - sp_ww) / 2;

			for(View dot : dots){
				ViewFactory.setFrame(x, hh - 8 - 15, 8, 8, dot);
				x += 18;
			}

			// Every resize highlights the dot of the page shown.
			updateDots(pager.getCurrentItem());
		}
	}

	@Override public void onViewReady() {
	}

	/**
	 * Chooses one help image from the stored control mode (default 2) and the language. Mode 2
	 * picks the _2 images, any other mode the _1 images, and an unrecognized language falls to
	 * English. An empty language leaves imgRes at 0, which the last check turns into help_en_2.
	 */
	public final int getHelpImageRes() {

		boolean isUav = SdkManager.isUav(hostActivity);
		int ctrlMode = (Integer)PrefsStore.get(hostActivity,
				"eCtrlModeKey",
				2);

		String language = getString(R.string.help_language);
		int imgRes = 0;

		// This brace-less if governs the whole mode and language chain below.
		if(!TextUtils.isEmpty(language))

			if(ctrlMode == 2){

				if(language.equals("zh")){
					imgRes = isUav ? R.mipmap.help_zh_2 : R.mipmap.help_zh_nr_2;
				}

				else if(language.equals("ja")){
					imgRes = isUav ? R.mipmap.help_ja_2 : R.mipmap.help_ja_nr_2;
				}

				else if(language.equals("de")){
					imgRes = isUav ? R.mipmap.help_de_2 : R.mipmap.help_de_nr_2;
				}

				else if(language.equals("ko")){
					imgRes = isUav ? R.mipmap.help_ko_2 : R.mipmap.help_ko_nr_2;
				}

				else{
					imgRes = isUav ? R.mipmap.help_en_2 : R.mipmap.help_en_nr_2;
				}
			}

			else{

				if(language.equals("zh")){
					imgRes = isUav ? R.mipmap.help_zh_1 : R.mipmap.help_zh_nr_1;
				}

				else if(language.equals("ja")){
					imgRes = isUav ? R.mipmap.help_ja_1 : R.mipmap.help_ja_nr_1;
				}

				else if(language.equals("de")){
					imgRes = isUav ? R.mipmap.help_de_1 : R.mipmap.help_de_nr_1;
				}

				else if(language.equals("ko")){
					imgRes = isUav ? R.mipmap.help_ko_1 : R.mipmap.help_ko_nr_1;
				}

				else{
					imgRes = isUav ? R.mipmap.help_en_1 : R.mipmap.help_en_nr_1;
				}
			}

		if(imgRes == 0)
			imgRes = R.mipmap.help_en_2;
		return imgRes;
	}

	public final void buildPages(ViewGroup mainView){

		boolean isUav     = SdkManager.isUav(hostActivity);
		List<Integer> helpResAry  = new ArrayList<>();
		String  language  = getString(R.string.help_language);

		// Every language yields two pages in a fixed order, the _2 image before the _1 image.
		// Unlike getHelpImageRes, this method does not read the stored control mode.
		if(language.equals("zh")){
			helpResAry.add(isUav ? R.mipmap.help_zh_2 : R.mipmap.help_zh_nr_2);
			helpResAry.add(isUav ? R.mipmap.help_zh_1 : R.mipmap.help_zh_nr_1);
		}

		else if(language.equals("ja")){
			helpResAry.add(isUav ? R.mipmap.help_ja_2 : R.mipmap.help_ja_nr_2);
			helpResAry.add(isUav ? R.mipmap.help_ja_1 : R.mipmap.help_ja_nr_1);
		}

		else if(language.equals("de")){
			helpResAry.add(isUav ? R.mipmap.help_de_2 : R.mipmap.help_de_nr_2);
			helpResAry.add(isUav ? R.mipmap.help_de_1 : R.mipmap.help_de_nr_1);
		}

		else if(language.equals("ko")){
			helpResAry.add(isUav ? R.mipmap.help_ko_2 : R.mipmap.help_ko_nr_2);
			helpResAry.add(isUav ? R.mipmap.help_ko_1 : R.mipmap.help_ko_nr_1);
		}

		else{
			helpResAry.add(isUav ? R.mipmap.help_en_2 : R.mipmap.help_en_nr_2);
			helpResAry.add(isUav ? R.mipmap.help_en_1 : R.mipmap.help_en_nr_1);
		}

		// Both lists are cleared so a rebuild does not append to the previous pages and dots.
		dots.clear();
		helpPages.clear();
		for(int resId : helpResAry){

			View view  = LayoutInflater.from(hostActivity)
					.inflate(R.layout.help_item, null);

			ImageView helpImg = view.findViewById(R.id.helpImg);
			helpImg.setImageResource(resId);
			helpPages.add(helpImg);
			// A dot is added per page only when there are several pages. Each dot is a transparent
			// FrameLayout added to mainView and colored by updateDots.
			if(helpResAry.size() > 1)
				dots.add(ViewFactory.addFrameLayout(hostActivity, mainView, Color.TRANSPARENT));
		}
	}

	/**
	 * The dot at selIdx turns red and every other dot grey. An index outside the list leaves all
	 * dots grey.
	 */
	public final void updateDots(int selIdx){
		for(int idx=0; idx<dots.size(); idx++){
			dots.get(idx).setBackgroundColor(
					selIdx == idx ? 0XFFFF0000 : 0XFF999999);
		}
	}

	@Override public void onPageSelected(int position) {
		updateDots(position);
	}

	@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Serves the shared pages list. Each page view is its own key, so isViewFromObject is an
	 * identity check and destroyItem removes the same view that instantiateItem added.
	 */
	public class MyPageAdatpter extends PagerAdapter {

		public List<View>  pages;
		public MyPageAdatpter(List<View>  mPages){
			pages = mPages;
		}

		@Override public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
		}

		@Override public int getCount() {
			return pages.size();
		}

		@Override public Object instantiateItem(ViewGroup container,int position) {
			container.addView(pages.get(position), 0);
			return pages.get(position);
		}

		@Override public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override public void onMainViewBound(ViewGroup mainView) {

		int id = getHelpImageRes();
		mainView.setBackgroundColor(0XFF292C2F);
		mainView.setBackgroundResource(R.mipmap.help_bg);
		titleText = ViewFactory.addTextView(hostActivity, mainView, getString(R.string.ActHelp_title), -1, 0, null);
		versionText = ViewFactory.addTextView(hostActivity, mainView, "v1.0.3(14)  ", -1, 1, null);
		backButton = ViewFactory.addImgButton(hostActivity, mainView, false, R.mipmap.ctrl_return_nor, R.mipmap.ctrl_return_sel, new View.OnClickListener(){
			@Override public void onClick(View view) {
				hostActivity.finish();
			}
		});

		pager = new ViewPager(hostActivity); mainView.addView(pager);
		// The pager is added before helpImage, and buildPages adds the dots last, so the dots draw
		// above the pager.
		helpImage = ViewFactory.addScaledImageView(hostActivity, mainView, id, ImageView.ScaleType.FIT_CENTER);
		titleText.setBackgroundColor(0x80000000);
		helpImage.setVisibility(View.GONE);
		buildPages(mainView);

		// The adapter gets helpPages after buildPages has filled it.
		pager.setAdapter(new MyPageAdatpter(helpPages));
		pager.addOnPageChangeListener(this);
	}
}
