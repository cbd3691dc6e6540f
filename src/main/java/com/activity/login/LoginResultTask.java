/*
 * Runs on the UI thread after a registration request. It hides the load view, then on retCode 0
 * logs in with the stored account and password, and otherwise shows the server's localized error.
 */
package com.activity.login;

import com.almeDor.lxLoadView;

import unnamed.ServerApi;
import unnamed.ViewUtils;

public class LoginResultTask implements Runnable {
    public final LoginResponseListener listener;
    public final String json;

    public LoginResultTask(LoginResponseListener listener, String json) {
        this.listener = listener;
        this.json = json;
    }

    @Override
    public void run() {
        lxLoadView loadView = listener.login.getLoadView();
        if (loadView != null) {
            loadView.hide();
        }
        ServerApi.ApiResponse response = new ServerApi.ApiResponse(json);
        if (response.retCode == 0) {
            // The account and password that were just registered are reused for the login.
            listener.login.loginAccount(listener.account, listener.pwd, false);
        } else {
            ViewUtils.showToast(listener.login, response.getLocalizedMessage(listener.login));
        }
    }
}
