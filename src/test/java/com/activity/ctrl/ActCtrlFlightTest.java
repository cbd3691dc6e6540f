/*
 * Checks the flight control screen by acting on its buttons, sliders and touch views and then
 * awaiting the values read back through frame(n) and the drone's reported state. The activity,
 * fragment, drone and SDK come from CtrlSession. Most tests first click udrlBtn. Settings such as
 * trim, stick mode and speed are also checked in PrefsStore.
 */
package com.activity.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Ui.await;
import static testutil.Ui.click;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;

import com.activity.ctrl.fragment.FrgmCtrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import standin.DroneStandIn;
import unnamed.PrefsStore;
import unnamed.ServerApi;

@RunWith(RobolectricTestRunner.class)
public class ActCtrlFlightTest extends CtrlSession {
    @Test
    public void openingTheScreenShowsTheLiveVideo() {
        // The first decoded video frame has the drone's width, and the control loop has already
        // sent frames.
        assertEquals(DroneStandIn.WIDTH, act.lastFrame.getWidth());
        assertEquals(DroneStandIn.WIDTH, act.videoSize.x, 0);
        assertTrue(drone.controlFrameCount() > 0);
    }

    @Test
    public void sticksTrimsAndStickModeChangeTheFrames() throws Exception {
        click(frag.udrlBtn);
        // Slider positions run 0 to 100. A value of 100 reads back as 255 and the centre, 50, as
        // 128.
        frag.rightSlider.moveTo(100, 50);
        frag.leftSlider.moveTo(50, 100);
        await(() -> frame(3) == 255 && frame(1) == 255);
        assertEquals(128, frame(4));

        // A down/up pair at 90% of the trim track reads back as 33 in frame(5), and the same value
        // is saved under AILE_TRIM_KEY.
        touch(frag.aileTrim, MotionEvent.ACTION_DOWN, frag.aileTrim.trackWidth * 0.9f, 1);
        touch(frag.aileTrim, MotionEvent.ACTION_UP, frag.aileTrim.trackWidth * 0.9f, 1);
        await(() -> frame(5) == 33);
        assertEquals(33f, PrefsStore.get(act, FrgmCtrl.AILE_TRIM_KEY, 0f));

        // stick mode 1: throttle on the right stick's Y, elevator on the left's
        click(frag.udrlModeBtn);
        assertEquals(1, PrefsStore.get(act, FrgmCtrl.MODE_KEY, 0));
        frag.rightSlider.moveTo(50, 0);
        await(() -> frame(1) == 0 && frame(4) == 255);
    }

    @Test
    public void takeOffLandingAndTheHeldEmergencyStop() throws Exception {
        // Login info is loaded so that flight time can be recorded once the drone is airborne.
        ServerApi.loadLoginInfo(act);
        click(frag.udrlBtn);
        click(frag.takeLandBtn);
        await(() -> drone.getFlightState() == 2 && frag.takeLandBtn.getSel());
        await(() -> ServerApi.userInfo.flyStats.getFlyTime() > 0);

        click(frag.takeLandBtn);
        await(() -> drone.getFlightState() == 0 && !frag.takeLandBtn.getSel());

        click(frag.takeLandBtn);
        await(() -> drone.getFlightState() == 2);
        // A stop press held for 200 ms and released must leave the button unselected and the drone
        // still in flight state 2.
        touch(frag.stopBtn, MotionEvent.ACTION_DOWN, 1, 1);
        Thread.sleep(200);
        touch(frag.stopBtn, MotionEvent.ACTION_UP, 1, 1);
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(frag.stopBtn.getSel());
        assertEquals(2, drone.getFlightState());
        // This press is never released, and the await confirms that holding it brings the state to
        // 0 and sets bit 4 of frame(7).
        touch(frag.stopBtn, MotionEvent.ACTION_DOWN, 1, 1);
        await(() -> drone.getFlightState() == 0 && (frame(7) & 4) != 0);
    }

    @Test
    public void speedHeadlessGyroCalibrationLockAndFlipShowInTheFrames() throws Exception {
        click(frag.udrlBtn);
        click(frag.speedBtn);
        // The speed level sits in the low two bits of frame(8) and is saved under SPEED_KEY. A
        // second click brings the drone's speed back to 0.
        await(() -> (frame(8) & 3) == 1 && frag.lastState.speed == 1);
        assertEquals(1, PrefsStore.get(act, FrgmCtrl.SPEED_KEY, 0));
        click(frag.speedBtn);
        await(() -> drone.getSpeed() == 0);

        click(frag.handBtn);
        await(() -> drone.isHeadless() && (frame(8) & 4) != 0);

        click(frag.gyoChkBtn);
        await(() -> (frame(7) & 8) != 0);

        click(frag.rollBtn);
        frag.rightSlider.moveTo(0, 50);
        // With roll armed, the right slider at X 0 sets bit 8 of frame(8), and frame(9) reads as
        // -1 when taken as a signed byte.
        await(() -> (frame(8) & 8) != 0 && (byte) frame(9) == -1);

        click(frag.takeLandBtn);
        // The lock button is enabled only after take-off has been clicked.
        await(() -> frag.lockBtn.enabled);
        click(frag.lockBtn);
        await(() -> drone.isLocked() && (frame(7) & 16) != 0);
    }

    @Test
    public void aDrawnPathOffsetsTheSticksStepByStepAndEndsCentred() throws Exception {
        click(frag.udrlBtn);
        click(frag.pathBtn);
        // right, then up, in steps of 42 px (the longest kept whole): each a full 0.26 on its stick
        touch(frag.pathView, MotionEvent.ACTION_DOWN, 100, 300);
        touch(frag.pathView, MotionEvent.ACTION_MOVE, 142, 300);
        touch(frag.pathView, MotionEvent.ACTION_MOVE, 184, 300);
        touch(frag.pathView, MotionEvent.ACTION_MOVE, 184, 258);
        touch(frag.pathView, MotionEvent.ACTION_UP, 184, 216);
        final List<Integer> sticks = new ArrayList<>();
        // Each distinct (frame(3) << 8 | frame(4)) pair is recorded. The wait ends once both
        // single-axis offsets have been seen and both sticks are back at 128.
        await(() -> {
            int a = frame(3) << 8 | frame(4);
            if (sticks.isEmpty() || sticks.get(sticks.size() - 1) != a) sticks.add(a);
            return sticks.contains(194 << 8 | 128) && sticks.contains(128 << 8 | 194) && a == (128 << 8 | 128);
        });
        // Neither byte ever passed 194, so the steps were applied one at a time rather than added
        // together.
        for (int a : sticks) assertTrue(a >> 8 <= 194 && (a & 255) <= 194);
    }

    @Test
    public void askingTheFragmentIfTransparentLeavesTheScreenOpenAndBackClosesIt() {
        assertFalse(frag.isTransparent());
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void aShortSerialFrameFromTheDroneIsPassedOn() {
        // A 2-byte frame is passed straight in, and the test passes if onFrame does not throw.
        act.onFrame(sdk.getCurrentPlayer(), new byte[]{(byte) 0xAA, 0x10});
    }

    @Test
    public void tiltingThePhoneMovesTheRightStick() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) act.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        click(frag.udrlBtn);
        click(frag.gyoCtrlBtn);
        // Gravity of 2.5 on Y with the gyro control on reads back as 175 on frame(3), while
        // frame(4) stays centred at 128.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 2.5f, 9.8f}).build());
        await(() -> frame(3) == 175 && frame(4) == 128);
    }
}
