/*
 * Runs the login screen. A splash layer with register and login buttons sits over a form with a
 * country picker, email and password inputs, a forgot-password link, a mode-switch button, a
 * submit button and a privacy checkbox. onInitViews builds the views, onScreenSizeChanged places
 * them, and onClick turns taps into mode changes or a submit. Every mode change and submit first
 * passes checkPrivacyAccepted, which keeps showing a consent dialog until the user agrees. A
 * successful login stores the user info and opens ActHome, and a successful registration logs in
 * with the same credentials.
 */
package com.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.activity.basic.ActBasic;
import com.activity.basic.lxApplication;
import com.activity.home.ActHome;
import com.activity.other.ActHtml;
import com.activity.setting.ActSetPwd;
import com.almeDor.lxBtn;
import com.almeDor.lxBtnTextView;
import com.almeDor.lxCountryBtn;
import com.almeDor.lxInputView;
import com.almeDor.lxIptView;
import com.almeDor.lxLoadView;
import com.almeDor.lxPromitView;
import com.mjx.mdrone.R;

import java.util.Locale;

import unnamed.LogUtil;
import unnamed.PrefsStore;
import unnamed.ServerApi;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

/**
 * This one object listens to its own buttons, the privacy checkbox and the country button, so each
 * handler compares the source with the fields to learn which view fired.
 */
