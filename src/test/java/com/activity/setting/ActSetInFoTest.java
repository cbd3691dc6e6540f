/*
 * Drives the profile editor and the change-password screen against the Accounts rule's server,
 * with a user signed in through Accounts.signIn. Profile rows are edited in a shared input window
 * whose Ok checks the text and stays open on an error. The final submit is checked by reloading
 * the saved login and logging in with the new email. The password test shows that the server
 * checks the old password and that the new one never appears in a request line.
 */
package com.activity.setting;

import static testutil.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.activity.login.Accounts;
import com.activity.login.ActCountry;
import com.almeDor.lxRlTextBtn;
import com.mjx.mdrone.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.ServerApi;

/** The profile and password screens as the user centre starts them, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActSetInFoTest {
    final Application app = RuntimeEnvironment.getApplication();
    @Rule public final Accounts accounts = new Accounts();

    /** Taps the row, types into the input window and presses its Ok. */
    static void edit(ActSetInFo a, lxRlTextBtn row, String text) {
        // Every editable row opens the same input window, which must be visible before anything is
        // typed.
        row.performClick();
        assertEquals(View.VISIBLE, a.inputWindow.getVisibility());
        a.inputWindow.inputView.setText(text);
        a.inputWindow.okBtn.performClick();
    }

    @Test
    public void showsTheProfileEditsEachRowAndSubmitsIt() throws Exception {
        Accounts.signIn(app, "me@mail.com", "pw", true);
        ActSetInFo a = Robolectric.buildActivity(ActSetInFo.class).setup().get();
        // The values come from the saved login, and JP is the country that Accounts.signIn
        // registers with.
        assertEquals("me@mail.com", a.emailItem.getValue());
        assertEquals(ActCountry.findCountryItem(a, "JP").getCountryName(), a.countryItem.getValue());

        // An empty nickname is refused with a toast and the window stays open, so cancel closes it
        // before the next edit.
        edit(a, a.nicknameItem, "");
        assertEquals(a.getString(R.string.setinfo_iptnameEmpty), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.inputWindow.getVisibility());
        a.inputWindow.cancelBtn.performClick();
        edit(a, a.nicknameItem, "Neo");
        edit(a, a.ageItem, "33");
        edit(a, a.telItem, "5551234");
        // A malformed email keeps the window open with a toast, and retyping in place before
        // pressing Ok again is accepted and closes it.
        edit(a, a.emailItem, "neo@");
        assertEquals(a.getString(R.string.EmailFormatError), ShadowToast.getTextOfLatestToast());
        a.inputWindow.inputView.setText("neo@mail.com");
        a.inputWindow.okBtn.performClick();
        assertEquals(View.GONE, a.inputWindow.getVisibility());
        // The sex row opens a prompt whose cancel button picks female.
        a.sexItem.performClick();
        a.getPromitView().cancelBtn.performClick();
        assertEquals(a.getString(R.string.actsetinfo_female), a.sexItem.getValue());

        a.countryItem.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActCountry.class.getName(), pick.intent.getComponent().getClassName());
        // ActCountry is not run; a result carrying DE under elxCountryItemKey is delivered
        // directly.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("elxCountryItemKey", "DE"));
        assertEquals(ActCountry.findCountryItem(a, "DE").getCountryName(), a.countryItem.getValue());

        a.submitButton.performClick();
        // Submit finishes the screen once the server has accepted the update.
        await(a::isFinishing);
        ServerApi.loadLoginInfo(app);
        ServerApi.UserInfo u = ServerApi.userInfo;
        // Read back from storage: sex 2 is the female choice made above, and DE comes from the
        // delivered result.
        assertEquals("Neo|33|2|5551234|neo@mail.com|DE", u.getNickName() + "|" + u.getUserData1() + "|" + u.getSex()
                + "|" + u.getLinkPhone1() + "|" + u.getAccount() + "|" + u.getCountryCode());
        // retCode 0 with the new email and the old password shows that the account itself was
        // renamed on the server.
        assertEquals(0, Accounts.get(ServerApi.loginUrl("neo@mail.com", "pw", false)).getInt("retCode"));
    }

    @Test
    public void submitWithoutLoginIsRefused() {
        // No signIn here, so there is no user and submit only shows the withoutLogin toast.
        ActSetInFo a = Robolectric.buildActivity(ActSetInFo.class).setup().get();
        a.submitButton.performClick();
        assertEquals(a.getString(R.string.withoutLogin), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void changePasswordFromTheUserCentre() throws Exception {
        Accounts.signIn(app, "me@mail.com", "old", true);
        Bundle extras = new Bundle();
        // eSetPwdType false, together with the user id, opens the change-password mode rather than
        // the forgotten-password flow started from the login screen.
        extras.putBoolean("eSetPwdType", false);
        extras.putLong("eUserIdKey", ServerApi.userInfo.getId());
        ActSetPwd p = Robolectric.buildActivity(ActSetPwd.class, new Intent(app, ActSetPwd.class).putExtras(extras)).setup().get();
        p.firstInput.setText("bad");
        p.newPwdInput.setText("new");
        // The server rejects the wrong current password, and the screen shows rqPwdError.
        p.submitButton.performClick();
        await(() -> p.getString(R.string.rqPwdError).equals(ShadowToast.getTextOfLatestToast()));
        p.firstInput.setText("old");
        p.submitButton.performClick();
        await(p::isFinishing);
        // No request line carries the new password as a query value, yet logging in with it
        // succeeds.
        for (String line : accounts.server.log) assertFalse(line, line.contains("=new"));
        assertEquals(0, Accounts.get(ServerApi.loginUrl("me@mail.com", "new", false)).getInt("retCode"));
    }
}
