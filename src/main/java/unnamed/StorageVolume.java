/*
 * Holds a title, a footer text and a mutable list of MediaItems, and runs the list-wide steps on
 * that list. These are deduplicated adds, picking the next item to transfer, cancelling transfers,
 * and removing or resetting items after deletions. Items on the phone (local) leave the list when
 * their files go, while the others stay and are reset, so the drone's listing survives a delete.
 * Nothing here locks; every call relies on the caller's lock.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A titled section of MediaItems. The device layer keeps one, "SD Card", filled from the drone's
 * file list; its download threads take their next transfer from it. Callers hold the lock of the
 * list the volume sits in.
 */
public class StorageVolume implements Comparable<StorageVolume> {
    private final String title;
    private final String footerText;
    private final List<MediaItem> items = new ArrayList<>();

    public StorageVolume(String title, String footerText) {
        this.title = title;
        this.footerText = footerText;
    }

    public String getTitle() {
        return title;
    }

    public String getFooterText() {
        return footerText;
    }

    public void addItem(MediaItem item) {
        items.add(item);
    }

    /**
     * Newest first: the album's titles are dates "yyyy-MM-dd".
     */
    @Override
    public int compareTo(StorageVolume another) {
        // The arguments are reversed, so volumes sort descending: titles "b" and "a" put "b"
        // first.
        return another.title.compareTo(title);
    }

    /**
     * The live list: callers may remove and sort in place.
     */
    public List<MediaItem> getItems() {
        return items;
    }

    /**
     * Adds a remote item for a file on the card, saved under dir, unless one of that name is
     * listed already.
     */
    public void addFile(String name, String dir) {
        // Matches by file name alone, so the same name saved under another dir still counts as a
        // duplicate.
        for (MediaItem item : items) {
            if (item.fileName.equals(name)) {
                return;
            }
        }
        items.add(new MediaItem(name, 0, dir, null, null));
    }

    /**
     * True while one of the items is downloading: only one transfer runs at a time.
     */
    public boolean isBusy(int mode) {
        for (MediaItem item : items) {
            if (item.isDownloading()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first item of the mode's kind (0 photos, 1 videos, anything else none) that still needs
     * its preview or its original.
     */
    public MediaItem nextItem(int mode) {
        if (mode != 0 && mode != 1) {
            return null;
        }
        // List order decides: the first matching item wins, so an earlier photo that still needs
        // its preview comes before any later one.
        for (MediaItem item : items) {
            // Mode 0 checks the image flag and mode 1 the video flag; an item counts only when its
            // flag is exactly 1.
            boolean kind = mode == 0 ? item.getImageFlag() == 1 : item.getVideoFlag() == 1;
            if (kind && (item.needsPreview() || item.needsOriginal())) {
                return item;
            }
        }
        return null;
    }

    /**
     * After a disconnect: transfers that were running are dropped, so they can start again.
     */
    public void refresh() {
        for (MediaItem item : items) {
            // Every item gets the call, whether or not it was transferring.
            item.cancelTransfer(true);
        }
    }

    /**
     * The viewer deleted these paths: phone files leave the volume, the drone's items go back to
     * not downloaded.
     */
    public void removeItems(Context c, String[] paths) {
        // Removing through the iterator, and never through items.remove, keeps the loop from
        // failing with ConcurrentModificationException.
        Iterator<MediaItem> it = items.iterator();
        while (it.hasNext()) {
            MediaItem item = it.next();
            for (String path : paths) {
                if (item.matchesPath(path)) {
                    if (item.local) it.remove();
                    else item.resetState();
                    // One matching path is enough; the remaining paths are not checked for this
                    // item.
                    break;
                }
            }
        }
    }

    /**
     * Deletes the selected items' files and previews; phone files leave the volume, and the
     * items of others (the drone's list) kept in the same files are reset.
     */
    public void deleteSelected(Context c, List<StorageVolume> others) {
        Iterator<MediaItem> it = items.iterator();
        while (it.hasNext()) {
            MediaItem item = it.next();
            if (!item.selected) continue;
            // The files are deleted before the item leaves the list.
            item.deleteFiles(c);
            if (item.local) it.remove();
            if (others == null) continue;
            for (StorageVolume v : others) {
                for (MediaItem o : v.getItems()) {
                    // Every item in every other volume whose path matches this item's filePath is
                    // reset.
                    if (o.matchesPath(item.filePath)) o.resetState();
                }
            }
        }
    }

    /**
     * The paths the viewer can show: the files on the phone.
     */
    public void collectPaths(List<String> paths) {
        collect(paths, false);
    }

    /**
     * The paths of the selected items that are on the phone.
     */
    public void collectSelectedPaths(List<String> paths) {
        collect(paths, true);
    }

    private void collect(List<String> paths, boolean selectedOnly) {
        for (MediaItem item : items) {
            // Only items whose original is on the phone (getOriginalPath not null) count, but the
            // path added is filePath.
            if ((!selectedOnly || item.selected) && item.getOriginalPath() != null) paths.add(item.filePath);
        }
    }
}