public class ActLogin extends ActBasic
        implements View.OnClickListener, lxBtnTextView.OnItemClickListener, lxCountryBtn.OnCountryClickListener {

    public final static String TAG = "ActLogin";

    /**
     * Holds the checkbox state, which decides at start-up whether submit and forgot-password are
     * enabled. It is separate from PRIVACY_KEY.
     */
    public final static String PRIVACY_STATE_KEY = "ePrivacyStateKey"; // 同意隐私协议状态
    /**
     * Set to true only by the Ok button of the consent dialog. checkPrivacyAccepted reads it
     * before every mode change and submit.
     */
    public final static String PRIVACY_KEY = "Privacy";// 是否同意隐私协议isPrivacyKey

    //--------------------------------控件--------------------------------------
    public ViewGroup pageView = null, splashView = null;
    public ImageView logoView = null, splashLogo = null;
    public lxCountryBtn countryBtn = null; //国籍地区选择按钮
    public lxIptView emailInput = null, pwdInput = null; //邮箱和密码编辑框
    public TextView forgetText = null;
    public lxBtn registerBtn = null, registerSplashBtn = null; //注册按钮
    public lxBtn loginBtn = null, loginSplashBtn = null; //登录按钮
    public lxBtnTextView privacyCheck = null; //隐私协议勾选

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so a country
     * result is told apart from a password-reset result.
     */
    public final static int REQUEST_COUNTRY = 1000;
    public final static int REQUEST_SET_PWD = 1001;

    //--------------------------------参数--------------------------------------
    public Mode currentMode = Mode.eNull; //当前登录模式: 登录模式 or 注册模式
    /**
     * Stays 0 until onScreenSizeChanged sets it to 5% of the screen height. It is then used as the
     * splash button height and the shadow base.
     */
    public float unitSize = 0; //单元尺寸
    /**
     * The chosen country. onActivityResult updates it, and registerAccount sends its code.
     */
    public final ActCountry.CountryItem countrySelection = new ActCountry.CountryItem();

    /**
     * eNull is the state while the splash still covers the form. In it the submit button does
     * nothing, because submitCurrentMode matches only the other two values.
     */
    public enum Mode {
        eNull, //空模式
        eLogin, //登录模式
        eRegister //注册模式
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onInitViews() {
        // Index 0 is the form and index 1 the splash overlay. If either is missing, the method
        // stops before any child view is created.
        pageView = getViewGroup(0);
        splashView = getViewGroup(1);
        if (null == pageView || null == splashView) return;

        // Both layers start visible, and the splash stays on top until setMode hides it.
        pageView.setVisibility(View.VISIBLE);
        splashView.setVisibility(View.VISIBLE);
        splashView.setClickable(true);//启動頁面完全隔绝和下面控件的点击
        splashView.setBackgroundResource(R.mipmap.startimg);

        // The splash buttons reach switchToRegister and switchToLogin through onClick.
        splashLogo = ViewFactory.createImageView(this, splashView, R.mipmap.loginlogo, true);
        registerSplashBtn = ViewFactory.createButton(this, splashView, false, getString(R.string.register_tn), 0xFFFFFFFF, 0xFF666666, this);
        loginSplashBtn = ViewFactory.createButton(this, splashView, false, getString(R.string.login_btn), 0xFFFFFFFF, 0xFF666666, this);

        //点击隐藏键盘并取消焦点
        pageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(ActLogin.this);
            }
        });
        //page view
        logoView = ViewFactory.createImageView(this, pageView, R.mipmap.loginlogo, true);
        countryBtn = createCountryButton(this, pageView);
        emailInput = ViewFactory.createInputView(this, pageView, R.mipmap.iptemail_icon, lxInputView.InputType.EMAIL, null, getString(R.string.ipthint_email));
        pwdInput = ViewFactory.createInputView(this, pageView, R.mipmap.iptpwd_icon, lxInputView.InputType.PASW, null, getString(R.string.ipthint_paswd));

        // The forgot text starts with this activity as its listener, but setSubmitEnabled at the
        // end of this method sets or removes the listener to match the checkbox.
        forgetText = ViewFactory.createTextView(this, pageView, getString(R.string.forget_text), 0xFF4C8CED, 1, this);
        registerBtn = ViewFactory.createButton(this, pageView, false, getString(R.string.register_tn), 0xFF333333, 0xFF666666, this);
        loginBtn = ViewFactory.createButton(this, pageView, false, getString(R.string.login_btn), 0xFFFFFFFF, 0xFF666666, this);
        // Taps on the checkbox items arrive in onItemClick.
        privacyCheck = ViewFactory.createAgreeBox(this, pageView, R.mipmap.agreeproject_nor, R.mipmap.agreeproject_sel, null, 0, this);

        privacyCheck.setTextColor(0xFFFFFFFF);

        emailInput.setIptBackgroundColor(0);
        pwdInput.setIptBackgroundColor(0);

        // Must run after privacyCheck exists, since it writes into that view's text.
        setupPrivacyText();

        // Restores the saved checkbox state. A missing or non-Boolean value counts as unchecked,
        // which leaves submit disabled until the box is ticked.
        Object value = PrefsStore.get(this, PRIVACY_STATE_KEY, false);
        boolean isCheck = (value instanceof Boolean) && ((boolean) value);
        setSubmitEnabled(isCheck);
    }

    @Override
    public void onScreenSizeChanged(float widthPixels, float heightPixels) {
        // All sizes come from the screen. For example, 1000x2000 gives a form width of 800, a row
        // height of 100, a row gap of 10 and a font size of 0.05*2000*0.4 = 40 px.
        final float WMargins = widthPixels * 0.8f;
        final float fontSize = 0.05f * heightPixels * 0.4f;
        final float InterfaceWidth = WMargins, InterfaceHeight = 0.05f * heightPixels, IptMargin = InterfaceHeight * 0.1f;

        final float middleLineTop = 0.5f * heightPixels;

        // Places the email and password rows just above the screen's middle. With height 2000,
        // email goes at 1000-200-10 = 790 and password at 790+110 = 900.
        final float EmailLineTop = middleLineTop - InterfaceHeight * 2 - IptMargin;
        final float PwdLineTop = EmailLineTop + (IptMargin + InterfaceHeight);
        final float LoginLineHeight = 0.05f * heightPixels;
        unitSize = LoginLineHeight;

        forgetText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        //获取文本宽度
        float forgetWidth = ViewUtils.measureTextWidth(forgetText) + IptMargin * 3;
        // The forgot text is as wide as its measured text plus three gaps, but never narrower than
        // a quarter of the form, which is 200 px for an 800 px form.
        if (forgetWidth < InterfaceWidth * 0.25f) forgetWidth = InterfaceWidth * 0.25f;

        registerBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        registerSplashBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        loginBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        loginSplashBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        // Each splash button takes 40% of the form width, 320 of 800. That leaves 160 between the
        // pair, so splashGap is 80 and the buttons start at 100 and 580 on a 1000 px screen.
        final float loginBtnWidth = InterfaceWidth * 0.4f;
        // 启动页两个按钮之间的半间距
        final float splashGap = (InterfaceWidth - loginBtnWidth * 2) / 2;

        final float splashLogoH = 0.07f * heightPixels;
        final float splashLogoW = splashLogoH * 2.281f;
        // The splash logo sits half a unit in from the top-left corner.
        ViewFactory.layoutView(0.5f * unitSize, 0.5f * unitSize, splashLogoW, splashLogoH, splashLogo);
        // Both splash buttons sit two units above the bottom edge, at top 1800 for height 2000.
        ViewFactory.layoutView(widthPixels / 2 - splashGap - loginBtnWidth, heightPixels - 2 * unitSize, loginBtnWidth, unitSize, registerSplashBtn);
        ViewFactory.layoutView(widthPixels / 2 + splashGap, heightPixels - 2 * unitSize, loginBtnWidth, unitSize, loginSplashBtn);

        // The mode-switch button hugs the right edge, one unit below the top.
        ViewFactory.layoutView(widthPixels - loginBtnWidth, unitSize, loginBtnWidth, unitSize, registerBtn);

        //LogoView
        final float LoguWidth = widthPixels;
        final float LogoHeight = 0.08f * heightPixels;
        // The logo is as wide as the screen, so LogoLeft always comes out as 0.
        final float LogoLeft = (widthPixels - LoguWidth) / 2;
        final float LogoTop = heightPixels * 0.14f;
        ViewFactory.layoutView(LogoLeft, LogoTop, LoguWidth, LogoHeight, logoView);

        // 国籍选择按钮
        ViewFactory.layoutView(0, EmailLineTop - 1.5f * LoginLineHeight - IptMargin, widthPixels, LoginLineHeight * 0.8f, countryBtn);

        // The inputs and the forgot text share this left edge, which is 100 px on a 1000 px
        // screen.
        float iptleft = (widthPixels - InterfaceWidth) / 2;
        // The forgot row goes one row plus a gap below the password row, at 1010 for height 2000.
        // The submit button goes two rows below that, at 1210.
        final float ForgetLineTop = PwdLineTop + (IptMargin + LoginLineHeight);
        ViewFactory.layoutView(iptleft, EmailLineTop, InterfaceWidth, LoginLineHeight, emailInput);
        ViewFactory.layoutView(iptleft, PwdLineTop, InterfaceWidth, LoginLineHeight, pwdInput);
        // Right-aligned with the inputs by subtracting its width from their right edge.
        ViewFactory.layoutView(iptleft + InterfaceWidth - forgetWidth, ForgetLineTop, forgetWidth, LoginLineHeight, forgetText);

        //button
        final float EditLeft = (widthPixels - WMargins) / 2;
        ViewFactory.layoutView(EditLeft, ForgetLineTop + 2 * LoginLineHeight, WMargins, LoginLineHeight, loginBtn);

        // The privacy row is one row height narrower than the form and sits 2.5 rows above the
        // bottom, at 1750 for height 2000.
        float privacyWidth = InterfaceWidth - LoginLineHeight;
        ViewFactory.layoutView(EditLeft, heightPixels - 2.5f * LoginLineHeight, privacyWidth, LoginLineHeight, privacyCheck);

        //设置按钮背景阴影和非点击效果
        ViewUtils.setShadow(0xFF4C8CED, 0, 0, unitSize * 0.1f, loginBtn);
        // The shadow blur is a tenth of unitSize. unitSize is set earlier in this method, so these
        // calls must stay after it.
        ViewUtils.setShadow(0xFF4C8CED, 0, 0, unitSize * 0.1f, registerSplashBtn);
        ViewUtils.setShadow(0xFF4C8CED, 0, 0, unitSize * 0.1f, loginSplashBtn);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A country result is applied only when select returns 0. An empty display name falls back
        // to the placeholder prompt.
        if (requestCode == REQUEST_COUNTRY && resultCode == Activity.RESULT_OK && data != null) {
            final String countryCode = data.getStringExtra("elxCountryItemKey");
            int ret = countrySelection.select(countryCode);
            if (ret == 0) {
                String text = countrySelection.getDisplayName();
                if (TextUtils.isEmpty(text)) {
                    text = getString(R.string.register_selCountry);
                }
                countryBtn.setText(text);
            }
        }
        // 账号重置密码
        if (requestCode == REQUEST_SET_PWD && resultCode == Activity.RESULT_OK && data != null) {
            // A reset returns the email and the new password, and both must be non-empty. The
            // email is then shown and a login starts at once, without the load view being shown
            // first.
            String mail = data.getStringExtra("eEmailKey");
            String pwd = data.getStringExtra("ePawdKey");
            if (TextUtils.isEmpty(mail) || TextUtils.isEmpty(pwd)) {
                return;
            }
            emailInput.setText(mail);
            loginAccount(mail, pwd, false);
        }
    }

    @Override
    public void onClick(View v) {
        // registerBtn always switches modes and loginBtn always submits. setMode swaps their
        // labels so each one reads correctly for the current mode.
        if (v == registerBtn) {
            toggleMode();
        } else if (v == loginBtn) {
            submitCurrentMode();
        } else if (v == forgetText) {
            openSetPassword();
        } else if (v == registerSplashBtn) {
            switchToRegister();
        } else if (v == loginSplashBtn) {
            switchToLogin();
        }
    }

    @Override
    public void onItemClick(lxBtnTextView grpBtn, int nItemIndex) {
        // Item 0 is the box itself: its new state drives setSubmitEnabled and is saved under
        // PRIVACY_STATE_KEY. Any other item opens the page with terms set to false.
        if (grpBtn == privacyCheck) {
            if (nItemIndex == 0) {
                setSubmitEnabled(privacyCheck.getSel());
                PrefsStore.put(this, PRIVACY_STATE_KEY, privacyCheck.getSel());
            } else {
                openTermsPage(false);
            }
        }
    }

    @Override
    public void onCountryClick(lxCountryBtn btn) {
        if (btn == countryBtn) {
            // The picked country comes back to onActivityResult under REQUEST_COUNTRY.
            ViewUtils.startActivityForResult(this, ActCountry.class, null, REQUEST_COUNTRY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views are used right after this call, so they must already be built when
        // super.onCreate returns.
        super.onCreate(savedInstanceState);
        clickTwiceFinish = true;//双击返回退出

        // Loads the saved login info, so the last account can fill the email field.
        ServerApi.loadLoginInfo(this);
        ServerApi.UserInfo userInfo = ServerApi.userInfo;

        String email = userInfo.getAccount();
        // Shows the consent dialog if consent is not yet stored.
        checkPrivacyAccepted();

        emailInput.setText(email);

        // Jumps straight to ActHome only when the stored user id is positive, the account is
        // non-empty, consent is stored and the IsLoginKey flag is true. Otherwise the login page
        // stays.
        if (userInfo.getId() > 0 && !TextUtils.isEmpty(email)) {
            Object value = PrefsStore.get(this, "IsLoginKey", false);
            boolean bLogin = (value instanceof Boolean) && ((boolean) value);
            userInfo.toString();
            if (checkPrivacyAccepted() && bLogin) {
                ViewUtils.startActivity(this, ActHome.class, null);
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onResumeExtra() {

    }

    /**
     * Sets this activity as the click listener so taps reach onCountryClick. A null parent leaves
     * the button unattached.
     */
    public final lxCountryBtn createCountryButton(@NonNull Context context, ViewGroup parent) {
        lxCountryBtn countryBtn = new lxCountryBtn(context);
        countryBtn.clickListener = this;
        countryBtn.setImgAndText(R.mipmap.country_icon, getString(R.string.register_selCountry));
        if (parent != null) parent.addView(countryBtn);
        return countryBtn;
    }

    /**
     * Returns true at once when consent is stored. Otherwise it shows the dialog and returns
     * false, so the caller's action is dropped. Agreeing only saves PRIVACY_KEY, and the user must
     * tap again. Without a prompt view it returns false and shows nothing.
     */
    public final boolean checkPrivacyAccepted() {
        Object value = PrefsStore.get(this, PRIVACY_KEY, false);
        boolean isPrivacy = (value instanceof Boolean) && ((boolean) value);
        if (isPrivacy) return true;

        final lxPromitView promptView = getPromitView();
        //这部分接受状态
        if (promptView != null) {
            promptView.show(getString(R.string.privacyTitle), null, getString(R.string.privacyDisagree), getString(R.string.privacyAgree), 0L, new lxPromitView.OnPromitListener() {
                @Override
                public void onButtonClick(lxPromitView promptView, lxPromitView.ButtonType clickIndex) {
                    promptView.dismiss();
                    if (lxPromitView.ButtonType.Ok == clickIndex) {
                        PrefsStore.put(ActLogin.this, PRIVACY_KEY, true);
                    }
                }

                @Override
                public void onTextViewCreated(lxPromitView promptView, TextView infoView) {
                    // Left-aligns the dialog text and fills it with the linked policy names.
                    infoView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    setupPrivacyTip(infoView);
                }
            });
        }
        return false;
    }

    /**
     * Formats the checkbox label with the two policy names and colours each name's range. Both
     * names must appear in the formatted text, because indexOf returns -1 otherwise.
     */
    public final void setupPrivacyText() {
        final int termsColor = 0xFF000000;
        final int privacyColor = 0xFF000000;
        final String termsText = this.getString(R.string.privacy_terms);
        final String privacyText = this.getString(R.string.privacy_policy);
        final String condText = String.format(Locale.ENGLISH, this.getString(R.string.privacy_txt), termsText, privacyText);

        //找到指定字符串的索引
        int termsStart = condText.indexOf(termsText);
        int termsEnd = termsStart + termsText.length();
        int privacyStart = condText.indexOf(privacyText);
        int privacyEnd = privacyStart + privacyText.length();
        ViewFactory.applyColorRanges(privacyCheck.getTextView(), condText,
                new ViewFactory.ColorRange(termsStart, termsEnd, termsColor),
                new ViewFactory.ColorRange(privacyStart, privacyEnd, privacyColor)
        );

        // An empty resource falls back to a scale of 0.26. A non-numeric value makes parseFloat
        // throw.
        String privacyTxtSclText = this.getString(R.string.privacy_txtscl);
        //设置privacyCheck的文字大小和尺寸
        float privacyTxtScl = TextUtils.isEmpty(privacyTxtSclText) ? 0.26f : Float.parseFloat(privacyTxtSclText);
        privacyCheck.setTextSizeScl(privacyTxtScl);
    }

    /**
     * Builds the consent dialog text. Each policy name becomes a tappable span that opens the
     * terms page (true) or the privacy page (false).
     */
    public final void setupPrivacyTip(@NonNull TextView infoView) {
        final int termsColor = 0xFF63C8E6, privacyColor = 0xFF63C8E6;
        final String termsText = this.getString(R.string.privacyTermsServicesTxt);
        final String privacyText = this.getString(R.string.privacyPolicyTxt);
        final String condText = String.format(Locale.ENGLISH, this.getString(R.string.privacyContent), termsText, privacyText);
        //指字符串索引
        int termsStart = condText.indexOf(termsText);
        int termsEnd = termsStart + termsText.length();
        int privacyStart = condText.indexOf(privacyText);
        int privacyEnd = privacyStart + privacyText.length();

        // 创建可变文本
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        // 设置文本
        builder.append(condText);

        LogUtil.info(TAG, "onSetPrivacyTipView: tmst:%d, tmen:%d, pyst:%d, pyen:%d", termsStart, termsEnd, privacyStart, privacyEnd);

        // updateDrawState is overridden without calling super, which drops the default link colour
        // and underline.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openTermsPage(true);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);//设置无下划线样式
            }
        }, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openTermsPage(false);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);//设置无下划线样式
            }
        }, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Because the default link colour was dropped, these spans give the two names their
        // colour.
        builder.setSpan(new ForegroundColorSpan(termsColor), termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(privacyColor), privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //赋值给文本控件
        infoView.setText(builder);
        // LinkMovementMethod is what lets the ClickableSpans receive taps, and the transparent
        // highlight hides the flash on tap.
        infoView.setHighlightColor(Color.TRANSPARENT);
        infoView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    //打开协议和隐私页面
    public final void openTermsPage(boolean terms) {
        // The page choice is passed under IsTemsKey: true for terms, false for privacy.
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsTemsKey", terms);
        ViewUtils.startActivity(this, ActHtml.class, bundle);
    }

    //登录和注册模式切换
    public final void toggleMode() {
        // From eNull or eLogin this goes to eRegister, and only eRegister goes back to eLogin.
        // Register mode clears the email, while login mode fills it with the stored account.
        if (!checkPrivacyAccepted()) return;
        setMode((currentMode == Mode.eRegister) ? Mode.eLogin : Mode.eRegister);
        //激活登录邮箱
        final String defEmail = (currentMode == Mode.eRegister) ? null : ServerApi.userInfo.getAccount();
        emailInput.setText(defEmail);
        pwdInput.setText(null);
    }

    public final void setMode(Mode newMode) {
        // Hides the splash once consent is stored. Register mode shows the country button and
        // hides forgot-password, login mode does the reverse, and the two button labels swap.
        if (!checkPrivacyAccepted()) return;
        currentMode = newMode;

        // 启动页消失
        splashView.setVisibility(View.GONE);
        // 注册按钮的文字
        if (currentMode == Mode.eRegister) {
            registerBtn.setText(getString(R.string.login_btn));
            loginBtn.setText(getString(R.string.register_tn));
            forgetText.setVisibility(View.GONE);
            countryBtn.setVisibility(View.VISIBLE);
        } else {
            registerBtn.setText(getString(R.string.register_tn));
            loginBtn.setText(getString(R.string.login_btn));
            forgetText.setVisibility(View.VISIBLE);
            countryBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Clears both fields before entering register mode.
     */
    public final void switchToRegister() {
        if (!checkPrivacyAccepted()) return;
        emailInput.setText(null);
        pwdInput.setText(null);
        setMode(Mode.eRegister);
    }

    /**
     * Fills in the stored account and clears the password before entering login mode.
     */
    public final void switchToLogin() {
        if (!checkPrivacyAccepted()) return;
        emailInput.setText(ServerApi.userInfo.getAccount());
        pwdInput.setText(null);
        setMode(Mode.eLogin);
    }

    /**
     * In eNull nothing happens.
     */
    public final void submitCurrentMode() {
        if (currentMode == Mode.eLogin) {
            validateAndSubmit(0);
        } else if (currentMode == Mode.eRegister) {
            validateAndSubmit(1);
        }
    }

    /**
     * nMode 0 logs in and 1 registers. The checks run in order: empty email, email format
     * (checkEmailFormat must return 1), then empty password. The first failure shows a toast and
     * stops.
     */
    public final void validateAndSubmit(int nMode) {
        if (!checkPrivacyAccepted()) return;

        ViewUtils.hideKeyboard(this);
        String account = emailInput.getText();
        String pwd = pwdInput.getText();

        if (TextUtils.isEmpty(account)) {
            ViewUtils.showToast(this, getString(R.string.iptEmailEmpty));
            return;
        }
        if (ViewUtils.checkEmailFormat(account) != 1) {
            ViewUtils.showToast(this, getString(R.string.EmailFormatError));
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            ViewUtils.showToast(this, getString(R.string.iptPwdIsEmpty));
            return;
        }

        // The request is sent only when a load view exists. The load view times out after 10
        // seconds with a toast, while both HTTP calls use 5000.
        lxLoadView loadView = getLoadView();
        if (loadView != null) {
            loadView.show(getString(R.string.sendNetWorkRq), 10000L, new lxLoadView.LoadTimeoutListener() {
                @Override
                public void onTimeout(lxLoadView loadView) {
                    ViewUtils.showToast(ActLogin.this, getString(R.string.rqTimeOut));
                }
            });

            if (nMode == 0) {
                loginAccount(account, pwd, false);
            } else if (nMode == 1) {
                registerAccount(account, pwd, countrySelection.getCode());
            }
        }
    }

    /**
     * Also sets the checkbox selection, so calling this with the saved state restores the box.
     * Disabling removes the forgot-password listener and dims that text to 30%.
     */
    public final void setSubmitEnabled(boolean enabled) {
        loginBtn.setEnable(enabled);
        forgetText.setOnClickListener(enabled ? this : null);
        forgetText.setAlpha(enabled ? 1.0f : 0.3f);
        forgetText.setEnabled(enabled);

        privacyCheck.setSel(enabled);
    }

    //去修改密码，忘记密码
    public final void openSetPassword() {
        // Passes the stored account, not the typed one. The new credentials come back through
        // REQUEST_SET_PWD.
        Bundle bundle = new Bundle();
        bundle.putBoolean("eSetPwdType", true);
        bundle.putString("eEmailKey", ServerApi.userInfo.getAccount());
        ViewUtils.startActivityForResult(this, ActSetPwd.class, bundle, REQUEST_SET_PWD);
    }

    public final void registerAccount(String account, String pwd, String code) {
        // Builds a tag such as en-US from the default locale, or just en when the region is empty.
        final Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String region = locale.getCountry();
        String country = language + (TextUtils.isEmpty(region) ? "" : ("-" + region));

        final String rgCode = lxApplication.PushInfo.mapLocaleToCode(this, locale);

        LogUtil.info(TAG, "onRegister:lang:%s, cnty:%s  lange:%s", language, region, country, "US");

        final String url = ServerApi.registUrl(account, pwd, country, code, rgCode);
        // LoginResponseListener handles the response and, on success, logs in with the same
        // account and password.
        ServerApi.httpPost(url, 5000, null, new LoginResponseListener(this, account, pwd));
    }

    public final void loginAccount(final String email, final String pwd, boolean rmb) {
        // rmb is passed on to loginUrl, and every caller here passes false.
        final String url = ServerApi.loginUrl(email, pwd, rmb);

        ServerApi.httpPost(url, 5000, null, new ServerApi.ResultCallback() {
            @Override
            public void onResult(Object code, final String json) {
                // The result is handled on the UI thread because it touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lxLoadView loadView = getLoadView();
                        if (loadView != null) {
                            loadView.hide();
                        }
                        ServerApi.ApiResponse response = new ServerApi.ApiResponse(json);
                        // retCode 0 means success. The user info is parsed with the current time
                        // and saved, and the login flag is set so onCreate skips this page next
                        // time. The password is then cleared and ActHome opens before this
                        // activity finishes.
                        if (response.retCode == 0) {
                            ViewUtils.showToast(ActLogin.this, getString(R.string.rqSuccess));
                            ServerApi.UserInfo info = ServerApi.userInfo;
                            info.parseFromJson(response.data, System.currentTimeMillis());
                            info.toJson();
                            ServerApi.saveLoginInfo(ActLogin.this, info.toJson());
                            //密码清空，登录账号激活
                            PrefsStore.put(ActLogin.this, "IsLoginKey", Boolean.TRUE);
                            pwdInput.setText(null);
                            ViewUtils.startActivity(ActLogin.this, ActHome.class, null);
                            finish();
                        } else {
                            ViewUtils.showToast(ActLogin.this, response.getLocalizedMessage(ActLogin.this));
                        }
                    }
                });
            }
        });
    }

}
