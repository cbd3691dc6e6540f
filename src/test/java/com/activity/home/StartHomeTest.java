/*
 * Starts the app the way the launcher does and follows it through the splash into the home screen.
 * splash resolves the launch intent from the manifest, builds ActStart, waits for its splash
 * thread and runs the main looper so the started activity is recorded. home builds ActHome from
 * that intent, and tap sends a down/up pair and runs the looper. AlbumTabTest and TabsHelpTest
 * reuse these helpers, so changing their waits changes those tests too.
 */
package com.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Ui.await;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.activity.basic.ActStart;
import com.activity.ctrl.ActCtrl;
import com.activity.home.fragment.FrgmHome;
import com.mjx.mdrone.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.DroneStandIn;
import unnamed.MjxController;
import unnamed.PrefsStore;

/** The start as the manifest launches it: splash, home screen, back and push messages. */
@RunWith(RobolectricTestRunner.class)
public class StartHomeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The launcher activity with extras (or none), after its splash thread has run. */
    static ActivityController<ActStart> splash(Bundle extras) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so the manifest's launcher entry is checked
        // as well.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActStart.class.getName(), launch.getComponent().getClassName());
        if (extras != null) launch.putExtras(extras);
        // t0 times the setup so the next check can tell whether the splash delay had already
        // passed during it.
        long t0 = System.nanoTime();
        ActivityController<ActStart> start = Robolectric.buildActivity(ActStart.class, launch).setup();
        // Home may open during setup only when setup itself took the whole splash delay.
        if ((System.nanoTime() - t0) / 1_000_000 < ActStart.SPLASH_DELAY_MS)
            assertNull(shadowOf(app).getNextStartedActivity());
        // join waits up to five seconds for the splash thread. The following idle runs whatever it
        // posted to the main thread, such as starting the home screen.
        start.get().splashThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        return start;
    }

    /** The home screen the splash opens, ready for a tap on its bar. */
    static ActivityController<ActHome> home() throws InterruptedException {
        // The home intent is the one the splash started, so ActHome gets the same extras the app
        // would pass.
        Intent next = shadowOf(splash(null).get()).getNextStartedActivity();
        ActivityController<ActHome> home = Robolectric.buildActivity(ActHome.class, next).setup();
        Thread.sleep(260); // the bar drops a tap within 250 ms of its first selection
        return home;
    }

    /**
     * The events carry fixed times of 0 and 10 ms, a 10 ms press. Idling the main looper
     * afterwards runs the click handlers the view posts.
     */
    static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only a lower bound of 1000 ms is asserted, leaving slack below the delay named in the title;
     * the splash must also finish itself.
     */
    @Test
    public void splashOpensHomeAfterAboutOneAndAHalfSecondsAndFinishes() throws Exception {
        long t0 = System.nanoTime();
        ActivityController<ActStart> start = splash(null);
        assertTrue((System.nanoTime() - t0) / 1_000_000 >= 1000);
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(ActHome.class.getName(), next.getComponent().getClassName());
        assertTrue(start.get().isFinishing());
    }

    /**
     * Back followed by the full teardown must end the splash thread within three seconds and keep
     * it from starting the home screen.
     */
    @Test
    public void backDuringTheSplashEndsItsThreadAndOpensNothing() throws Exception {
        ActivityController<ActStart> start = Robolectric.buildActivity(ActStart.class).setup();
        Thread splash = start.get().splashThread;
        start.get().onBackPressed();
        start.pause().stop().destroy();
        splash.join(3000);
        assertFalse(splash.isAlive());
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }

    /**
     * The home tab shows the logo, the app name and a connect hint. Once a DroneStandIn listens on
     * MjxController.DEVICE_IP, the status text changes to connected. The drone is stopped in
     * finally so a timeout cannot leave it listening; the control button is tapped after that and
     * still starts ActCtrl.
     */
    @Test
    public void homeShowsStatusUntilTheDroneConnectsAndOpensTheFlightScreen() throws Exception {
        ActivityController<ActHome> c = home();
        ActHome home = c.get();
        FrgmHome f = (FrgmHome) home.fragments.get(0);
        assertEquals(R.mipmap.homelogo, shadowOf(f.logoImage.getDrawable()).getCreatedFromResId());
        assertEquals(home.getString(R.string.app_name), f.appNameText.getText().toString());
        await(() -> home.getString(R.string.plsConnect).equals(f.statusButton.getText()));

        DroneStandIn drone = new DroneStandIn(MjxController.DEVICE_IP, tmp.newFolder("sd"));
        drone.start();
        try {
            await(() -> home.getString(R.string.connected).equals(f.statusButton.getText()));
        } finally {
            drone.stop();
        }
        f.ctrlButton.performClick();
        assertEquals(ActCtrl.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        c.pause().stop().destroy();
    }

    /**
     * The first back press only shows the double-press exit toast; a second one right after must
     * finish the activity.
     */
    @Test
    public void backTwiceWithinTwoSecondsLeavesHomeOnceShowsTheToast() throws Exception {
        ActivityController<ActHome> c = home();
        c.get().onBackPressed();
        assertFalse(c.get().isFinishing());
        assertEquals(c.get().getString(R.string.ShowMsg_DClickExit), ShadowToast.getTextOfLatestToast());
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    /**
     * The push data in the launch extras is shown as a toast and its message_id is stored. A
     * second launch with the same id must show no further toast.
     */
    @Test
    public void pushMessageInTheLaunchExtrasIsHandledOnce() throws Exception {
        Bundle push = new Bundle();
        push.putString("google.message_id", "m1");
        push.putString("msg", "New firmware");
        splash(push);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("New firmware", ShadowToast.getTextOfLatestToast());
        assertEquals("m1", PrefsStore.get(RuntimeEnvironment.getApplication(), "message_id", ""));

        Intent again = new Intent(RuntimeEnvironment.getApplication(), ActStart.class).putExtras(push);
        Robolectric.buildActivity(ActStart.class, again).setup().pause().stop().destroy();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
