/*
 * Handles the server reply to a profile update on the main thread, posted there by SubmitCallback.
 * It hides the loading spinner and parses the reply. On return code 0 it writes the submitted
 * values into ServerApi.userInfo, saves that profile as JSON, and closes the profile screen. Any
 * other code shows the server's localized message and leaves the screen open for another try.
 */
package com.activity.setting;

import com.almeDor.lxLoadView;
import com.mjx.mdrone.R;

import unnamed.ServerApi;
import unnamed.ViewUtils;

public class ResponseRunnable implements Runnable {
    public final SubmitCallback submitCallback;
    public final String response;

    public ResponseRunnable(SubmitCallback submitCallback, String response) {
        this.submitCallback = submitCallback;
        this.response = response;
    }

    @Override
    public void run() {
        // The spinner is hidden on success and on error alike.
        lxLoadView loadView = submitCallback.activity.getLoadView();
        if (loadView != null) {
            loadView.hide();
        }

        ServerApi.ApiResponse resp = new ServerApi.ApiResponse(response);
        if (resp.retCode == 0) {
            //更新用户资料
            ViewUtils.toast(submitCallback.activity, submitCallback.activity.getString(R.string.rqSuccess));
            ServerApi.UserInfo userInfo = ServerApi.userInfo;
            final SubmitCallback callback = submitCallback;
            // Uses the values captured at submit time, not the current row contents, so the cached
            // profile matches what the server accepted.
            userInfo.setProfile(callback.nickname, callback.countryCode, callback.email, callback.address,
                    callback.sex, callback.userData2, callback.linkPhone1,
                    callback.userData3, callback.age, callback.userData4,
                    callback.customerName);

            ServerApi.saveLoginInfo(submitCallback.activity, userInfo.toJson());
            submitCallback.activity.finish();
        } else {
            ViewUtils.toast(submitCallback.activity, resp.getLocalizedMessage(submitCallback.activity));
        }
    }
}
