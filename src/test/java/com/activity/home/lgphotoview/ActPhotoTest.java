/*
 * Opens the photo viewer the way the album does, with the tapped path and the album's path list.
 * The files are two real 40x30 JPEGs and an empty video whose ".pic" companion is a JPEG. The
 * tests check paging, deletion, the result handed back, file info, sharing and the video player.
 * Images load on the image loader's threads, so a test finds a page by its path and polls until
 * its PhotoView has a drawable, advancing the main looper's clock between polls.
 */
package com.activity.home.lgphotoview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.almeDor.lxPromitView;
import com.mjx.mdrone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

import unnamed.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ActPhotoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both pictures are written when the test instance is created; their names are 17-digit
     * timestamps that the viewer turns into titles.
     */
    private final String pic1 = jpeg(new File(FileUtils.getAppDir(app, "MDrone PIC"), "20240102030405000.jpg"));
    private final String pic2 = jpeg(new File(FileUtils.getAppDir(app, "MDrone PIC"), "20240102030406000.jpg"));
    /**
     * Only the path is built here; start creates the empty file and its companion.
     */
    private final String video = new File(FileUtils.getAppDir(app, "MDrone REC"), "20240102030407000.mp4").getPath();
    private ActPhoto act;

    /**
     * Writes a 40x30 bitmap as a JPEG at quality 90 and returns its path. Field initializers
     * cannot throw checked exceptions, hence the wrapping.
     */
    private static String jpeg(File f) {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return f.getPath();
    }

    // started as FrgmAlbum starts it: the tapped item and the album's list
    private ActPhoto start(String tapped) throws Exception {
        // The companion picture is written before the empty video; loaded(video) expects the
        // video's page to show a picture.
        jpeg(new File(video + ".pic"));
        new FileOutputStream(video).close();
        Bundle bundle = new Bundle();
        bundle.putString("eCurSelItem", tapped);
        // The list is passed as a serializable String[] in album order, and the tapped item picks
        // the start position.
        bundle.putSerializable("ePathListKey", new String[]{pic1, pic2, video});
        act = Robolectric.buildActivity(ActPhoto.class, new Intent(app, ActPhoto.class).putExtras(bundle)).setup().get();
        // A 100 ms idle runs the pager's first layout and any posted updates.
        idle(100);
        return act;
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs everything due in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Pager children are not in page order, and only pages near the current one exist, so the page
     * is found by path. Each page's tag is its PhotoView, whose own tag is the path; a missing
     * page fails with AssertionError.
     */
    private View page(String path) {
        idle(20);
        for (int i = 0; i < act.viewPager.getChildCount(); i++) {
            View page = act.viewPager.getChildAt(i);
            if (path.equals(((PhotoView) page.getTag()).getTag())) return page;
        }
        throw new AssertionError("no page for " + path);
    }

    // the picture arrives from the image loader's threads
    private PhotoView loaded(String path) throws InterruptedException {
        PhotoView photo = page(path).findViewById(R.id.PhotoViewImgView);
        // Up to 100 rounds of a 20 ms sleep and a 100 ms looper advance, about two seconds of real
        // time, before failing on a null drawable.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertNotNull(photo.getDrawable());
        return photo;
    }

    /**
     * Both back and return must set RESULT_OK; the deleted paths travel as the DelPaths string
     * array.
     */
    private String[] delPaths() {
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        return shadowOf(act).getResultIntent().getStringArrayExtra("DelPaths");
    }

    /**
     * Starting on pic2 opens at index 1, and the counter shows index plus one over the list size,
     * "2/3". The title is the name's time as year-month-day hour:minute:second, with the last
     * three digits dropped. Swiping to index 2 updates both.
     */
    @Test
    public void showsTheTappedItemAndSwipesWithCountAndTitle() throws Exception {
        start(pic2);
        assertEquals(1, act.viewPager.getCurrentItem());
        assertEquals("2/3", act.countText.getText().toString());
        assertEquals("2024-01-02 03:04:06", act.titleText.getText().toString());
        loaded(pic2);

        act.viewPager.setCurrentItem(2);
        assertEquals("3/3", act.countText.getText().toString());
        assertEquals("2024-01-02 03:04:07", act.titleText.getText().toString());
        loaded(video);
    }

    /**
     * Cancel hides the prompt and keeps the file and all three items. OK deletes the file and
     * removes it from the adapter. The pager stays at index 1, which now holds the video, so the
     * counter reads "2/2" and the title becomes the video's.
     */
    @Test
    public void deleteAsksThenOkDeletesAndCancelKeeps() throws Exception {
        start(pic2);
        lxPromitView prompt = act.promptView;
        act.delButton.performClick();
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(act.getString(R.string.promitview_MakeSureDelFile), prompt.messageText.getText().toString());
        prompt.cancelBtn.performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        assertTrue(new File(pic2).exists());
        assertEquals(3, act.photoAdapter.getCount());

        act.delButton.performClick();
        prompt.okBtn.performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        assertFalse(new File(pic2).exists());
        assertFalse(act.photoAdapter.getItems().contains(pic2));
        assertEquals("2/2", act.countText.getText().toString());
        assertEquals("2024-01-02 03:04:07", act.titleText.getText().toString());
    }

    /**
     * After pic1 is deleted, back returns exactly that path. A second viewer with nothing deleted
     * returns an empty array through the return button. Each start reassigns act, so delPaths
     * reads the newest viewer.
     */
    @Test
    public void backAndReturnHandBackTheDeletedPaths() throws Exception {
        start(pic1);
        act.delButton.performClick();
        act.promptView.okBtn.performClick();
        act.onBackPressed();
        assertTrue(act.isFinishing());
        assertArrayEquals(new String[]{pic1}, delPaths());

        start(pic2);
        act.returnButton.performClick();
        assertTrue(act.isFinishing());
        assertArrayEquals(new String[0], delPaths());
    }

    /**
     * The info popup's first child text must contain each label followed by its value: the file
     * name, 40x30 from the bitmap, the formatted size, the modified time and the parent folder.
     * For the creation time only the label is checked.
     */
    @Test
    public void fileInfoShowsNameSizePixelsDatesAndFolder() throws Exception {
        start(pic1);
        act.fileInfoButton.performClick();
        assertTrue(act.infoPopup.isShowing());
        String info = ((TextView) ((FrameLayout) act.infoPopup.getContentView()).getChildAt(0)).getText().toString();
        File f = new File(pic1);
        String modified = FileUtils.formatTime(null, f.lastModified());
        for (String line : new String[]{
                act.getString(R.string.album_file_info_fname) + f.getName(),
                act.getString(R.string.album_file_info_fwh) + "40x30",
                act.getString(R.string.album_file_info_fsize) + FileUtils.formatFileSize(f.length()),
                act.getString(R.string.album_file_info_fctime),
                act.getString(R.string.album_file_info_fmtime) + modified,
                act.getString(R.string.album_file_info_fpath) + f.getParent()}) {
            assertTrue(info, info.contains(line));
        }
    }

    @Test
    public void shareStartsAChooserForTheImageOrVideo() throws Exception {
        // FileProvider keeps the roots it first resolved, and every test has its own app folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        start(pic1);
        act.shareButton.performClick();
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());

        act.viewPager.setCurrentItem(2);
        act.shareButton.performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    /**
     * Only a video page shows the play button. Its click starts ActPlayer with the full path as
     * PlayPathKey and the file name as the title.
     */
    @Test
    public void aVideoPagesPlayButtonOpensThePlayer() throws Exception {
        start(video);
        View play = page(video).findViewById(R.id.PhotoViewVideoBtn);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, page(pic2).findViewById(R.id.PhotoViewVideoBtn).getVisibility());
        play.performClick();
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(ActPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(video, intent.getStringExtra("PlayPathKey"));
        assertEquals("20240102030407000.mp4", intent.getStringExtra("PlayTitleKey"));
    }
}
