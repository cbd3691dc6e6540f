/*
 * Handles the registration response: keeps the activity and the credentials, and hands the JSON to
 * a LoginResultTask run on the activity's UI thread.
 */
package com.activity.login;

import unnamed.ServerApi;

// 注册请求的回调, 成功后自动登录
public class LoginResponseListener implements ServerApi.ResultCallback {
    public final ActLogin login;
    public final String account;
    public final String pwd;


    public LoginResponseListener(ActLogin login, String account, String pwd) {
        this.login = login;
        this.account = account;
        this.pwd = pwd;
    }

    @Override
    public void onResult(Object code, String json) {
        login.runOnUiThread(new LoginResultTask(this, json));
    }
}
