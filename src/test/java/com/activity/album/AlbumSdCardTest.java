/*
 * Checks the album against the drone's SD card, served by a DroneStandIn running on a temporary
 * folder. Each test starts the drone before the album opens. Opening waits until the SD-card
 * button is visible and the SDK holds valid card info, and clicking the button switches the list
 * to the drone's files. Downloaded originals and previews land in the phone's "MDrone SD" folder,
 * and the tests check them byte for byte.
 */
package com.activity.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Drone.JPEG;
import static testutil.Drone.PHOTO;
import static testutil.Drone.PREVIEW;
import static testutil.Drone.VIDEO;
import static testutil.Ui.await;
import static testutil.Ui.click;

import android.view.View;

import com.mjx.mdrone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.imageio.ImageIO;

import standin.DroneStandIn;
import testutil.Drone;
import unnamed.FileUtils;
import unnamed.MediaItem;
import unnamed.SdCardDevice;
import unnamed.SdkManager;

/** The drone's SD card, through the drone stand-in on this machine (mdrone.drone.host). */
@RunWith(RobolectricTestRunner.class)
public class AlbumSdCardTest extends AlbumSession {
    /**
     * This holds the drone's card directory, and it is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final SdkManager sdk = SdkManager.getInstance();
    private DroneStandIn drone;
    /**
     * This is the phone folder that drone downloads are written to.
     */
    private File downloads;

    @Before
    public void startDrone() throws Exception {
        drone = Drone.start(tmp.newFolder("sd"));
        // This fills the card with the files named by Drone.PHOTO and Drone.VIDEO that the tests
        // look for.
        Drone.writeCard(drone);
        downloads = new File(FileUtils.getFolderPath(app, "MDrone SD"));
    }

    @After
    public void stopDrone() {
        // The activity is destroyed before the drone disconnects. The finally block disconnects it
        // even if teardown throws, and clearing controller makes the inherited close skip a second
        // destroy.
        try {
            if (controller != null) controller.pause().stop().destroy();
            controller = null;
        } finally {
            Drone.disconnect(drone);
        }
    }

    /** The album connects on resume; the SD-card button shows once the drone has reported. */
    private void openConnected() throws Exception {
        open();
        // The button alone is not enough, because card info can still be invalid until the drone
        // reports.
        await(() -> frag.sdCardButton.getVisibility() == View.VISIBLE && sdk.getSdCardInfo().valid);
    }

    private void openDroneList() throws Exception {
        openConnected();
        click(frag.sdCardButton);
        // The drone's list is a single "SD Card" section holding just the photo in the photo tab.
        await(() -> shown().equals(Arrays.asList("SD Card: " + PHOTO)));
    }

    /**
     * A second click leaves drone mode and shows the phone's own files again.
     */
    @Test
    public void sdCardButtonSwitchesBetweenDroneAndPhone() throws Exception {
        write("MDrone PIC", "20240105090000000.jpg");
        openDroneList();
        assertTrue(frag.sdCardButton.getSel());
        click(frag.sdCardButton);
        await(() -> shown().equals(Arrays.asList("2024-01-05: 20240105090000000.jpg")));
    }

    @Test
    public void photoTabFetchesOriginalsAndVideoTabPreviews() throws Exception {
        // The drone's photo becomes a real 8x8 JPEG, so the downloaded copy can be compared byte
        // for byte.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Files.write(new File(drone.getSdDir(), PHOTO).toPath(), photo.toByteArray());
        File video = new File(drone.getSdDir(), VIDEO);
        // The video is that JPEG written twice, so its preview, the first frame, must equal the
        // photo bytes.
        Files.write(video.toPath(), photo.toByteArray()); // two frames; its preview is the first
        Files.write(video.toPath(), photo.toByteArray(), StandardOpenOption.APPEND);
        openDroneList();
        act.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        await(() -> new File(downloads, PHOTO).exists() && cell(PHOTO).item.originalState == 2);
        assertArrayEquals(photo.toByteArray(), Files.readAllBytes(new File(downloads, PHOTO).toPath()));
        await(cell(PHOTO).image.getHierarchy()::hasImage); // the cell shows the photo once it is downloaded
        // On the photo tab only originals are fetched, so no video preview exists yet.
        assertFalse(new File(downloads, VIDEO + ".pic").exists());

        click(frag.videoTab);
        // The cell is rebound once the item reports its preview done, so the file is there by then.
        MediaItem item = cell(VIDEO).item;
        // This polls the item's picState until it reaches 2, failing after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; item.picState != 2; Thread.yield())
            assertTrue("timed out", System.currentTimeMillis() < end);
        assertArrayEquals(photo.toByteArray(), Files.readAllBytes(new File(downloads, VIDEO + ".pic").toPath()));
        // On the video tab only the preview is fetched, never the full video.
        assertFalse(new File(downloads, VIDEO).exists());
        await(cell(VIDEO).image.getHierarchy()::hasImage); // and its cell shows the preview, with no tab switch
    }

    @Test
    public void tappingAVideoQueuesItsDownload() throws Exception {
        openDroneList();
        click(frag.videoTab);
        // The cell gets its click listener only once it is fully bound, so tapping earlier would
        // do nothing.
        await(() -> cell(VIDEO).image.hasOnClickListeners());
        click(cell(VIDEO).image);
        // queued (0); the sync thread may already have started it (1)
        assertNotEquals(-1, cell(VIDEO).item.originalState);
        // The tap fetches the whole video, and the wait ends at PREVIEW.length + JPEG.length
        // bytes.
        await(() -> new File(downloads, VIDEO).length() == PREVIEW.length + JPEG.length);
    }

    @Test
    public void missingCardToasts() throws Exception {
        // The drone still connects with no card, but it reports the card as offline.
        drone.setCardPresent(false);
        openConnected();
        // the drone's own report, not one left by an earlier connection
        await(() -> !sdk.getSdCardInfo().IsOnline);
        click(frag.sdCardButton);
        // Clicking the button then only toasts and leaves the list empty.
        assertEquals(app.getString(R.string.SdOffLine), ShadowToast.getTextOfLatestToast());
        assertTrue(shown().isEmpty());
    }

    @Test
    public void droneGoneBeforeTheAppNoticedToastsToConnect() throws Exception {
        openConnected();
        // The SDK's open state is polled with sleeps on this thread. performClick is called
        // directly rather than through click, so the button meets a closed SDK that the UI has not
        // yet heard about.
        drone.stop();
        // the main looper is not run: the app has not yet heard that the drone went away
        long end = System.currentTimeMillis() + 10000;
        while (sdk.isOpen() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse(sdk.isOpen());
        frag.sdCardButton.performClick();
        assertEquals(app.getString(R.string.plsConnect), ShadowToast.getTextOfLatestToast());
        // The button must not turn selected without a connection.
        assertFalse(frag.sdCardButton.getSel());
    }

    @Test
    public void backButtonStopsSdDownloadsAndCloses() throws Exception {
        openConnected();
        // downloadMode is 0 while the album is open and connected, and becomes -1 once back is
        // pressed.
        assertEquals(0, SdCardDevice.getInstance().downloadMode);
        assertEquals(View.VISIBLE, frag.backButton.getVisibility());
        click(frag.backButton);
        assertEquals(-1, SdCardDevice.getInstance().downloadMode);
        assertTrue(act.isFinishing());
    }
}
