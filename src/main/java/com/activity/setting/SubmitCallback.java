/*
 * Receives the HTTP result of a profile update and carries a snapshot of every submitted field.
 * onResult posts a ResponseRunnable with the raw response to the activity's main thread, where the
 * view work and the profile update happen.
 */
package com.activity.setting;

import unnamed.ServerApi;

public class SubmitCallback implements ServerApi.ResultCallback {
    public final ActSetInFo activity;
    public final String nickname;
    public final String countryCode;
    public final String email;
    public final String address;
    public final int sex;
    public final String userData2;
    public final String linkPhone1;
    public final String userData3;
    public final String age;
    public final String userData4;
    public final String customerName;

    /**
     * All values are fixed at submit time.
     */
    public SubmitCallback(ActSetInFo activity, String nickname, String countryCode, String email, String address, int sex, String userData2, String linkPhone1, String userData3, String age, String userData4, String customerName) {
        this.activity = activity;
        this.nickname = nickname;
        this.countryCode = countryCode;
        this.email = email;
        this.address = address;
        this.sex = sex;
        this.userData2 = userData2;
        this.linkPhone1 = linkPhone1;
        this.userData3 = userData3;
        this.age = age;
        this.userData4 = userData4;
        this.customerName = customerName;
    }

    @Override
    public void onResult(Object sender, final String response) {
        // runOnUiThread moves handling onto the main thread, because ResponseRunnable shows
        // toasts, hides the spinner and finishes the activity.
        activity.runOnUiThread(new ResponseRunnable(this, response));
    }

}
