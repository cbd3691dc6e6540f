/*
 * Exercises the login screen end to end against the server started by the Accounts rule: the
 * consent dialog and its links, the agree box that gates the buttons, country picking,
 * registering, login errors, the forgotten-password round trip through ActSetPwd, and the jump
 * home for a remembered login. Robolectric does not launch child screens, so each test takes the
 * recorded intent, builds that activity itself and hands its result back with receiveResult. Saved
 * state goes through PrefsStore, which is why open writes the privacy keys before the activity is
 * built.
 */
package com.activity.login;

import static testutil.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;

import com.activity.home.ActHome;
import com.activity.other.ActHtml;
import com.activity.setting.ActSetPwd;
import com.mjx.mdrone.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.PrefsStore;
import unnamed.ServerApi;

/** The login screen as FrgmCenter's logout starts it, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActLoginTest {
    final Application app = RuntimeEnvironment.getApplication();
    @Rule public final Accounts accounts = new Accounts();

    /** The screen with the privacy accepted and the agree box ticked, in login or register mode. */
    ActLogin open(boolean register) {
        // Both keys are written before the activity is built, so the consent dialog stays hidden
        // and the agree box starts ticked; without the second key, the buttons start disabled.
        PrefsStore.put(app, "Privacy", true);
        PrefsStore.put(app, ActLogin.PRIVACY_STATE_KEY, true);
        ActLogin a = Robolectric.buildActivity(ActLogin.class).setup().get();
        (register ? a.registerSplashBtn : a.loginSplashBtn).performClick();
        return a;
    }

    static String started(Activity a) {
        // peek leaves the intent queued, so await can call this repeatedly and the assertion after
        // it sees the same value.
        Intent next = shadowOf(a).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void consentLinksOpenTheirTabsAndAgreeIsRemembered() {
        // No privacy key is saved here, so the consent dialog shows on open.
        ActLogin a = Robolectric.buildActivity(ActLogin.class).setup().get();
        assertEquals(View.VISIBLE, a.getPromitView().getVisibility());
        Spanned text = (Spanned) a.getPromitView().messageText.getText();
        String[] links = {a.getString(R.string.privacyTermsServicesTxt), a.getString(R.string.privacyPolicyTxt)};
        for (int i = 0; i < 2; i++) {
            // Clicks the span under the first character of each link text: pass 0 is the terms
            // link, which must carry IsTemsKey true, and pass 1 is the privacy link, which carries
            // false.
            int at = text.toString().indexOf(links[i]);
            text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(null);
            // getNextStartedActivity consumes the intent, so the second pass sees only the start
            // from the second link.
            Intent html = shadowOf(a).getNextStartedActivity();
            assertEquals(ActHtml.class.getName(), html.getComponent().getClassName());
            assertEquals(i == 0, html.getBooleanExtra("IsTemsKey", false));
        }
        a.getPromitView().okBtn.performClick();
        assertEquals(View.GONE, a.getPromitView().getVisibility());
        // Agreeing hides the dialog and persists PRIVACY_KEY.
        assertEquals(true, PrefsStore.get(app, ActLogin.PRIVACY_KEY, false));
    }

    @Test
    public void countryPickThenRegisterLogsInAndSavesTheAccount() throws Exception {
        ActLogin a = open(true);
        long t = SystemClock.uptimeMillis();
        // The country button is fed a raw down and up rather than performClick, with both events
        // at the same uptime.
        a.countryBtn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        a.countryBtn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Robolectric records a for-result start in both queues, so this drops the plain copy and
        // started() later sees only the home screen.
        shadowOf(a).getNextStartedActivity();
        assertEquals(ActLogin.REQUEST_COUNTRY, pick.requestCode);
        ActCountry c = Robolectric.buildActivity(ActCountry.class, pick.intent).setup().get();
        for (int i = 0; i < c.countries.size(); i++)
            if ("JP".equals(c.countries.get(i).getCode())) c.listView.performItemClick(null, i, i);
        assertTrue(c.isFinishing());
        // Hands ActCountry's result code and intent back to the login screen as the system would.
        shadowOf(a).receiveResult(pick.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals(ActCountry.findCountryItem(a, "JP").getDisplayName(), a.countryBtn.labelView.getText().toString());

        a.emailInput.setText("new@mail.com");
        a.pwdInput.setText("secret");
        a.loginBtn.performClick();
        // Registering also logs in, so this waits for the next start, which must be the home
        // screen.
        await(() -> started(a) != null);
        assertEquals(ActHome.class.getName(), started(a));
        assertTrue(a.isFinishing());
        // Reloading from storage checks what was persisted, not only the user held in memory.
        ServerApi.loadLoginInfo(app);
        assertEquals("new@mail.com", ServerApi.userInfo.getAccount());
        assertEquals("JP", ServerApi.userInfo.getCountryCode());
        assertTrue(ServerApi.userInfo.getId() > 0);
        assertEquals(true, PrefsStore.get(app, "IsLoginKey", false));
    }

    @Test
    public void registerAndLoginKeepThePasswordOutOfTheRequestLines() throws Exception {
        ActLogin a = open(true);
        a.emailInput.setText("new@mail.com");
        a.pwdInput.setText("secret");
        a.loginBtn.performClick();
        await(() -> started(a) != null);
        assertEquals(ActHome.class.getName(), started(a));
        // Exactly two requests, register and then login, and no logged request line contains the
        // password.
        assertEquals(2, accounts.server.log.size());
        for (String line : accounts.server.log) assertFalse(line, line.contains("secret"));
    }

    @Test
    public void emptyOrMalformedMailAndWrongPasswordToast() throws Exception {
        // The account is saved with IsLoginKey false, so the form opens with the saved email
        // filled in.
        Accounts.signIn(app, "me@mail.com", "right", false);
        ActLogin a = open(false);
        assertEquals("me@mail.com", a.emailInput.getText());
        // Each row is the email, the password and the expected toast: empty email, malformed
        // email, empty password, and finally a password that only the server rejects.
        String[][] cases = {{"", "x", a.getString(R.string.iptEmailEmpty)},
                {"me@", "x", a.getString(R.string.EmailFormatError)},
                {"me@mail.com", "", a.getString(R.string.iptPwdIsEmpty)},
                {"me@mail.com", "wrong", a.getString(R.string.rqPwdError)}};
        for (String[] c : cases) {
            a.emailInput.setText(c[0]);
            a.pwdInput.setText(c[1]);
            a.loginBtn.performClick();
            await(() -> c[2].equals(ShadowToast.getTextOfLatestToast()));
        }
        // After the server's rejection the loading view is down and no screen was started.
        assertFalse(a.getLoadView().isLoading());
        assertEquals(null, started(a));
    }

    @Test
    public void agreeBoxEnablesAndDisablesTheButtons() {
        PrefsStore.put(app, "Privacy", true);
        ActLogin a = Robolectric.buildActivity(ActLogin.class).setup().get();
        // Without PRIVACY_STATE_KEY the agree box starts unticked, so login and forgot-password
        // are disabled.
        assertFalse(a.loginBtn.getIsEnable());
        assertFalse(a.forgetText.isEnabled());
        // Each tick toggles both controls and writes the new state to PRIVACY_STATE_KEY.
        a.privacyCheck.btn_myView.performClick();
        assertTrue(a.loginBtn.getIsEnable());
        assertTrue(a.forgetText.isEnabled());
        assertEquals(true, PrefsStore.get(app, ActLogin.PRIVACY_STATE_KEY, false));
        a.privacyCheck.btn_myView.performClick();
        assertFalse(a.loginBtn.getIsEnable());
        assertEquals(false, PrefsStore.get(app, ActLogin.PRIVACY_STATE_KEY, true));
    }

    @Test
    public void forgotPasswordResetsThroughActSetPwdAndLogsInWithTheNewOne() throws Exception {
        Accounts.signIn(app, "me@mail.com", "lost", false);
        ActLogin a = open(false);
        a.forgetText.performClick();
        ShadowActivity.IntentForResult reset = shadowOf(a).getNextStartedActivityForResult();
        // Drops the plain copy of the for-result start, as in the country test.
        shadowOf(a).getNextStartedActivity();
        assertEquals(ActSetPwd.class.getName(), reset.intent.getComponent().getClassName());
        ActSetPwd p = Robolectric.buildActivity(ActSetPwd.class, reset.intent).setup().get();
        // ActSetPwd opens with the login screen's email filled in.
        assertEquals("me@mail.com", p.firstInput.getText());
        // Submitted with no further input, after which the screen finishes with RESULT_OK and a
        // non-empty ePawdKey extra.
        p.submitButton.performClick();
        await(p::isFinishing);
        Intent result = shadowOf(p).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertFalse(result.getStringExtra("ePawdKey").isEmpty());

        // Handing that result back makes the login screen sign in with it and go home.
        shadowOf(a).receiveResult(reset.intent, Activity.RESULT_OK, result);
        await(() -> started(a) != null);
        assertEquals(ActHome.class.getName(), started(a));
        assertEquals("me@mail.com", ServerApi.userInfo.getAccount());
    }

    @Test
    public void savedLoginGoesStraightHome() throws Exception {
        Accounts.signIn(app, "me@mail.com", "pw", true);
        // The server is stopped before the screen opens, so the jump home on IsLoginKey true must
        // not need any request.
        accounts.server.stop();
        ActLogin a = Robolectric.buildActivity(ActLogin.class).setup().get();
        // Checked right after setup with no await, so the start happens while the activity is
        // being set up.
        assertEquals(ActHome.class.getName(), started(a));
        assertTrue(a.isFinishing());
    }
}
