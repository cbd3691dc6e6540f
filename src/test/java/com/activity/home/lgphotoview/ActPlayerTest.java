/*
 * Drives the video player screen under Robolectric. Each test writes a file into a folder under
 * FileUtils.getAppDir, starts ActPlayer with the same three extras the photo list's play button
 * sends, and then works its buttons and touch bar while the main looper and real time advance.
 * Playback is partly timed off the main thread, so checks either poll with await or pair
 * Thread.sleep with idling the main looper. The controller field links start to the @After hook,
 * which pauses any activity still running so that its ticking stops before the next test.
 */
package com.activity.home.lgphotoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Ui.await;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.mjx.mdrone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import unnamed.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ActPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and cleared by a test that destroys the activity itself, so stopTicker never
     * pauses an activity that is already destroyed.
     */
    private ActivityController<ActPlayer> controller;

    // started as lgPhotoAdapter's play button starts it
    private ActPlayer start(File video) {
        // PlayDateTimeKey is left empty, and the title shown comes from the file name passed as
        // PlayTitleKey.
        Intent intent = new Intent(app, ActPlayer.class)
                .putExtra("PlayPathKey", video.getPath())
                .putExtra("PlayTitleKey", video.getName())
                .putExtra("PlayDateTimeKey", "");
        // setup() runs create, start and resume, so the file is already loading when this returns.
        controller = Robolectric.buildActivity(ActPlayer.class, intent).setup();
        return controller.get();
    }

    /** A recording of 80 JPEG frames in a row (4 s at the drone stand-in's 20 fps), or junk bytes for 0. */
    private File video(int frames) throws Exception {
        // Every call uses the same name, so FileOutputStream overwrites whatever an earlier call
        // wrote.
        File f = new File(FileUtils.getAppDir(app, "MDrone REC"), "20240102030405000.mp4");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Junk bytes that hold no frame, for tests where opening the file must fail.
            if (frames == 0) out.write(new byte[64]);
            Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            // Each compress call appends one whole JPEG to the stream, so 80 calls give 80 frames
            // back to back, which makes the 4000 ms length asserted below.
            for (int i = 0; i < frames; i++) frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return f;
    }

    private File video() throws Exception {
        return video(0);
    }

    private static void touch(View v, int action, float x) {
        // Only x varies between calls, and the event is recycled after dispatch because obtain
        // takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, 5, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @After
    public void stopTicker() {
        // controller is null when a test has already torn the activity down itself.
        if (controller != null) controller.pause();
    }

    @Test
    public void playsTheFileWithPauseAndSeekAndClosesAtItsEnd() throws Exception {
        ActPlayer act = start(video(80));
        assertEquals("20240102030405000.mp4", act.titleText.getText().toString());
        // The spinner stays up until the first progress tick arrives, and is gone after it.
        assertEquals(View.VISIBLE, act.loadProgress.getVisibility());
        await(() -> act.timeProgress.getProgress() > 0);
        assertEquals(View.GONE, act.loadProgress.getVisibility());
        // 80 frames at 20 per second last 4 s, so the bar's max is 4000 ms and the time label ends
        // in 00:04.
        assertEquals(4000, act.timeProgress.getMax());
        assertTrue(act.timeText.getText().toString().endsWith("/00:04"));

        // The first click pauses playback: the clock read after 100 ms must not move through 200
        // ms of real time and 200 ms of looper time.
        act.playBtn.performClick();
        assertEquals(R.mipmap.horizontal_stop, shadowOf(act.playBtn.getBackground()).getCreatedFromResId());
        Thread.sleep(100);
        long held = act.player.GetCurTimeMs();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(held, act.player.GetCurTimeMs());
        // A second click resumes playback and swaps the icon back.
        act.playBtn.performClick();
        assertEquals(R.mipmap.horizontal_play, shadowOf(act.playBtn.getBackground()).getCreatedFromResId());

        // a drag pauses and keeps the bar up however long it lasts, then seeks and plays on
        touch(act.touchView, MotionEvent.ACTION_DOWN, 0);
        // Pressing the bar pauses playback and sets lastActivityTime to -1, so the bar is not
        // hidden while the finger stays down.
        assertFalse(ActPlayer.playing);
        assertEquals(-1, act.playThread.lastActivityTime);
        long from = act.player.GetCurTimeMs();
        // Half the view width maps to about 2000 ms of the 4000 ms file.
        touch(act.touchView, MotionEvent.ACTION_MOVE, act.touchView.viewWidth / 2);
        touch(act.touchView, MotionEvent.ACTION_UP, act.touchView.viewWidth / 2);
        // Lifting the finger restarts playback and stamps lastActivityTime, so the bar's hide
        // timer counts from the release.
        assertTrue(ActPlayer.playing);
        assertTrue(act.playThread.lastActivityTime > 0);
        assertTrue(act.player.GetCurTimeMs() > from + 1000); // half the bar ahead, far past what playing on reaches

        // Playback runs on from the seek point, and the activity finishes itself when the file
        // ends.
        await(act::isFinishing);
    }

    @Test
    public void aFileWithNoFrameShowsOpenFail() throws Exception {
        ActPlayer act = start(video());
        // Half a second of looper time lets the open attempt fail and post its toast, and the
        // screen stays open afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.showMsg_OpenFail), ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
    }

    @Test
    public void exitButtonCloses() throws Exception {
        ActPlayer act = start(video());
        // The exit button finishes at once, even while a file that cannot be opened is still
        // loading.
        act.breakBtn.performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void closedWithinHalfASecondOfOpeningStartsNothing() throws Exception {
        start(video(80));
        // Tears the activity down before any looper time passes, then lets 500 ms run, so the test
        // passes only if nothing posted during start throws after destroy.
        controller.pause().stop().destroy();
        // Nulled so that stopTicker does not pause the destroyed activity.
        controller = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void pausedLeftAndResumedStillGetsPlayerCallbacks() throws Exception {
        ActPlayer act = start(video());
        act.playBtn.performClick();
        // After a full stop and restart with playback paused, the player's Interface field must
        // point at this activity again.
        controller.pause().stop().restart().resume();
        assertSame(act, act.player.Interface);
    }
}
