/*
 * Drives the flight screen's media and control buttons through the connected session that
 * CtrlSession provides. It checks the effects in three places: files in the phone's app folders,
 * state held by the DroneStandIn (its SD folder, recording and flip flags, last control frame),
 * and fields of the activity and its fragment. Effects that must cross to the drone arrive on
 * other threads, so they are polled with await. Purely local changes, such as button selection,
 * are asserted at once.
 */
package com.activity.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Ui.await;
import static testutil.Ui.click;

import android.Manifest;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.view.View;

import com.activity.album.ActAlbum;
import com.activity.basic.lxApplication;
import com.almeDor.lxPromitView;
import com.mjx.mdrone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import unnamed.FileUtils;
import unnamed.GestureSpan;

@RunWith(RobolectricTestRunner.class)
public class ActCtrlMediaTest extends CtrlSession {
    /**
     * Counts the files in dir whose names end with ext. listFiles returns null when dir does not
     * exist or cannot be read; that case counts as 0, so an await can keep polling before the
     * folder is created.
     */
    private static int count(File dir, String ext) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(ext));
        return files == null ? 0 : files.length;
    }

    /**
     * A phone tap must save one JPEG in the app's picture folder and one on the drone's card, set
     * bit 32 of payload byte 7 in the control frame, and play the takephoto sound. The drone's own
     * button then adds a second phone JPEG but leaves the card at one.
     */
    @Test
    public void photoOnThePhoneAndTheDroneAndFromTheDronesButton() throws Exception {
        File pics = new File(FileUtils.getAppDir(act, "MDrone PIC"));
        click(frag.photoBtn);
        await(() -> count(pics, ".jpg") == 1 && count(drone.getSdDir(), ".jpg") == 1 && (frame(7) & 32) != 0);
        assertTrue(shadowOf(lxApplication.soundPool).wasResourcePlayed(R.raw.takephoto));

        drone.pressPhotoButton();
        await(() -> count(pics, ".jpg") == 2);
        assertEquals(1, count(drone.getSdDir(), ".jpg"));
    }

    /**
     * Phone taps start and stop a recording on both sides. The drone's button then starts a second
     * recording into a new phone file and stops it again, and both sides must end idle.
     */
    @Test
    public void recordOnThePhoneAndTheDroneAndFromTheDronesButton() throws Exception {
        await(() -> frag.recBtn.getSel());
        click(frag.recBtn); // the button shows the drone's card ready: the first tap stops
        click(frag.recBtn);
        await(drone::isRecording);
        File mp4 = new File(act.recordFilePath);
        await(() -> mp4.length() > 0); // the phone records the video's frames
        click(frag.recBtn);
        await(() -> !drone.isRecording());
        assertEquals(0, act.eglView.getRecState());
        // Stopping the phone recording must leave a non-empty companion file named after the video
        // with .pic appended.
        assertTrue(new File(mp4.getPath() + ".pic").length() > 0);
        // String.valueOf turns a null path into the text "null". The equals in the next await
        // therefore never runs on null, and it needs a genuinely new path.
        final String before = String.valueOf(act.recordFilePath);
        drone.pressRecordButton();
        await(() -> act.recordFilePath != null && !act.recordFilePath.equals(before) && drone.isRecording());
        File second = new File(act.recordFilePath);
        await(() -> second.length() > 0);
        drone.pressRecordButton();
        await(() -> !drone.isRecording() && act.eglView.getRecState() == 0);
    }

    /**
     * Mirror changes the fragment's flag at once but reaches the drone only through a later
     * control frame, hence the await; VR 3D is checked on the GL view alone.
     */
    @Test
    public void mirrorAsksTheDroneToFlipAndVrSplitsTheView() throws Exception {
        click(frag.mirrorBtn);
        assertTrue(frag.isMirrorOn());
        await(drone::isFlipped);
        click(frag.vr3dBtn);
        assertTrue(act.eglView.getVr3d());
    }

    /**
     * The first speaker tap leaves the button unselected and the second shows the microphone
     * prompt. Robolectric shows no system permission dialog, so the test grants RECORD_AUDIO on
     * the shadow application and then delivers the result callback itself with the activity's
     * request code.
     */
    @Test
    public void voiceControlAsksForTheMicrophoneThenListens() throws Exception {
        click(frag.udrlBtn);
        click(frag.spkerBtn);
        assertFalse(frag.spkerBtn.getSel());
        click(frag.spkerBtn);
        lxPromitView prompt = act.getPromitView();
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(act.getString(R.string.micPermissionRqTip), prompt.messageText.getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        act.onRequestPermissionsResult(ActCtrl.PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The microphone result must leave the location permission state at 0.
        assertEquals(0, act.locationPermission);
        // The recognizer and the speech text appear asynchronously after the grant; a further tap
        // must hide the text again.
        await(() -> act.speechRecognizer != null && frag.spechText.getVisibility() == View.VISIBLE);
        assertTrue(frag.spkerBtn.getSel());

        click(frag.spkerBtn);
        assertEquals(View.GONE, frag.spechText.getVisibility());
    }

    /**
     * The gesture prompt's message carries two GestureSpan images, and the button becomes selected
     * only after OK. After that, the first snapshot request must complete so that snapshotPending
     * returns to false.
     */
    @Test
    public void gestureControlAsksWithTheGestureImagesThenWatchesTheVideo() throws Exception {
        click(frag.gestureBtn);
        lxPromitView prompt = act.getPromitView();
        assertEquals(View.VISIBLE, prompt.getVisibility());
        Spanned tip = (Spanned) prompt.messageText.getText();
        assertEquals(2, tip.getSpans(0, tip.length(), GestureSpan.class).length);
        assertFalse(frag.gestureBtn.getSel());

        prompt.okBtn.performClick();
        assertTrue(frag.gestureBtn.getSel());
        await(() -> !act.snapshotPending);
        click(frag.gestureBtn);
        assertFalse(frag.gestureBtn.getSel());
    }

    @Test
    public void aFailedGestureSnapshotAsksForTheNextOne() throws Exception {
        click(frag.gestureBtn);
        act.getPromitView().okBtn.performClick();
        sdk.stopStream(); // the video stops, so only the snapshot below keeps the detection going
        await(() -> act.snapshotPending);
        // The pending flag is cleared by hand and a failure result (-1 with null data) is
        // delivered, as if the outstanding snapshot had failed; the next await expects a new
        // request to be pending.
        act.snapshotPending = false;
        act.onSnapshotCbk(-1, 0, 0, 0, 0, 0, null, null);
        await(() -> act.snapshotPending);
    }

    /**
     * Clearing the task's activity reference before doInBackground runs makes it return null
     * instead of working on an activity that is gone.
     */
    @Test
    public void theVoiceModelsSyncedAfterTheScreenIsGoneAreDropped() {
        ActCtrl.SyncAssetsTask task = new ActCtrl.SyncAssetsTask(act);
        task.activityRef.clear();
        assertNull(task.doInBackground());
    }

    @Test
    public void theAlbumButtonOpensTheAlbum() {
        // The album button must start ActAlbum; the intent's component is read from the shadow.
        click(frag.albumBtn);
        assertEquals(ActAlbum.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }
}
