/*
 * Shows the home screen: a logo, a language menu, the app name, a connection status label and a
 * button that opens ActCtrl. The fragment registers itself as SdkManager's state listener only
 * while it is both resumed and not hidden. onStateChange turns each state into the connected or
 * please-connect text. Choosing a new language asks the host activity to switch locale and
 * recreate.
 */
package com.activity.home.fragment;

import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.basic.FrgmBasic;
import com.activity.ctrl.ActCtrl;
import com.briviLio.lxAVPlayer;
import com.almeDor.lxMenuView;
import com.almeDor.lxVTextBtn;
import com.mjx.mdrone.R;

import java.util.Locale;
import java.util.Objects;

import unnamed.BaseCamera;
import unnamed.LocaleStore;
import unnamed.SdkManager;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

public class FrgmHome extends FrgmBasic
	implements
	View.OnClickListener,
	SdkManager.PlayerListener,
	lxMenuView.LanguageSelectedListener
{
	public static final String TAG = "FrgmHome";
	public ImageView logoImage = null;
	public Button ctrlButton = null;
	public TextView appNameText = null;
	public lxVTextBtn statusButton = null;
	public lxMenuView langMenu = null;
	public int selectedIndex = 0;
	public final Handler handler3 = new Handler();
	public SdkManager  sdkManager = SdkManager.getInstance();

	@Override public void onViewSizeChanged(float ww, float hh) {

		float iconHeight = hh * 0.07f;
		float iconWidth = iconHeight * 2.281f;

		float menuHeight = hh * 0.04f;
		float menuWidth = menuHeight * 3.5f;

		// With hh = 1000: edgeMargin = 25, itemHH = 100, titlMg = 230 and fieldY = 430. The control
		// button is 175 × 50 at y = 630.
		float edgeMargin = hh * 0.05f * 0.5f;

		float itemHH = hh * 0.05f * 2;
		float contWW = ww - edgeMargin * 2;
		float margin = (ww - contWW) / 2;
		float titlMg = 2.3f * itemHH;
		float fieldH = itemHH * 0.8f;
		float buttWW = hh * 0.05f *3.5f;
		float fieldY = titlMg + itemHH * 2;

		ViewFactory.setFrame(edgeMargin, edgeMargin,    iconWidth, iconHeight,  logoImage);
		// The menu sits at the right edge, vertically centered on the logo row.
		ViewFactory.setFrame(ww - menuWidth - edgeMargin,
				edgeMargin + (iconHeight - menuHeight) / 2,
				menuWidth,
				menuHeight,
				langMenu);
		appNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHH * 0.5f);
		ViewFactory.setFrame(margin, titlMg, contWW, itemHH, appNameText);
		ViewFactory.setFrame(margin, fieldY, contWW, fieldH, statusButton);
		// The control button sits two item heights below the status field and is centered
		// horizontally.
		ViewFactory.setFrame((ww - buttWW) / 2, fieldY + itemHH * 2, buttWW, hh * 0.05f, ctrlButton);
		ctrlButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, hh * 0.05f * 0.35f);

		// Rounded background whose corner value is edgeMargin.
		ViewUtils.setRoundBackground(0X80333333,
				0, 0, edgeMargin, ctrlButton);
	}

	@Override public void onViewReady() {
		// The status text is refreshed from SdkManager.isOpen as soon as the view is ready, before
		// any state event arrives.
		updateConnectState(sdkManager.isOpen());

		if(ctrlButton != null)
			ctrlButton.setText(getString(R.string.fragmhome_indevbtn));
	}

	public final void updateConnectState (boolean connected)
	{
		statusButton.setText(getString(connected
				? R.string.connected : R.string.plsConnect));
	}

	public lxMenuView.Language selectedLang = null;
	/**
	 * Ignores a null choice and a reselection of the current language, compared by reference, so
	 * picking the shown language does not recreate the activity.
	 */
	@Override public void onLanguageSelected(lxMenuView menuView, lxMenuView.Language selectedLanguage) {

		if(hostActivity == null
				|| selectedLanguage == null
				|| selectedLang == selectedLanguage)
			return;

		selectedLang = selectedLanguage;
		Objects.toString(selectedLanguage.locale);

		hostActivity.setLocaleAndRecreate(selectedLanguage.locale, false);
		hostActivity.onResumeExtra();
	}

	@Override public void onClick(View view)
	{
		if(ctrlButton == view){
			ViewUtils.startActivity(hostActivity, ActCtrl.class, null);
		}
	}

	@Override public void onHiddenChanged(boolean hidden){
		super.onHiddenChanged(hidden);
		// Only listen for connection state while visible
		sdkManager.stateListener = hidden ? null : this;

		// State events are not received while hidden, so showing the fragment again refreshes the
		// text from isOpen.
		updateConnectState(sdkManager.isOpen());
	}

	/**
	 * Pausing always drops the listener, and onResume restores it only when the fragment is shown.
	 * Events therefore reach this fragment only while it is both resumed and visible.
	 */
	@Override public void onPause() {
		super.onPause();
		sdkManager.stateListener = null;
	}

	@Override public void onResume() {

		super.onResume();
		if(!isHidden()){
			sdkManager.stateListener = this;
			updateConnectState(sdkManager.isOpen());
		}
		isHidden();
	}

	@Override public void onSdkChanged(SdkManager.SdkType sdkType) {}

	@Override
	public void onStatus(BaseCamera camera, lxAVPlayer.Ste ste) {
	}

	/**
	 * Only the Ed state counts as connected; every other state shows the please-connect text.
	 */
	@Override public void onStateChange(BaseCamera camera, BaseCamera.ProgressState ps) {
		updateConnectState(ps == BaseCamera.ProgressState.Ed);
	}

	@Override
	public void onMainViewBound(ViewGroup mainView) {

		mainView.setBackgroundResource(R.mipmap.homeimg);
		logoImage = ViewFactory.addImageView(hostActivity, mainView, R.mipmap.homelogo, true);
		mainView.addView(langMenu = new lxMenuView(hostActivity));

		langMenu.listener = this;
		// The current language comes from LocaleStore, defaulting to English, and the menu offers
		// five languages.
		langMenu.setLanguages(0,
				LocaleStore.getLocale(hostActivity, Locale.ENGLISH),
				new lxMenuView.Language("中文", Locale.CHINESE),
				new lxMenuView.Language("English", Locale.ENGLISH),
				new lxMenuView.Language("日本語", Locale.JAPANESE),
				new lxMenuView.Language("Deutsch", Locale.GERMAN),
				new lxMenuView.Language("한국어", Locale.KOREAN)
		);

		appNameText = ViewFactory.addTextView(hostActivity, mainView, getString(R.string.app_name),
				-1,
				0, null
		);

		// The same icon serves as both icon arguments.
		statusButton =  ViewFactory.addTextButton(hostActivity, mainView,
				R.mipmap.cnted_icon,
				R.mipmap.cnted_icon,
				getString(R.string.plsConnect),
				-1, -1, null
		);

		// Passing this routes taps to onClick, which starts ActCtrl.
		ctrlButton = ViewFactory.addButton(hostActivity, mainView,
				getString(R.string.fragmhome_indevbtn),
				-1, this);
	}
}
