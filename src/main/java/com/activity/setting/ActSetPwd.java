/*
 * Builds either a reset-password form (one e-mail field) or a change-password form (old and new
 * password), depending on an intent flag. It lays the rows out by screen height, and on submit it
 * validates the input, POSTs to the server URL for that mode and waits behind a load view. isReset
 * is read once in onInitViews and then steers the title, the fields that are created, submit's
 * validation and whether a result is returned. The server reply is handled on the UI thread: its
 * message is always toasted, and the screen closes only when retCode is 0.
 */
package com.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.almeDor.lxImg;
import com.almeDor.lxInputView;
import com.almeDor.lxIptView;
import com.almeDor.lxLoadView;
import com.mjx.mdrone.R;

import unnamed.ServerApi;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

/**
 * Password screen. From the user centre ("eSetPwdType" false, "eUserIdKey") it changes the
 * password with the old and the new one. From login ("eSetPwdType" true, "eEmailKey") it resets
 * the password of the e-mail and returns RESULT_OK with "eEmailKey" and the new "ePawdKey".
 */
public class ActSetPwd extends ActBasic implements View.OnClickListener
{
    /**
     * Set in onInitViews from the intent; later methods read this field rather than the intent.
     */
    public boolean isReset = false;

    public ViewGroup rootLayout = null;
    public TextView titleView = null;
    public lxImg backButton = null;
    /** The e-mail (reset) or the old password (change). */
    public lxIptView firstInput = null;
    /** The new password; change only. */
    public lxIptView newPwdInput = null;
    public Button submitButton = null;

    @Override
    public void onInitViews() {
        isReset = getIntent().getBooleanExtra("eSetPwdType", false);
        rootLayout = getViewGroup(0);
        // With no root layout no views are created, and onScreenSizeChanged checks the same field
        // to skip layout.
        if (rootLayout == null)
            return;
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.setBackgroundColor(0xFFEDEDED);

        titleView = ViewFactory.createTitleView(this, rootLayout, getString(isReset ? R.string.forget_text : R.string.center_pwdit), 0xFF898989, 0, null);
        titleView.setBackgroundColor(0xFFFFFFFF);
        backButton = ViewFactory.createImageButton(this, rootLayout, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this);
        // Reset mode pre-fills the e-mail passed in by the caller and creates no second field, so
        // newPwdInput stays null in that mode.
        if (isReset) {
            firstInput = ViewFactory.createInputView(this, rootLayout, R.mipmap.iptemail_icon, lxInputView.InputType.EMAIL, getIntent().getStringExtra("eEmailKey"), getString(R.string.ipthint_email));
        } else {
            firstInput = ViewFactory.createInputView(this, rootLayout, R.mipmap.iptpwd_icon, lxInputView.InputType.PASW, null, getString(R.string.setpwd_oldpwd));
            newPwdInput = ViewFactory.createInputView(this, rootLayout, R.mipmap.iptpwd_icon, lxInputView.InputType.PASW, null, getString(R.string.setpwd_newpwd));
        }
        submitButton = ViewFactory.createButton(this, rootLayout, getString(R.string.actsetinfo_submit), 0xFFFFFFFF, this);
    }

    @Override
    public void onScreenSizeChanged(float w, float h) {
        if (rootLayout == null)
            return;
        // Rows are sized from the height: on a 1000 px screen the title is 65 px and each row 60
        // px, so the first input sits at y 130, the second at y 202 and the button at y 310.
        float titleHeight = 0.065f * h;
        float itemHeight = 0.06f * h;
        ViewFactory.setFrame(0, 0, w, titleHeight, titleView);
        // The back button is a square as tall as the title bar, at its left end.
        ViewFactory.setFrame(0, 0, titleHeight, titleHeight, backButton);
        ViewFactory.setFrame(w * 0.1f, titleHeight * 2, w * 0.8f, itemHeight, firstInput);
        ViewFactory.setFrame(w * 0.1f, titleHeight * 2 + itemHeight * 1.2f, w * 0.8f, itemHeight, newPwdInput);
        // The button keeps the same place in both modes, so in reset mode the second row's slot
        // stays empty.
        ViewFactory.setFrame(w * 0.1f, titleHeight * 2 + itemHeight * 3, w * 0.8f, itemHeight, submitButton);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight * 0.4f);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight * 0.4f);
        ViewUtils.setShadow(0xFF4C8CED, 0, 0, itemHeight * 0.15f, submitButton);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == submitButton) {
            submit();
        }
    }

    public final void submit() {
        ViewUtils.hideKeyboard(this);
        // first is final because the callback below sends it back as the e-mail in reset mode.
        final String first = firstInput.getText();
        String url;
        if (isReset) {
            if (TextUtils.isEmpty(first)) {
                ViewUtils.showToast(this, getString(R.string.iptEmailEmpty));
                return;
            }
            // checkEmailFormat marks a valid address with 1, and any other value is treated as a
            // format error.
            if (ViewUtils.checkEmailFormat(first) != 1) {
                ViewUtils.showToast(this, getString(R.string.EmailFormatError));
                return;
            }
            url = ServerApi.resetPwdUrl(first);
        } else {
            String newPwd = newPwdInput.getText();
            if (TextUtils.isEmpty(first) || TextUtils.isEmpty(newPwd)) {
                ViewUtils.showToast(this, getString(R.string.iptPwdIsEmpty));
                return;
            }
            // A missing user id reaches the URL as -1, the default given to getLongExtra.
            url = ServerApi.changePwdUrl(getIntent().getLongExtra("eUserIdKey", -1), first, newPwd);
        }

        lxLoadView loadView = getLoadView();
        // Without a load view the request is not sent at all.
        if (loadView == null)
            return;
        // The load view gives up after 10 s and then toasts the timeout message.
        loadView.show(getString(R.string.sendNetWorkRq), 10000L, new lxLoadView.LoadTimeoutListener() {
            @Override
            public void onTimeout(lxLoadView loadView) {
                ViewUtils.showToast(ActSetPwd.this, getString(R.string.rqTimeOut));
            }
        });
        // The callback may arrive off the main thread, so all view work is posted with
        // runOnUiThread.
        ServerApi.httpPost(url, 5000, null, new ServerApi.ResultCallback() {
            @Override
            public void onResult(Object code, final String json) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getLoadView().hide();
                        // The reply's message is shown whatever retCode is, and only a retCode of
                        // 0 goes on to close the screen.
                        ServerApi.ApiResponse response = new ServerApi.ApiResponse(json);
                        ViewUtils.showToast(ActSetPwd.this, response.getLocalizedMessage(ActSetPwd.this));
                        if (response.retCode != 0)
                            return;
                        // A successful reset hands the caller the e-mail together with the "pwd"
                        // field from the reply's data.
                        if (isReset) {
                            setResult(Activity.RESULT_OK, new Intent().putExtra("eEmailKey", first)
                                    .putExtra("ePawdKey", response.data.optString("pwd")));
                        }
                        // In change mode the screen closes without setting a result.
                        finish();
                    }
                });
            }
        });
    }
}
