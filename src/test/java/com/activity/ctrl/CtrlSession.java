/*
 * Shared fixture for flight-screen tests. Before each test it starts a DroneStandIn that writes
 * its card to a fresh temporary folder, connects to it, drives ActCtrl through create, start and
 * resume, and waits until a first frame has arrived and the drone reports app control. After each
 * test the activity is torn down and then the drone is disconnected. The disconnect sits in a
 * finally, so a failing destroy cannot leave the drone running into the next test.
 */
package com.activity.ctrl;

import static testutil.Ui.await;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.activity.ctrl.fragment.FrgmCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.DroneStandIn;
import testutil.Drone;
import unnamed.SdkManager;

/** ActCtrl opened while connected to the drone stand-in (mdrone.drone.host), as the home screen leaves it. */
public abstract class CtrlSession {
    /**
     * JUnit creates this folder before open and deletes it after close, so each test starts with
     * an empty card.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SdkManager sdk = SdkManager.getInstance();
    protected DroneStandIn drone;
    protected ActivityController<ActCtrl> controller;
    protected ActCtrl act;
    protected FrgmCtrl frag;

    @Before
    public void open() throws Exception {
        drone = Drone.start(tmp.newFolder("sd"));
        Drone.connect();
        controller = Robolectric.buildActivity(ActCtrl.class).setup();
        act = controller.get();
        frag = act.currentFragment;
        await(() -> act.lastFrame != null && frag.flyCtrl.status.isAppControlled());
    }

    @After
    public void close() {
        try {
            controller.pause().stop().destroy();
        } finally {
            Drone.disconnect(drone);
        }
    }

    /** Byte i of the payload of the last control frame the drone received. */
    protected int frame(int i) {
        // The payload starts after 12 bytes. Masking with 0xFF turns Java's signed byte into
        // 0..255, so a byte of 0x80 reads as 128 rather than -128.
        return drone.lastControlFrame()[12 + i] & 0xFF;
    }

    /**
     * Sends one touch event whose down and event times are equal, with no meta state; a gesture
     * needs one call per action.
     */
    protected static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

}
