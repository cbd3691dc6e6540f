/*
 * Shows the signed-in user's profile (nickname, age, sex, phone, email and country) as tappable
 * rows filled from ServerApi.userInfo, and lets the user edit and submit them. Tapping a row opens
 * the shared text input window, the sex choice dialog or the ActCountry picker, and each choice is
 * written straight back into the row's value. Submit reads the rows, builds an update URL and
 * sends it with ServerApi.httpGet, handing a SubmitCallback that carries the same values.
 * ResponseRunnable then applies those values on the main thread. The submitted country code comes
 * from countrySelection rather than the row text, and the sex code comes from the sex row's tag.
 */
package com.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.activity.login.ActCountry;
import com.almeDor.lxImg;
import com.almeDor.lxInputView;
import com.almeDor.lxIptWindows;
import com.almeDor.lxLoadView;
import com.almeDor.lxPromitView;
import com.almeDor.lxRlTextBtn;
import com.mjx.mdrone.R;

import java.util.Locale;

import unnamed.LocaleUtils;
import unnamed.LogUtil;
import unnamed.ServerApi;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

public class ActSetInFo extends ActBasic implements View.OnClickListener
{
    public final static String LOG_TAG = "ActSetInFo";

    /**
     * Request code passed to startActivityForResult in openCountryPicker; onActivityResult acts
     * only on results carrying this code.
     */
    public final static int REQUEST_COUNTRY = 2000;

    public ViewGroup rootLayout = null;
    public lxImg backButton = null;
    public TextView titleView = null;

    public FrameLayout infoGroup = null;
    public FrameLayout contactGroup = null;

    public lxRlTextBtn nicknameItem = null;
    public lxRlTextBtn ageItem = null;
    public lxRlTextBtn sexItem = null;

    public lxRlTextBtn telItem = null;
    public lxRlTextBtn emailItem = null;
    public lxRlTextBtn countryItem = null;

    public Button submitButton = null;
    public Button cancelButton = null;
    public ViewGroup windowContainer = null;

    /**
     * One input window shared by the nickname, age, phone and email editors; each show call
     * supplies its own listener, so only the row being edited is updated.
     */
    public lxIptWindows inputWindow=null;

    /**
     * Holds the country whose code is submitted; findCountryName fills it at load time and
     * matchName works on it after a picker result, so the country row's text is only a display of
     * this object.
     */
    public final ActCountry.CountryItem countrySelection = new ActCountry.CountryItem();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResumeExtra() {
    }

