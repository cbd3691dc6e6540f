/*
 * Base for the album tests: it writes media into the app's album folders, opens ActAlbum, and
 * reads back what its list shows. clearFolders runs before each test so files from earlier tests
 * never leak in. open must run before shown or cell, because both read frag's adapter and recycler
 * view. close tears the activity down after each test unless a subclass has already done so and
 * cleared controller.
 */
package com.activity.album;

import static org.robolectric.Shadows.shadowOf;
import static testutil.Ui.await;

import android.app.Application;
import android.os.Looper;

import com.activity.album.apt.lxHfvAdapter;
import com.activity.home.fragment.FrgmAlbum;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import unnamed.FileUtils;
import unnamed.MediaItem;
import unnamed.StorageVolume;

/** ActAlbum (FrgmAlbum in landscape) opened on media files the test writes into the app's folders. */
public abstract class AlbumSession {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<ActAlbum> controller;
    protected ActAlbum act;
    protected FrgmAlbum frag;

    /** A small JPEG at folder/name; a video gets bytes that are no image (its .pic is the picture). */
    protected File write(String folder, String name) throws Exception {
        // Photos get a real 8x8 JPEG so image loading works. An .mp4 gets 4 bytes that decode as
        // no image, so any picture a video shows must come from its .pic.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        File f = new File(FileUtils.getFolderPath(app, folder), name);
        Files.write(f.toPath(), name.endsWith(".mp4") ? new byte[]{0, 0, 0, 24} : jpeg.toByteArray());
        // The file is returned so tests can later check whether it was deleted.
        return f;
    }

    /** The album folders start empty: other tests of this run may have left media in them. */
    @Before
    public void clearFolders() {
        // Every file in the three album folders is deleted, including previews and non-media
        // files.
        for (String folder : new String[]{"MDrone PIC", "MDrone REC", "MDrone SD"}) {
            File[] files = new File(FileUtils.getFolderPath(app, folder)).listFiles();
            for (File f : files) f.delete();
        }
    }

    protected void open() throws Exception {
        // setup takes the activity through create, start and resume. The album loads its list
        // asynchronously, so open waits until the adapter and its default sections exist.
        controller = Robolectric.buildActivity(ActAlbum.class).setup();
        act = controller.get();
        frag = act.albumFragment;
        await(() -> frag.adapter != null && frag.adapter.defaultSections != null);
    }

    @After
    public void close() {
        // A null controller means a test has already destroyed the activity itself. Idling the
        // main looper afterwards runs work that destruction posted, so it does not spill into the
        // next test.
        if (controller != null) controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the list shows: "title: name name" per section. */
    protected List<String> shown() {
        // Sections are read in adapter order. With no sections, the result is an empty list.
        List<String> out = new ArrayList<>();
        for (StorageVolume s : frag.adapter.sections) {
            StringBuilder b = new StringBuilder(s.getTitle()).append(':');
            for (MediaItem i : s.getItems()) b.append(' ').append(i.fileName);
            out.add(b.toString());
        }
        return out;
    }

    /** The bound cell of the item with this file name. */
    protected lxHfvAdapter.MyItemViewHolder cell(String name) throws Exception {
        // Only attached children of the recycler view are scanned, and their tags identify the
        // view holders. The await retries until a cell with that file name is bound, and if names
        // repeat the last match wins.
        final lxHfvAdapter.MyItemViewHolder[] found = {null};
        await(() -> {
            for (int i = 0; i < frag.recyclerView.getChildCount(); i++) {
                Object tag = frag.recyclerView.getChildAt(i).getTag();
                if (tag instanceof lxHfvAdapter.MyItemViewHolder && ((lxHfvAdapter.MyItemViewHolder) tag).item.fileName.equals(name))
                    found[0] = (lxHfvAdapter.MyItemViewHolder) tag;
            }
            return found[0] != null;
        });
        return found[0];
    }

}
