/*
 * Prepares a signed-in user in preferences and ServerApi (saved login JSON, flight time and count,
 * IsLoginKey) and adds FrgmCenter to an ActHome container. It then taps each row in turn, checking
 * the activity the row starts or the panel or prompt it shows. All rows share one ActHome, so
 * getNextStartedActivity after each tap returns that tap's intent. The exit row comes last because
 * it finishes the activity.
 */
package com.activity.home.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.activity.home.ActHome;
import com.activity.login.ActLogin;
import com.activity.setting.ActSetInFo;
import com.activity.setting.ActSetPwd;
import com.almeDor.lxCenterItemView;
import com.mjx.mdrone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PrefsStore;
import unnamed.ServerApi;

/** The user centre in ActHome's fragment manager, for a saved login with recorded flights. */
@RunWith(RobolectricTestRunner.class)
public class FrgmCenterTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Down and up carry the same time, a zero-length press, and the looper is not idled; the rows'
     * results are checked right after.
     */
    static void tap(lxCenterItemView row) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void showsTheUserAndFlightsAndEachRowActs() {
        // The login is saved and then loaded so that ServerApi.userInfo exists before the flight
        // totals are recorded on it.
        ServerApi.saveLoginInfo(app, "{\"id\":7,\"email\":\"me@mail.com\",\"nickName\":\"Neo\"}");
        ServerApi.loadLoginInfo(app);
        ServerApi.userInfo.recordFlyTime(app, 90000);
        ServerApi.userInfo.recordFlyCount(app, 3);
        PrefsStore.put(app, "IsLoginKey", true);
        ActHome home = Robolectric.buildActivity(ActHome.class).setup().get();
        FrgmCenter c = new FrgmCenter();
        // The fragment goes into the container of home's second view group through commitNow, so
        // its views exist for the assertions below.
        home.getSupportFragmentManager().beginTransaction().add(home.getViewGroup(1).getId(), c).commitNow();

        assertEquals("Hi~ Neo", c.greetingText.getText().toString());
        // A recorded 90000 appears as 1.5 followed by the unit string, and the count of 3 as plain
        // text.
        assertEquals("1.5 " + home.getString(R.string.center_flytimeunit), c.flyTimeView.numberView.getText().toString());
        assertEquals("3", c.flyCountView.numberView.getText().toString());

        tap(c.pwdItem);
        Intent pwd = shadowOf(home).getNextStartedActivity();
        assertEquals(ActSetPwd.class.getName(), pwd.getComponent().getClassName());
        // The id 7 from the login JSON is passed as a long extra.
        assertEquals(7, pwd.getLongExtra("eUserIdKey", 0));
        tap(c.infoItem);
        assertEquals(ActSetInFo.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tap(c.helpItem);
        assertEquals(View.VISIBLE, c.helpView.getVisibility());
        // The first help entry starts a view intent for a fixed link.
        c.helpView.entries[0].performClick();
        assertEquals("https://youtu.be/hHURCp88mCU", shadowOf(home).getNextStartedActivity().getDataString());
        tap(c.phoneItem);
        assertEquals(View.VISIBLE, c.phoneView.getVisibility());
        tap(c.actionItem);
        // The action row shows a prompt saying there is no activity; cancel closes it before the
        // next row is tapped.
        assertEquals(home.getString(R.string.center_NoActivity), home.getPromitView().messageText.getText().toString());
        home.getPromitView().cancelBtn.performClick();

        // Exit asks first. OK starts the login screen, stores IsLoginKey as false and finishes
        // home.
        tap(c.exitItem);
        home.getPromitView().okBtn.performClick();
        assertEquals(ActLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(false, PrefsStore.get(app, "IsLoginKey", true));
        assertTrue(home.isFinishing());
    }
}
