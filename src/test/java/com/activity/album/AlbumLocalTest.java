/*
 * Checks the album's phone-side list against media files written into the app's folders. Each test
 * writes files, opens the album through the shared session, and reads the list back as "date:
 * names" lines or as bound cells. The list, the tabs, the thumbnails and the photo viewer are all
 * checked this way.
 */
package com.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Ui.await;
import static testutil.Ui.click;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.activity.home.lgphotoview.ActPhoto;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.util.Arrays;

/** The phone's media: sections by date, tabs, thumbnails, and the viewer. */
@RunWith(RobolectricTestRunner.class)
public class AlbumLocalTest extends AlbumSession {

    /**
     * The file names begin with a timestamp, which the list groups by day. The .mp4.pic file is
     * the video's preview and notes.txt is not media, so neither may show as an item of its own.
     */
    private void writeMedia() throws Exception {
        write("MDrone PIC", "20240102080000000.jpg");
        write("MDrone PIC", "20240105090000000.jpg");
        write("MDrone SD", "20240105110000000.jpg");
        write("MDrone REC", "20240105100000000.mp4");
        write("MDrone REC", "20240105100000000.mp4.pic");
        write("MDrone PIC", "notes.txt");
    }

    /**
     * The photo tab is the default, so it lists the three .jpg files from both the PIC and SD
     * folders. Within a day the newest file comes first, so 110000 comes before 090000.
     */
    @Test
    public void mediaShowInDateSectionsNewestFirst() throws Exception {
        writeMedia();
        open();
        await(() -> shown().equals(Arrays.asList(
                "2024-01-05: 20240105110000000.jpg 20240105090000000.jpg",
                "2024-01-02: 20240102080000000.jpg")));
        // Two sections with a header and footer each make 4 rows, and the three cells bring the
        // count to 7.
        assertEquals(View.GONE, frag.emptyView.getVisibility());
        // a header, the cells and a footer per section
        assertEquals(7, frag.adapter.getItemCount());
    }

    /**
     * The video tab lists only the .mp4, not its .pic. Going back to photos restores both date
     * sections.
     */
    @Test
    public void tabsFilterPhotosAndVideos() throws Exception {
        writeMedia();
        open();
        click(frag.videoTab);
        await(() -> shown().equals(Arrays.asList("2024-01-05: 20240105100000000.mp4")));
        assertTrue(frag.videoTab.isChecked());
        click(frag.photoTab);
        await(() -> shown().size() == 2);
    }

    /**
     * With no files written, select mode has nothing to act on, so its button stays disabled.
     */
    @Test
    public void emptyAlbumShowsTheEmptyImage() throws Exception {
        open();
        await(() -> frag.emptyView.getVisibility() == View.VISIBLE);
        assertFalse(frag.selectModeButton.enabled);
    }

    /**
     * The "+land" qualifier opens the landscape layout, which registers an accelerometer listener.
     * That needs a sensor to exist first.
     */
    @Test
    public void leavingTheLandscapeAlbumStopsItsOrientationSensor() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        open();
        assertFalse(sensors.getListeners().isEmpty());
        close();
        // The activity is already destroyed here, so the shared @After close must not destroy it a
        // second time.
        controller = null;
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void cellsShowPhotosAndVideoPreviews() throws Exception {
        writeMedia();
        open();
        // The decor view is marked visible so the drawee views load their images.
        act.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        click(frag.videoTab);
        // The video's 4 bytes are no image, so its cell can only get an image from the .pic
        // preview.
        GenericDraweeHierarchy video = cell("20240105100000000.mp4").image.getHierarchy();
        await(video::hasImage);
        click(frag.photoTab);
        GenericDraweeHierarchy photo = cell("20240102080000000.jpg").image.getHierarchy();
        await(photo::hasImage);
    }

    @Test
    public void tappingAPhotoOpensTheViewerAndItsDeletionsLeave() throws Exception {
        writeMedia();
        open();
        // Tapping a cell outside select mode starts ActPhoto for a result. The extras carry the
        // tapped path and the paths of the three photos in the current tab.
        click(cell("20240105090000000.jpg").image);
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ActPhoto.class.getName(), started.intent.getComponent().getClassName());
        File photo = new File(started.intent.getStringExtra("eCurSelItem"));
        assertEquals("20240105090000000.jpg", photo.getName());
        String[] paths = started.intent.getStringArrayExtra("ePathListKey");
        assertEquals(3, paths.length);
        assertTrue(Arrays.asList(paths).contains(photo.getPath()));

        // The viewer's work is replayed here: the file is removed and its path comes back as
        // DelPaths. The list must then drop it, leaving only 110000 under its date.
        assertTrue(photo.delete());
        Intent result = new Intent().putExtra("DelPaths", new String[]{photo.getPath()});
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, result);
        await(() -> shown().get(0).equals("2024-01-05: 20240105110000000.jpg"));
    }
}