    @Override
    public void onInitViews() {

        // Index 0 holds the form and index 1 the overlay for the input window; if either is
        // missing, every view field stays null.
        rootLayout = getViewGroup(0);
        windowContainer=getViewGroup(1);
        if (rootLayout == null || windowContainer == null)
            return;

        rootLayout.setVisibility(View.VISIBLE);
        windowContainer.setVisibility(View.VISIBLE);
        inputWindow=new lxIptWindows(this);
        windowContainer.addView(inputWindow);

        rootLayout.setBackgroundColor(0xFFEDEDED);
        // Tapping empty form space dismisses the soft keyboard left open by the input window.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.hideKeyboard(ActSetInFo.this);
            }
        });

        titleView = ViewFactory.createTitleView(this, rootLayout, getString(R.string.actsetinfo_title), 0xFF898989, 0, null);
        backButton = ViewFactory.createImageButton(this, rootLayout, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this);

        infoGroup = ViewFactory.createFrameLayout(this, rootLayout, 0xFFFFFFFF);
        contactGroup = ViewFactory.createFrameLayout(this, rootLayout, 0xFFFFFFFF);

        nicknameItem = ViewFactory.createTextButton(this, infoGroup, getString(R.string.actsetinfo_niker) + ":", null, this);
        ageItem = ViewFactory.createTextButton(this, infoGroup, getString(R.string.actsetinfo_age) + ":", null, this);
        sexItem = ViewFactory.createTextButton(this, infoGroup, getString(R.string.actsetinfo_sex) + ":", null, this);
        telItem = ViewFactory.createTextButton(this, contactGroup, getString(R.string.actsetinfo_tel) + ":", null, this);

        emailItem = ViewFactory.createTextButton(this, contactGroup, getString(R.string.actsetinfo_email) + ":", null, this);
        countryItem = ViewFactory.createTextButton(this, contactGroup, getString(R.string.actsetinfo_contry) + ":", null, this);

        submitButton = ViewFactory.createButton(this, rootLayout, getString(R.string.actsetinfo_submit), 0xFFFFFFFF, this);
        cancelButton = ViewFactory.createButton(this, rootLayout, getString(R.string.actsetinfo_cancel), 0xFFFFFFFF, this);

        titleView.setBackgroundColor(0xFFFFFFFF);
        // Runs last because it writes into the row views created just above.
        loadInfo();
    }

    @Override
    public void onScreenSizeChanged(float screenWidth, float screenHeight) {
        float titleHeight = 0.065f * screenHeight;
        float itemHeight = 0.06f * screenHeight;
        float bottomHeight = 0.05f * screenHeight;

        float titleSize = itemHeight * 0.4f;
        // Copied before the German override below, so button text and the gaps between blocks stay
        // at 0.4 of a row height (24 px in the example) even when the title shrinks to 0.33 (19.8
        // px).
        float bottomTextSize = titleSize;

        // The input overlay covers the whole screen so it sits over every form view.
        ViewFactory.setFrame(0, 0, screenWidth, screenHeight, inputWindow);

        // German titles are longer, so they get a smaller font
        Locale curLocal = LocaleUtils.getLocale(this, Locale.ENGLISH);
        if (curLocal != null && !TextUtils.isEmpty(curLocal.getLanguage())
                && curLocal.getLanguage().startsWith("de")) {
            titleSize = itemHeight * 0.33f;
        }

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextSize);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextSize);

        ViewFactory.setFrame(0, 0, screenWidth, titleHeight, titleView);

        // Each button is 0.75 of half of 90 % of the width: 0.9*600/2*0.75 = 202.5 px.
        float buttonWidth = 0.9f * screenWidth / 2 * 0.75f;
        float backSize = titleHeight;

        ViewFactory.setFrame(0, 0, backSize, backSize, backButton);

        float topMargin = titleHeight;

        float infoHeight = 3 * itemHeight;
        // Blocks stack downward with text-size gaps: info group at 65+24 = 89, contact group at
        // 89+180+24 = 293, buttons at 293+180+60 = 533.
        float infoGroupTop = topMargin+ bottomTextSize;

        ViewFactory.setFrame(0, infoGroupTop, screenWidth, infoHeight, infoGroup);

        float contactGroupTop = infoGroupTop + infoHeight + bottomTextSize;
        ViewFactory.setFrame(0, contactGroupTop, screenWidth, infoHeight, contactGroup);

        float submitGroupTop = contactGroupTop + infoHeight + itemHeight;

        // The two buttons sit on either side of the centre line, each a text-size gap away from
        // it: submit at 300-202.5-24 = 73.5, cancel at 324.
        ViewFactory.setFrame(screenWidth / 2 - buttonWidth - bottomTextSize, submitGroupTop, buttonWidth, bottomHeight, submitButton);
        ViewFactory.setFrame(screenWidth / 2 + bottomTextSize, submitGroupTop, buttonWidth, bottomHeight, cancelButton);

        // Row frames are relative to their group, so each group's three rows take y = 0, 1 and 2
        // row heights and fill the 3-row group height.
        ViewFactory.setFrame(0, 0, screenWidth, itemHeight, nicknameItem);
        ViewFactory.setFrame(0, itemHeight, screenWidth, itemHeight, ageItem);
        ViewFactory.setFrame(0, 2 * itemHeight, screenWidth, itemHeight, sexItem);

        ViewFactory.setFrame(0, 0, screenWidth, itemHeight, telItem);
        ViewFactory.setFrame(0, itemHeight, screenWidth, itemHeight, emailItem);
        ViewFactory.setFrame(0, 2 * itemHeight, screenWidth, itemHeight, countryItem);

        // Shadow radius is 15 % of the button height, 7.5 px in the example.
        float butRadius= 0.15f *bottomHeight;
        ViewUtils.setShadow(0xFFC6C6C6, 0, 0, butRadius, cancelButton);
        ViewUtils.setShadow(0xFF4C8CED, 0, 0, butRadius, submitButton);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks or results without data leave the current selection and label untouched.
        if (requestCode == REQUEST_COUNTRY && resultCode == Activity.RESULT_OK && data != null) {
            String countryCode = data.getStringExtra("elxCountryItemKey");
            // The label is refreshed only when matchName returns 0; an empty country name shows
            // the select-country prompt instead of a blank.
            if (countrySelection.matchName(countryCode) == 0) {
                String name = countrySelection.getCountryName();
                countryItem.setValue(TextUtils.isEmpty(name) ? getString(R.string.register_selCountry) : name);
            }
        }
    }

    public void onClick(View v){
        if (v == backButton){
            finish();

        }else if (v == submitButton){
            submitInfo();

        }else if (v == cancelButton){
            finish();

        }else if (v == nicknameItem){
            editNickname();

        }else if (v== ageItem){
            editAge();

        }else if (v == sexItem) {
            showSexDialog();

        }else if (v== telItem){
            editTel();

        }else if (v== emailItem){
            editEmail();

        }else if (v == countryItem) {
            openCountryPicker();
        }

        String countryCode=countrySelection.getCountryCode();
    }

    private void submitInfo(){

        // Values are read from the rows at submit time, so whatever the editors last wrote is sent
        // even if the user never changed a field.
        long userId = ServerApi.userInfo.getId();
        String nickName = nicknameItem.getValue();
        String country=countrySelection.getCountryCode();
        String email = emailItem.getValue();
        // Profile fields with no row on this screen are sent as null.
        String address = null;

        // Taken from the sex row's tag, so it is 0 if setSex was never called.
        int sex = getSexValue();
        String userData2 = null;
        String linkPhone1 = telItem.getValue();
        String userData3 = null;
        String age = ageItem.getValue();
        String userData4 = null;
        String customerID = null;

        LogUtil.info(LOG_TAG, "个人信息: \n昵称:%s \n年龄:%s \n性别:%d.%s  \n电话:%s  \n邮件:%s  \n国籍:%s(%s)",
                nickName, ageItem.getValue(), sex, sexItem.getValue(),
                linkPhone1, email, countryItem.getValue(), countrySelection.getCountryCode());

        // A negative id means no one is logged in; the request is skipped after logging the
        // values.
        if (userId < 0) {
            ViewUtils.toast(this, getString(R.string.withoutLogin));
            return;
        }

        lxLoadView loadView = getLoadView();
        if (loadView == null)
            return;

        // The spinner's 10 s timeout matches the 10 000 ms HTTP timeout below, and on expiry it
        // only shows a toast.
        loadView.show(getString(R.string.sendNetWorkRq), 10000L, new lxLoadView.LoadTimeoutListener() {
            @Override
            public void onTimeout(lxLoadView loadView) {
                ViewUtils.toast(ActSetInFo.this, getString(R.string.rqTimeOut));
            }
        });

        String connect = ServerApi.updateAppUserUrl(userId, nickName, country, email, address,
                sex, userData2, linkPhone1,
                userData3, age, userData4,
                customerID);

        // The callback keeps its own copy of the submitted values so the response can apply
        // exactly what was sent, whatever the rows show by then.
        ServerApi.httpGet(connect, 10000, null, new SubmitCallback(this ,nickName,country,email,address
        ,sex,userData2,linkPhone1,userData3,age,userData4,customerID));

    }

    /**
     * Looks up the country for the given code; on a hit with a non-empty name it copies that entry
     * into countrySelection as a side effect, otherwise it returns null and leaves
     * countrySelection unchanged.
     */
    public String findCountryName(String code) {
        ActCountry.CountryItem findItem = ActCountry.findCountryItem(this, code);
        if (findItem != null && !TextUtils.isEmpty(findItem.getCountryName())) {
            countrySelection.copyFrom(findItem);
            return findItem.getCountryName();
        } else {
            return null;
        }
    }

    public final void editAge(){
        // Age uses numeric input and is stored as text; the window closes on any input, including
        // an empty one.
        inputWindow.show(getString(R.string.actsetinfo_age), lxInputView.InputType.NUMBER,null, getString(R.string.actsetinfo_age), new lxIptWindows.InputListener() {
            @Override
            public void onInput(lxIptWindows window, String str) {
                ageItem.setValue(str);
                window.close();
            }
        });
    }

    public final void editTel(){
        inputWindow.show(getString(R.string.actsetinfo_tel), lxInputView.InputType.PHONE,null, getString(R.string.actsetinfo_tel), new lxIptWindows.InputListener() {
            @Override
            public void onInput(lxIptWindows window, String str) {
                telItem.setValue(str);
                window.close();
            }
        });
    }

    public final void editEmail(){
        inputWindow.show(getString(R.string.actsetinfo_email), lxInputView.InputType.EMAIL,null, getString(R.string.actsetinfo_email), new lxIptWindows.InputListener() {
            @Override
            public void onInput(lxIptWindows window, String str) {
                // validateEmail returns -1 for empty input and 0 for a bad format; in both cases a
                // toast is shown and the window stays open for correction.
                int emailValidate = ViewUtils.validateEmail(str);
                if (emailValidate == -1) {
                    ViewUtils.toast(ActSetInFo.this, getString(R.string.iptEmailEmptyTip));
                } else if (emailValidate == 0) {
                    ViewUtils.toast(ActSetInFo.this, getString(R.string.EmailFormatError));
                } else {
                    emailItem.setValue(str);
                    window.close();
                }
            }
        });

    }

    public final void editNickname(){
        inputWindow.show(getString(R.string.actsetinfo_niker), lxInputView.InputType.TEXT,null, getString(R.string.actsetinfo_niker), new lxIptWindows.InputListener() {
            @Override
            public void onInput(lxIptWindows window, String str) {
                // An empty nickname is refused and keeps the window open; only non-empty text
                // replaces the row value.
                if (TextUtils.isEmpty(str)) {
                    ViewUtils.toast(ActSetInFo.this, getString(R.string.setinfo_iptnameEmpty));
                } else {
                    nicknameItem.setValue(str);
                    window.close();
                }
            }
        });
    }

    public final void openCountryPicker(){
        ViewUtils.startActivityForResult(this, ActCountry.class, null, REQUEST_COUNTRY);
    }

    public final void showSexDialog(){
        lxPromitView promitView = getPromitView();
        if (promitView == null)
            return;

        promitView.show(getString(R.string.actsetinfo_sex), null, getString(R.string.actsetinfo_female),
                getString(R.string.actsetinfo_male), 0, new lxPromitView.OnPromitListener() {
            @Override
            public void onButtonClick(lxPromitView view, lxPromitView.ButtonType type) {
                // Only the Ok button dismisses the dialog here.
                if (type == lxPromitView.ButtonType.Ok) {
                    view.dismiss();
                 }

                // Ok is stored as code 1, which setSex labels with the male string; any other
                // button type becomes code 2, labelled female.
                setSex(type == lxPromitView.ButtonType.Ok ? 1 : 2);

            }

            @Override
            public void onTextViewCreated(lxPromitView view, TextView tv) {

            }
        });
    }

    /**
     * Returns the code stored by setSex, or 0 when the tag holds no Integer.
     */
    public final int getSexValue() {
        Object tagObj = sexItem.getTag();
        return tagObj instanceof Integer ? ((Integer) tagObj).intValue() : 0;
    }

    /**
     * Codes 1 and 2 map to the male and female strings; any other code blanks the row but is still
     * kept in the tag and submitted.
     */
    public final void setSex(int sex) {
        String sexStr = null;
        if (sex == 1) {
            sexStr = getString(R.string.actsetinfo_male);
        } else if (sex == 2) {
            sexStr = getString(R.string.actsetinfo_female);
        }
        sexItem.setValue(sexStr);
        sexItem.setTag(sex);
    }

    public final void loadInfo(){
        // Fills the rows from the cached user profile; the email row shows the account value.
        ServerApi.UserInfo userInfo=ServerApi.userInfo;
        nicknameItem.setValue(userInfo.getNickName());
        ageItem.setValue(userInfo.getUserData1());
        setSex(userInfo.getSex());

        telItem.setValue(userInfo.getLinkPhone1());
        emailItem.setValue(userInfo.getAccount());
        // Resolving the country name also loads countrySelection, so an unchanged form resubmits
        // the stored country code.
        countryItem.setValue(findCountryName(userInfo.getCountryCode()));
    }

}
