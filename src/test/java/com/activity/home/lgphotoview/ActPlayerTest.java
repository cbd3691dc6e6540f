package com.activity.home.lgphotoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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
    private ActivityController<ActPlayer> controller;

    // started as lgPhotoAdapter's play button starts it
    private ActPlayer start(File video) {
        Intent intent = new Intent(app, ActPlayer.class)
                .putExtra("PlayPathKey", video.getPath())
                .putExtra("PlayTitleKey", video.getName())
                .putExtra("PlayDateTimeKey", "");
        controller = Robolectric.buildActivity(ActPlayer.class, intent).setup();
        return controller.get();
    }

    private File video() throws Exception {
        File f = new File(FileUtils.getAppDir(app, "MDrone REC"), "20240102030405000.mp4");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[64]);
        }
        return f;
    }

    private static void touch(View v, int action, float x) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, 5, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @After
    public void stopTicker() {
        if (controller != null) controller.pause();
    }

    @Test
    public void opensTheFileAndClosesWhenThePlayerStops() throws Exception {
        ActPlayer act = start(video());
        assertEquals("20240102030405000.mp4", act.titleText.getText().toString());
        assertEquals("00:00/00:00", act.timeText.getText().toString());
        assertEquals(View.VISIBLE, act.loadProgress.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, act.loadProgress.getVisibility());
        assertTrue(act.isFinishing());
    }

    @Test
    public void aFileThatWillNotOpenShowsOpenFail() {
        ActPlayer act = start(new File(FileUtils.getAppDir(app, "MDrone REC"), "gone.mp4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.showMsg_OpenFail), ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
    }

    @Test
    public void playPauseAndSeekBar() throws Exception {
        ActPlayer act = start(video());
        act.playBtn.performClick();
        assertFalse(ActPlayer.playing);
        assertEquals(R.mipmap.horizontal_stop, shadowOf(act.playBtn.getBackground()).getCreatedFromResId());
        act.playBtn.performClick();
        assertTrue(ActPlayer.playing);
        assertEquals(R.mipmap.horizontal_play, shadowOf(act.playBtn.getBackground()).getCreatedFromResId());

        // a drag pauses and keeps the bar up however long it lasts, then seeks and plays on
        touch(act.touchView, MotionEvent.ACTION_DOWN, 0);
        assertFalse(ActPlayer.playing);
        assertEquals(-1, act.playThread.lastActivityTime);
        touch(act.touchView, MotionEvent.ACTION_MOVE, act.touchView.viewWidth / 2);
        assertEquals(500, act.timeProgress.getProgress());
        assertEquals("00:00/00:01", act.timeText.getText().toString());
        touch(act.touchView, MotionEvent.ACTION_UP, act.touchView.viewWidth / 2);
        assertTrue(ActPlayer.playing);
        assertTrue(act.playThread.lastActivityTime > 0);
    }

    @Test
    public void exitButtonCloses() throws Exception {
        ActPlayer act = start(video());
        act.breakBtn.performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void pausedLeftAndResumedStillGetsPlayerCallbacks() throws Exception {
        ActPlayer act = start(video());
        act.playBtn.performClick();
        controller.pause().stop().restart().resume();
        assertSame(act, act.player.Interface);
    }
}
