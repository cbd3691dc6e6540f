/*
 * Builds the account center screen: a header image with a greeting and two flight statistics, then
 * a scrollable column of six tappable rows. The help and phone rows each expand a detail view
 * beneath them. onMainViewBound creates every view and stores it in the fields, onViewSizeChanged
 * frames the header and then calls layoutItems, and onViewReady fills the texts from
 * ServerApi.userInfo. Every row reports taps to onItemClicked, which opens another activity, shows
 * a confirmation prompt, or toggles the row's selection and reruns layoutItems so the rows below
 * shift.
 */
package com.activity.home.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activity.basic.FrgmBasic;
import com.activity.login.ActLogin;
import com.activity.setting.ActSetInFo;
import com.activity.setting.ActSetPwd;
import com.almeDor.lxCenterItemView;
import com.almeDor.lxHelpItView;
import com.almeDor.lxPhoneItView;
import com.almeDor.lxPromitView;
import com.almeDor.lxShowNbView;
import com.mjx.mdrone.R;

import java.util.Locale;

import unnamed.PrefsStore;
import unnamed.ServerApi;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

public class FrgmCenter extends FrgmBasic
	implements
	lxCenterItemView.OnItemClickListener,
	lxHelpItView.OnHelpItemClickListener
{
	public static final String TAG = "FrgmCenter";
	public ImageView   topImage     = null;
	public TextView    greetingText = null;
	public lxShowNbView  flyTimeView  = null;
	public lxShowNbView  flyCountView = null;
	public ScrollView    scrollView   = null;
	public FrameLayout   contentLayout= null;
	public lxCenterItemView  pwdItem    = null;
	public lxCenterItemView  infoItem   = null;
	public lxCenterItemView  helpItem   = null;
	public lxCenterItemView  actionItem = null;
	public lxCenterItemView  phoneItem  = null;
	public lxCenterItemView  exitItem   = null;
	public lxHelpItView helpView = null;
	public lxPhoneItView phoneView = null;

	// Height of the top header area; the item list starts below it
	public float  topOffset  = 0;

	@Override
	public void onViewSizeChanged(float ww, float hh) {

		// The header takes 30% of the height. Its width keeps a 490:300 ratio but never drops
		// below the screen width, and the negative x from (ww - topWW) / 2 crops both sides
		// evenly. With ww = 400 and hh = 1000: topHH = 300, topWW = max(490, 400) = 490, so the
		// image starts at x = -45.
		float offHH = hh * 0.02f;
		float topHH = hh * 0.30f;
		float topWW = Math.max(topHH * 490 / 300, ww);

		float stlHH = hh * 0.03f;
		float statHH = topHH * 0.38f;

		float halfWW   = ww * 0.5f;
		// Must be set before layoutItems runs, because that method places the scroll view's top at
		// this value.
		topOffset  = topHH;

		ViewFactory.setFrame( (ww - topWW) / 2, 0, topWW, topHH, topImage);

		ViewFactory.setFrame( 0, offHH, ww, stlHH, greetingText);

		// The statistics strip is 38% of the header and centered in it: topHH = 300 gives statHH =
		// 114 and statTop = (300 - 114) / 2 = 93. The two views split the width in halves.
		float statTop = (topHH - statHH) / 2;
		ViewFactory.setFrame( 0, statTop, halfWW, statHH, flyTimeView);
		ViewFactory.setFrame( halfWW, statTop, halfWW, statHH, flyCountView);

		layoutItems();

		greetingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, stlHH * 0.6f);
		greetingText.setPadding((int)offHH, 0, (int)offHH, 0);
	}

	@Override public void onViewReady() {

		// A null or empty nickname falls back to the account string. The user info is read before
		// the null check below, so ServerApi.userInfo must already be set when this runs.
		ServerApi.UserInfo uInfo = ServerApi.userInfo;
		String uName = uInfo.getNickName();
		String uAccount = uInfo.getAccount();
		if(TextUtils.isEmpty(uName)){
			uName = uAccount;
		}

		if(greetingText == null) return;

		// Flight time is stored in milliseconds and shown in minutes
		String st_number = String.format(Locale.ENGLISH, "%.1f", uInfo.flyStats.getFlyTime() / 60000.0f);
		greetingText.setText("Hi~ " + uName);
		// With a stored 5,400,000 the division by 60000 gives 90, formatted as "90.0".
		// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
		flyTimeView.setNumber(st_number, getString(R.string.center_flytimeunit));
		flyTimeView.setText(getString(R.string.center_flytimetxt));
		// The flight count is passed with a null unit, unlike the time figure.
		flyCountView.setNumber(uInfo.flyStats.getFlyCount() + "", null);
		flyCountView.setText(getString(R.string.center_flycounttxt));
		pwdItem.setText(getString(R.string.center_pwdit));
		infoItem.setText(getString(R.string.center_infoit));
		helpItem.setText(getString(R.string.center_helpid));
		actionItem.setText(getString(R.string.center_actionid));
		phoneItem.setText(getString(R.string.center_phoneid));
		exitItem.setText(getString(R.string.center_exitid));
		helpView.setTexts(getString(R.string.center_help_txt0), "");
	}

	/**
	 * Every row created here routes its taps to this fragment's onItemClicked, so the click
	 * handler tells rows apart by reference. The row joins spv only when a parent is given.
	 */
	public final lxCenterItemView createItemView(Context ctx, ViewGroup spv, int icon){
		lxCenterItemView itemView = new lxCenterItemView(ctx);
		itemView.setItem(icon, null, 0xFF898989, 0xFF4C8CED);
		itemView.itemClickListener = this;
		itemView.setTextScl(0.29f);

		if(spv != null) spv.addView(itemView);
		return itemView;
	}

	public final lxShowNbView createShowNbView(Context ctx, ViewGroup spv){
		lxShowNbView showNbView = new lxShowNbView(ctx);
		if(spv != null) spv.addView(showNbView);
		return showNbView;
	}

	/**
	 * Stacks the rows top to bottom inside contentLayout with a running offset fHH. When selected,
	 * the help detail (1.8 rows high) is inserted after the help row and the phone detail (6 rows
	 * high) after the phone row. With hh = 1000, itHH = 66 and only help selected: rows sit at 0,
	 * 66 and 132, the help detail at 198 with height 118.8, action at 316.8, phone at 382.8 and
	 * exit at 448.8.
	 */
	public final void layoutItems(){

		float  ww   = getScreenWidth();
		float  hh   = getScreenHeight();
		float  offWW = 0.03f * hh;
		// The scroll view fills the space between the header bottom (topOffset) and the inherited
		// offset above the screen bottom.
		float  scrollBottom = hh - offset;
		float  scrollTop = topOffset;
		float  itHH = hh * 0.066f;    // height of one item row
		float  itWW = ww - offWW * 2;

		ViewFactory.setFrame(0, scrollTop, ww, scrollBottom-scrollTop, scrollView); // ScrollView
		ViewFactory.setFrame(0, 0, ww, ViewGroup.LayoutParams.WRAP_CONTENT, contentLayout); // ContentLayout

		float  fHH = 0;

		float vLeft = (ww - itWW) / 2;
		ViewFactory.setFrame(vLeft, fHH, itWW, itHH, pwdItem);    fHH += itHH;
		ViewFactory.setFrame(vLeft, fHH, itWW, itHH, infoItem);   fHH += itHH;
		ViewFactory.setFrame(vLeft, fHH, itWW, itHH, helpItem);   fHH += itHH;

		// Indent of the expanded detail views, aligned with the item text
		float hhMg = offWW + helpItem.getIdn();

		if(helpItem.getSel()){
			helpView.setIdn(hhMg);
			float vHH = itHH * 1.8f;
			ViewFactory.setFrame(0, fHH, ww, vHH, helpView);       fHH += vHH;
		}

		ViewFactory.setFrame(vLeft, fHH, itWW, itHH, actionItem); fHH += itHH;
		ViewFactory.setFrame(vLeft, fHH, itWW, itHH, phoneItem);  fHH += itHH;

		if(phoneItem.getSel()) {
			phoneView.setIdn(hhMg);
			float vHH = itHH * 6.0f;
			ViewFactory.setFrame(0, fHH, ww, vHH, phoneView);      fHH += vHH;
		}

		ViewFactory.setFrame(vLeft, fHH, itWW, itHH, exitItem);

		// Unselected detail views are hidden with GONE. Their frames are left as last set, so
		// visibility alone keeps them off the rows that moved up.
		helpView.setVisibility(helpItem.getSel() ?
				View.VISIBLE : View.GONE);

		phoneView.setVisibility(phoneItem.getSel() ?
				View.VISIBLE : View.GONE);

		// Adds two rows of empty space below the stacked content inside the scroll view.
		contentLayout.setPadding(0, 0, 0, (int)(itHH * 2));
	}

	/**
	 * Rows are matched by reference against the fields. Each branch returns, and a row matching
	 * none does nothing.
	 */
	@Override public void onItemClicked(lxCenterItemView itemView) {
		if(itemView == pwdItem){
			Bundle extras = new Bundle();
			// The password screen gets a false eSetPwdType flag and the current user's id under
			// eUserIdKey.
			extras.putBoolean("eSetPwdType", false);
			extras.putLong("eUserIdKey", ServerApi.userInfo.getId());
			ViewUtils.startActivity(hostActivity, ActSetPwd.class, extras);
			return;
		}

		if(itemView == infoItem){
			ViewUtils.startActivity(hostActivity, ActSetInFo.class, null);
			return;
		}

		if(itemView == helpItem){
			// Selection drives expansion: toggling and then relaying out shows or hides the help
			// detail and shifts every row below it.
			itemView.toggleSel();
			layoutItems();
			return;
		}

		if(itemView == phoneItem){
			// Same expand-and-relayout step, for the phone detail.
			itemView.toggleSel();
			layoutItems();
			return;
		}

		if(itemView == actionItem){

			// A non-empty stored notification payload takes precedence and is handed to
			// ServerApi.handlePushExtra. The prompt below appears only when none is stored.
			String sub = (String) PrefsStore.get(hostActivity, "eNotificationMsgInFoKey", "");
			if(!TextUtils.isEmpty(sub)){
				ServerApi.handlePushExtra(hostActivity, sub);
				return;
			}

			// With no host activity or no prompt view, the tap does nothing.
			lxPromitView promitView = hostActivity == null ? null : hostActivity.getPromitView();
			if(promitView != null){
				final lxPromitView.OnPromitListener listener = new lxPromitView.OnPromitListener() {

					@Override
					public void onButtonClick(lxPromitView promitView, lxPromitView.ButtonType closeType) {
						// Only the Ok button dismisses here; other buttons are left to the prompt
						// view itself.
						if(closeType == lxPromitView.ButtonType.Ok)
							promitView.dismiss();
					}

					@Override
					public void onTextViewCreated(lxPromitView promitView, TextView infoView) {
					}
				};

				promitView.show(getString(R.string.promitview_title), getString(R.string.center_NoActivity), getString(R.string.promitview_cancel),
						getString(R.string.promitview_determine), 0, listener);
			}

			return;
		}

		if(itemView == exitItem){
			lxPromitView promitView = hostActivity == null ? null : hostActivity.getPromitView();
			if(promitView != null){
				final lxPromitView.OnPromitListener listener = new lxPromitView.OnPromitListener() {

					@Override
					public void onButtonClick(lxPromitView promitView, lxPromitView.ButtonType closeType) {
						// Only Ok logs out: the login screen is started, the stored login flag is
						// cleared, then the host is finished. Other buttons do nothing here.
						if(closeType == lxPromitView.ButtonType.Ok){
							promitView.dismiss();

							// Back to the login screen
							ViewUtils.startActivity(hostActivity, ActLogin.class, null);
							PrefsStore.put(hostActivity, "IsLoginKey", false);
							hostActivity.finish();
						}
					}

					@Override
					public void onTextViewCreated(lxPromitView promitView, TextView infoView) {
					}
				};

				promitView.show(getString(R.string.promitview_title),
						getString(R.string.promitview_exitLogin),
						getString(R.string.promitview_cancel),
						getString(R.string.promitview_determine),
						0, listener);
			}
			return;
		}
	}

	/**
	 * Only the first help entry is handled. The help_language resource picks the video link: one
	 * for Japanese and one for every other language.
	 */
	@Override public void onHelpItemClicked(lxHelpItView view, int idx) {
		if(idx == 0){
			if("ja".equals(hostActivity.getString(R.string.help_language)))
				ViewUtils.openUrl(hostActivity,"https://youtu.be/_3yoPOsOLxo");
			else
				ViewUtils.openUrl(hostActivity,"https://youtu.be/hHURCp88mCU");
		}
	}

	@Override
	public void onMainViewBound(ViewGroup mainView) {

		mainView.setBackgroundColor(0XFFFFFFFF);
		topImage = ViewFactory.addImageView(hostActivity, mainView, R.mipmap.center_topimg,false);
		greetingText = ViewFactory.addTextView(hostActivity, mainView, null, 0XFF898989, -1, null);
		flyTimeView = createShowNbView(hostActivity, mainView);
		flyCountView = createShowNbView(hostActivity, mainView);
		// The scroll view holds contentLayout, whose height wraps the rows stacked by layoutItems.
		scrollView   = new ScrollView(hostActivity);       mainView.addView(scrollView);
		contentLayout = ViewFactory.addFrameLayout(hostActivity, scrollView, Color.TRANSPARENT);

		// The detail views join contentLayout before the rows, so the rows, added later to the
		// FrameLayout, draw on top of them.
		helpView = new lxHelpItView(hostActivity);
		contentLayout.addView(helpView);
		phoneView = new lxPhoneItView(hostActivity);
		contentLayout.addView(phoneView);

		pwdItem = createItemView(hostActivity, contentLayout, R.mipmap.center_pwd);
		infoItem = createItemView(hostActivity, contentLayout, R.mipmap.center_info);
		helpItem = createItemView(hostActivity, contentLayout, R.mipmap.center_help);
		actionItem = createItemView(hostActivity, contentLayout, R.mipmap.center_action);
		phoneItem = createItemView(hostActivity, contentLayout, R.mipmap.center_phone);
		exitItem = createItemView(hostActivity, contentLayout, R.mipmap.center_exit);

		// Help entry taps go to onHelpItemClicked.
		helpView.clickListener = this;
	}

}
