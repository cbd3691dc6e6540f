/*
 * Shows the phone's saved photos and videos and the camera's SD-card files in a sectioned grid,
 * with photo and video tabs, a multi-select mode for sharing and deleting, and a banner that opens
 * a prefilled email. When bound or shown, onFirstShow scans three app folders on a background
 * thread, groups the files into sections by a date read from each file name, and hands the result
 * to the adapter on the UI thread. Tab, SD-card and selection changes each end in
 * adapter.applyFilter with the SD-card button state and currentTab. The SdkManager listeners bring
 * in the camera's file list and connection changes; they are set on resume or show and cleared on
 * pause or hide. onViewSizeChanged places every view by hand from the container size.
 */
package com.activity.home.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activity.album.apt.lxHfvAdapter;
import com.activity.basic.FrgmBasic;
import com.activity.home.lgphotoview.ActPhoto;
import com.briviLio.lxAVPlayer;
import com.almeDor.lxImg;
import com.almeDor.lxLineBtn;
import com.almeDor.lxLoadView;
import com.almeDor.lxPromitView;
import com.mjx.mdrone.R;
import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.BaseCamera;
import unnamed.FileUtils;
import unnamed.LogUtil;
import unnamed.MediaItem;
import unnamed.PrefsStore;
import unnamed.SdkManager;
import unnamed.StorageVolume;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

public class FrgmAlbum
        extends FrgmBasic
        implements
        View.OnClickListener,
        lxHfvAdapter.ResultCountListener,
        lxHfvAdapter.ItemClickListener,
        SdkManager.FrameListListener,
        SdkManager.PlayerListener {

    public static final String TAG = "FrgmAlbum";
    public static final boolean DEBUG = false;
    /**
     * Request code for the media viewer; onActivityResult removes any paths the viewer returns
     * under "DelPaths".
     */
    public static final int REQUEST_PHOTO = 3000;
    /**
     * Request code for the share chooser; when it returns, onActivityResult leaves select mode.
     */
    public static final int REQUEST_CHOOSER = 3001;

    //==============================================================================================
    public ViewGroup topBar = null;
    public ViewGroup bottomBar = null;
    public lxImg freeBatteryButton = null;
    /**
     * Cleared after a successful SD file request in toggleSdCard. Set true again in
     * onMainViewBound and each time the fragment becomes visible, so the next SD toggle requests
     * the file list again.
     */
    public boolean needFreeCheck = true;//是否检查其他状态
    public RecyclerView recyclerView = null;
    public lxHfvAdapter adapter = null;
    /**
     * Holds the sections from the most recent local scan. It is replaced only on the UI thread,
     * inside a lock on itself, and then given to the adapter as its default sections.
     */
    public final List<StorageVolume> albumItems = new ArrayList<>();
    public ImageView emptyView;
    public lxImg backButton;
    public lxImg sdCardButton;
    public lxImg selectModeButton;
    public lxImg shareButton;
    public lxImg selectAllButton;
    public lxImg deleteButton;
    public lxLineBtn photoTab;
    public lxLineBtn videoTab;

    //==============================================================================================
    public SdkManager manager = SdkManager.getInstance();
    public boolean isPortrait = true;
    public ViewGroup parentView = null;
    /**
     * Set in onViewSizeChanged to the button height. setSelectMode uses it as the grid's bottom
     * padding, so the last row is not hidden behind the bottom bar.
     */
    public float bottomBarHeight = 0;


    //==============================================================================================
    public int currentTab = -1;

    //==============================================================================================
    public static final int MAX_FREE_COUNT = 10;
    /**
     * The banner is hidden once the email dialog has been confirmed this many times, counted under
     * KEY_FREE_SEND.
     */
    public static final int MAX_FREE_SEND_COUNT = 2;
    public static final String KEY_FREE_COUNT = "eGetFreeCountKey";
    public static final String KEY_FREE_SEND = "eGetFreeSendKey";



    private void resetState() {
    }

    //==============================================================================================
    @Override
    public void onViewSizeChanged(float w, float h) {
        // Portrait uses light backgrounds and hides the back button. Landscape uses dark
        // backgrounds and shows the back button at the left of the top bar.
        backButton.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
        parentView.setBackgroundColor(isPortrait ? 0xFFEDEDED : 0xFF1F1F23);
        topBar.setBackgroundColor(isPortrait ? 0xFFFFFFFF : 0xFF0E0F11);
        bottomBar.setBackgroundColor(isPortrait ? 0xFFFFFFFF : 0xFF0E0F11);

        // The first color is the unselected tab text. The second is the selected text, dark on the
        // light portrait bar and white on the dark landscape bar.
        photoTab.setTextColors(0x80999999, isPortrait ? 0xFF333333 : 0xFFFFFFFF);
        videoTab.setTextColors(0x80999999, isPortrait ? 0xFF333333 : 0xFFFFFFFF);

        float rate = 1.0f;
        // Every size comes from the view. For example, at w=1080 and h=1920: btnH=115.2,
        // tabW=min(216, 288)=216, emptyW=756 and emptyH≈722.7.
        float btnH = Math.max(w, h) * rate * 0.06f;
        float tabW = Math.min(Math.min(w, h) * rate * 0.2f, btnH * 2.5f);
        float emptyW = Math.min(w, h) * rate * 0.7f;
        float emptyH = emptyW * 0.956f;

        bottomBarHeight = btnH;
        float smallBtn = Math.min(w, h);

        // Both bars are full width and btnH tall, one at the top and one at the bottom edge.
        ViewFactory.setFrame(0, 0, w, btnH, topBar);
        ViewFactory.setFrame(0, h - btnH, w, btnH, bottomBar);

        // emptyView
        ViewFactory.setFrame((w - emptyW) / 2, (h - emptyH) / 2, emptyW, emptyH, emptyView);

        //topBar===============================================
        ViewFactory.setFrame(0, 0, btnH, btnH, backButton);
        // The select-mode button sits at the right edge, and the SD button sits 1.2 button widths
        // to its left, which leaves a gap of 0.2·btnH between them.
        ViewFactory.setFrame(w - btnH, 0, btnH, btnH, selectModeButton);
        ViewFactory.setFrame(w - btnH * 2.2f, 0, btnH, btnH, sdCardButton);

        // The two tabs are centred on the screen with a gap of btnH/3 between them. With the
        // example sizes, tabSp=38.4, the photo tab starts at x=304.8 and the video tab at x=559.2.
        float tabSp = btnH / 3.0f;
        ViewFactory.setFrame(w / 2 - tabSp / 2 - tabW, 0, tabW, btnH, photoTab);
        ViewFactory.setFrame(w / 2 + tabSp / 2, 0, tabW, btnH, videoTab);

        //freeBatteryButton=================================
        float tabsLeft = w / 2 - tabSp / 2 - tabW;
        // In landscape the back button takes the first btnH of the top bar, so the banner area
        // starts after it.
        float freeX = isPortrait ? 0 : btnH;
        float freeAreaW = tabsLeft - freeX;
        // keep the banner's 458:149 aspect ratio, centered left of the tabs
        float freeW = Math.min(freeAreaW, 458.0f * btnH / 149.0f);
        // In the portrait example, freeAreaW=304.8 and the aspect width is 458·115.2/149≈354.1.
        // The banner is therefore 304.8 wide and starts at x=0.
        ViewFactory.setFrame(freeX + (freeAreaW - freeW) / 2, 0, freeW, btnH, freeBatteryButton);

        //bottomBar==========================================
        float bottomBtnW = (w - btnH * 3) / 4;
        float fs = bottomBtnW / 2;
        ViewFactory.setFrame(fs, 0, bottomBtnW + btnH, btnH, shareButton);
        fs += (bottomBtnW + btnH);
        ViewFactory.setFrame(fs, 0, bottomBtnW + btnH, btnH, selectAllButton);
        fs += (bottomBtnW + btnH);
        ViewFactory.setFrame(fs, 0, bottomBtnW + btnH, btnH, deleteButton);

        // The grid runs to the bottom edge under the bottom bar; setSelectMode's bottom padding
        // keeps the items clear of it.
        ViewFactory.setFrame(0, btnH, w, h - btnH, recyclerView);
    }

    //==============================================================================================
    @Override
    public void onViewReady() {
        super.onViewReady();

        // The tab labels are set again here because the views may not exist yet when this runs.
        if (photoTab != null) photoTab.setText(getString(R.string.actalbum_photo));
        if (videoTab != null) videoTab.setText(getString(R.string.actalbum_video));


    }

    //==============================================================================================
    public final StorageVolume
    findAlbumByDate(
            String date,
            final List<StorageVolume> sections
    )
    {
        // Returns the first section whose title equals the date, or null for an empty date, a null
        // list or no match. The search is linear over the list.
        if (date == null || date.equals(""))
        {
            return null;
        }

        if (sections == null)
        {
            return null;
        }


        for (StorageVolume section : sections)
        {
            if (date.equals(section.getTitle()))
            {
                return section;
            }
        }

        return null;
    }

    //==============================================================================================
    public final int
    scanFolder(
            String folder,
            String label,
            final List<StorageVolume> sections,
            final String... exts)
    {
        // This method is called from the loader thread that onFirstShow starts. Holding the
        // fragment's lock means only one folder scan runs at a time.
        synchronized (this)
        {
            // Return codes: -1 for a null folder or list, -2 if the path does not exist, -3 if it
            // is not a directory, -4 if listing fails, and 0 when the scan completes.
            if (folder == null || sections == null)
            {
                return -1;
            }

            if (FileUtils.exists(folder) == false)
            {
                return -2;
            }

            File root = new File(folder);
            if (root.isDirectory() == false)
            {
                return -3;
            }

            File[] files = root.listFiles();
            if (files == null)
            {
                return -4;
            }

            // Only the folder's direct entries are checked; subfolders are not entered.
            // File.listFiles gives no ordering, so items and new sections come in listing order.
            for (File f : files)
            {
                if (ViewUtils.hasExtension(f.getName(), exts))
                {
                    String date = parseDateFromName(f.getName());
                    // Files whose names carry no date fall back to the folder label. With an empty
                    // label they are skipped.
                    if (date == null && TextUtils.isEmpty(label) == false)
                    {
                        date = label;
                    }

                    if (date != null)
                    {
                        boolean isNew = false;
                        // Sections are matched by title across every folder scanned into the same
                        // list. Undated files from two folders with the same label share one
                        // section, and an SD file with the same date as a phone file joins that
                        // date's section.
                        StorageVolume section = findAlbumByDate(date, sections);
                        if (section == null)
                        {
                            section = new StorageVolume(date, null);
                            isNew = true;
                        }
                        // MediaItem keeps the bare file name together with the folder it was found
                        // in.
                        section.addItem(new MediaItem(f.getName(), folder));

                        // A new section is appended only after it has received its first item, so
                        // the list holds no empty sections.
                        if (section.getItems().size() > 0)
                        {
                            if (isNew)
                            {
                                sections.add(section);
                            }
                        }
                    }
                }
            }

            return 0;
        }
    }

    //==============================================================================================
    public final int
    loadAllFolders(final List<StorageVolume> sections)
    {
        // Returns -1 without clearing the list when there is no list or no host activity.
        if (sections == null)
        {
            return -1;
        }

        if (hostActivity == null)
        {
            return -1;
        }

        {
            // The list is cleared first, so each call rebuilds it from scratch instead of adding
            // to earlier results.
            sections.clear();

            // scanFolder's return code is ignored, so a missing or unreadable folder just adds
            // nothing. All three folders accept the same image and video extensions.
            scanFolder(
                    FileUtils.getFolderPath(hostActivity, "MDrone PIC"),
                    "Album",
                    sections,
                    "jpg", "jpeg", "png", "mp4", "mov", "avi");

            scanFolder(
                    FileUtils.getFolderPath(hostActivity, "MDrone REC"),
                    "Album",
                    sections,
                    "jpg", "jpeg", "png", "mp4", "mov", "avi");

            // The SD folder uses its own label, so its undated files form a separate section from
            // the two phone folders.
            scanFolder(
                    FileUtils.getFolderPath(hostActivity, "MDrone SD"),
                    "SD Card",
                    sections,
                    "jpg", "jpeg", "png", "mp4", "mov", "avi");
        }


        return 0;
    }

    //==============================================================================================
    public final String parseDateFromName(String name) {
        // Returns null for a null or empty name, and for names whose last dot is not at index 17.
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        // names start with yyyyMMdd and have the extension dot at index 17
        int index = name.lastIndexOf(".");
        // For example, a 21-character name "ABCDEFGHxxxxxxxxx.jpg" has its dot at 17 and gives
        // "ABCD-EF-GH". A name of any other shape gives null, and scanFolder then uses the folder
        // label.
        if (name.length() > 8 && index == 17) {
            String year = name.substring(0, 4);
            String month = name.substring(4, 6);
            String day = name.substring(6, 8);
            return String.format(Locale.ENGLISH, "%s-%s-%s", year, month, day);
        }

        return null;
    }

    //==============================================================================================
    public final void setSelectMode(boolean select) {
        // The select button's selected state records the mode; onClick reads it to toggle.
        selectModeButton.setSel(select);

        float panelH = 0;
        // Without a panel callback the panel height stays 0, so leaving select mode removes the
        // bottom padding.
        if (panelCallback != null) {
            panelCallback.onPanelVisibilityChanged(select);
            panelH = panelCallback.getPanelHeight();
        }

        adapter.setSelectMode(select);
        // Tabs, back and SD toggles are disabled while selecting, so the filtered set and current
        // screen cannot change under a selection.
        photoTab.setIsEnable(!select);
        videoTab.setIsEnable(!select);
        backButton.setEnable(!select);
        sdCardButton.setEnable(!select);

        // Passing -1 counts as nothing selected, which disables share and delete until items are
        // picked.
        updateButtons(-1);
        bottomBar.setVisibility(select ? View.VISIBLE : View.GONE);
        // In select mode the padding matches the bottom bar. Otherwise it matches the host panel,
        // whose visibility was just flipped through the callback.
        recyclerView.setPadding(0, 0, 0, (int) (select ? bottomBarHeight : panelH));
    }

    //==============================================================================================
    public final void openPhotoItem(
            lxHfvAdapter adapter,
            lxHfvAdapter.MyItemViewHolder holder,
            StorageVolume storageVolume,
            int section, MediaItem item, int position)
    {
        // In select mode a tap toggles the item's selection and refreshes the share, delete and
        // select-all buttons instead of opening the viewer.
        if (adapter.isSelectMode())
        {
            item.selected ^= true;
            adapter.notifyDataSetChanged();
            updateButtons(adapter.countSelectedItems());
        }
        else
        {
            // If building the bundle throws, the viewer is still started, with whatever bundle
            // exists at that point.
            Bundle bundle = null;
            try
            {
                bundle = new Bundle();
                bundle.putString("eCurSelItem", item.filePath);//当前选择的项目
                // The viewer gets the tapped path plus the list from collectPaths. On return,
                // onActivityResult removes any paths it reports under "DelPaths".
                bundle.putSerializable("ePathListKey", this.adapter.collectPaths());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            ViewUtils.startForResult(hostActivity, ActPhoto.class, bundle, REQUEST_PHOTO);
        }
    }

    //==============================================================================================
    public final void selectTab(int tab) {
        // Repeating the current tab does nothing. currentTab starts at -1, so the first
        // selectTab(0) in onMainViewBound always runs.
        if (currentTab == tab) {
            return;
        }

        currentTab = tab;
        // Tab 0 is photos and tab 1 is videos; the same index is passed to the manager and to the
        // adapter filter.
        photoTab.setSel(tab == 0);
        videoTab.setSel(tab == 1);
        // setDownloadMode receives the tab index here: 0 for photos, 1 for videos. Hiding or leaving
        // the fragment passes -1 instead.
        manager.setDownloadMode(tab);

        boolean sdCard = sdCardButton.getSel();
        adapter.applyFilter(sdCardButton.getSel(), tab);
    }

    //==============================================================================================
    @Override
    public void onItemClick(
            lxHfvAdapter adapter,
            lxHfvAdapter.MyItemViewHolder holder,
            StorageVolume section, int sectionIndex, MediaItem item, int itemIndex)
    {
        String curFileName = section.getTitle();
        String curFilePath = item.fileName;

        // While the SD view is on, taps go to the SD-file handler, which can mark remote files.
        // Otherwise they use the local photo handler.
        if (sdCardButton.getSel()) {
            onItemClickInSelectMode(adapter, holder, section, sectionIndex, item, itemIndex);
        } else {
            openPhotoItem(adapter, holder, section, sectionIndex, item, itemIndex);
        }
    }

    //==============================================================================================
    public final void toggleSdCard(boolean select) {
        // Without the storage permission result of 1, the toggle is ignored and the button and
        // filter stay as they are.
        if (hostActivity.requestStoragePermission(true) != 1) {
            return;
        }

        //check sdcard
        BaseCamera.SdCardInfo info = manager.getSdCardInfo();
        // Turning the SD view on with the card offline shows the offline toast.
        if (select && !info.IsOnline) {
            ViewUtils.showToast(hostActivity, getString(R.string.SdOffLine));

        } else if (select && needFreeCheck) {
            // A negative value from requestSdFiles(3) keeps the SD view off. After one successful pass
            // this check is skipped until needFreeCheck is set true again when the fragment is
            // shown or bound.
            if (manager.requestSdFiles(3) < 0) {
                ViewUtils.showToast(hostActivity, getString(R.string.plsConnect));
                select = false;

            } else {
                //check free
                needFreeCheck = false;
                select = true;
            }
        }

        // The button's selected state is the SD-view flag that every applyFilter call reads.
        sdCardButton.setSel(select);
        adapter.applyFilter(sdCardButton.getSel(), currentTab);
    }

    //==============================================================================================
    public final void
    onItemClickInSelectMode(
            lxHfvAdapter adapter,
            lxHfvAdapter.MyItemViewHolder holder,
            StorageVolume storageVolume,
            int section, MediaItem item, int position)
    {
        // Select mode toggles the selection exactly as openPhotoItem does.
        if (adapter.isSelectMode()) {
            item.selected ^= true;
            adapter.notifyDataSetChanged();
            updateButtons(adapter.countSelectedItems());

        } else {
            // Items in state 2 open in the viewer like local files. States -1 and 0 are toggled
            // into each other, and the tile is rebound to show the new state.
            if (item.originalState == 2) {
                Bundle bundle = null;
                try {
                    bundle = new Bundle();
                    bundle.putString("eCurSelItem", item.filePath);//当前选择的项目
                    bundle.putSerializable("ePathListKey", this.adapter.collectPaths());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ViewUtils.startForResult(hostActivity, ActPhoto.class, bundle, REQUEST_PHOTO);
                return;

            } else if (item.originalState == -1) {
                // Moving from -1 to 0 needs an open camera connection and phone memory that is not
                // full. If either check fails, a toast is shown and the item stays at -1.
                if (!manager.isOpen()) {
                    ViewUtils.showToast(hostActivity, getString(R.string.plsConnect));
                    return;
                } else {
                    int phone = ViewUtils.getMemoryState(hostActivity, 0);
                    if (phone == 1) {
                        ViewUtils.showToast(hostActivity, getString(R.string.phoneMemoryIsFull));
                        return;
                    } else {
                        item.originalState = 0;
                    }
                }

            } else if (item.originalState == 0) {
                // Moving from 0 back to -1 needs no checks.
                item.originalState = -1;
            }

            holder.rebind();
        }
    }

    //==============================================================================================
    @Override
    public void onHeaderClick(
            lxHfvAdapter adapter,
            lxHfvAdapter.MyHeaderViewHolder holder,
            StorageVolume section, int sectionIndex)
    {
        String curFileName = section.getTitle();
    }

    //==============================================================================================
    @Override
    public void onResultCount(int count) {
        // The count passed in is replaced by the adapter's item count before the empty state is
        // updated.
        count = adapter.getItemCount();
        updateEmptyState(count);
    }

    //==============================================================================================
    public final void updateButtons(int selectCount) {
        // countAllItems decides whether select-all is usable, while the checked look compares the
        // selection with the visible (filtered) items only.
        int all = adapter.countAllItems();
        int visible = adapter.countVisibleItems();

        deleteButton.setEnable(selectCount > 0);
        shareButton.setEnable(selectCount > 0);

        selectAllButton.setEnable(all > 0);
        // The selected look means "all visible items are selected", so the next click on
        // select-all deselects them.
        selectAllButton.setSel(selectCount == visible);
        adapter.countAllItems();
    }

    //==============================================================================================
    public final void updateEmptyState(int count) {
        // With no items the empty image shows and select mode cannot be entered.
        emptyView.setVisibility(count < 1 ? View.VISIBLE : View.GONE);
        selectModeButton.setEnable(count > 0);
    }

    //==============================================================================================
    public final void hideFreeBanner(boolean show) {
        freeBatteryButton.setVisibility(View.GONE);
    }

    //==============================================================================================
    public final void updateSdCardState(boolean hasSdCard) {
        // The SD button is shown only when the caller reports a card and the camera connection is
        // open. Every caller passes manager.isLooping() as hasSdCard.
        boolean isOpen = manager.isOpen();

        sdCardButton.setVisibility((hasSdCard && isOpen) ? View.VISIBLE : View.GONE);
        // The download mode is -1 while the panel is hidden, and otherwise follows the photo tab:
        // 0 for photos, 1 for videos.
        manager.setDownloadMode(isPanelHidden() ? -1 : (photoTab.isChecked() ? 0 : 1));
    }

    //==============================================================================================
    public final void shareFile() {
        // Does nothing with an empty selection. The chooser result returns as REQUEST_CHOOSER,
        // which ends select mode.
        List<String> items = adapter.collectSelectedPaths();
        if (items == null || items.size() <= 0) {
            return;
        }

        // Photos and videos go through separate share calls with their own chooser titles. Any
        // other tab value shares nothing.
        if (currentTab == 0) {
            int r = ViewUtils.shareImages(hostActivity, items, getString(R.string.AlbumChooserTitle_ShareImg), REQUEST_CHOOSER);
            LogUtil.log(TAG, "onShareFile image: %d,  %d", r, items.size());

        } else if (currentTab == 1) {
            int r = ViewUtils.shareVideos(hostActivity, items, getString(R.string.AlbumChooserTitle_ShareRec), REQUEST_CHOOSER);
            LogUtil.log(TAG, "onShareFile image: %d,  %d", r, items.size());
        }
    }

    //==============================================================================================
    @Override
    public void onFrameList(BaseCamera camera, List<StorageVolume> list) {
        // The camera's list becomes the adapter's filtered sections; applyFilter is run again so
        // the current SD and tab state takes effect.
        adapter.setFilteredSections(list);
        adapter.applyFilter(sdCardButton.getSel(), currentTab);
    }

    //==============================================================================================
    @Override
    public void onStatus(
            BaseCamera camera,
            lxAVPlayer.Ste ste)
    {

    }

    //==============================================================================================
    @Override
    public void onStateChange(
            BaseCamera camera,
            BaseCamera.ProgressState state)
    {
        // On disconnect the SD view is switched off and the filter reapplied, so the grid drops
        // back to local files before the SD button is re-evaluated.
        if (state == BaseCamera.ProgressState.Dis) {
            if (sdCardButton.getSel()) {
                sdCardButton.setSel(false);
                adapter.applyFilter(sdCardButton.getSel(), currentTab);
            }

            updateSdCardState(manager.isLooping());

        } else if (state == BaseCamera.ProgressState.Ed) {
            // On the other handled state only the SD button's visibility and the download mode are
            // refreshed.
            updateSdCardState(manager.isLooping());
        }
    }

    //==============================================================================================
    @Override
    public void onSdkChanged(SdkManager.SdkType type) {
        updateSdCardState(manager.isLooping());
    }

    //==============================================================================================
    @Override
    public void onFirstShow() {
        // Without a load view, no scan is started.
        lxLoadView loadView = hostActivity.getLoadView();
        if (loadView == null) {
            return;
        }

        // The loading view times out after 5000 ms with a toast. The scan still continues and
        // hides the view when it finishes.
        loadView.show(getString(R.string.actalbum_loading), 5 * 1000, new lxLoadView.LoadTimeoutListener() {
            @Override
            public void onTimeout(final lxLoadView view) {
                ViewUtils.showToast(hostActivity, getString(R.string.actalbum_loadtimeout));
            }
        });

        // Scanning runs off the UI thread into a list of its own. albumItems, which the adapter
        // filters, takes the result only inside the runOnUiThread block.
        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Skips the scan if the fragment has lost its host or has no adapter yet.
                        if (hostActivity == null || adapter == null) {
                            return;
                        }

                        final List<StorageVolume> scanned = new ArrayList<>();
                        loadAllFolders(scanned);
                        // Adapter and view updates must happen on the UI thread, so the scanned
                        // list is handed over there.
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (albumItems) {
                                    albumItems.clear();
                                    albumItems.addAll(scanned);
                                }

                                // If the load view is gone by then, albumItems is already replaced
                                // but the adapter is not refreshed.
                                lxLoadView loadView = hostActivity.getLoadView();
                                if (loadView == null) {
                                    return;
                                }

                                loadView.hide();
                                // After the new default sections are set, the filter is reapplied
                                // with the current SD and tab state. Then select mode is reset and
                                // the empty view updated.
                                adapter.setDefaultSections(albumItems);
                                adapter.applyFilter(sdCardButton.getSel(), currentTab);

                                //更新状态
                                setSelectMode(false);
                                // Uses the post-filter item count, so a tab with no matching files
                                // shows the empty image.
                                updateEmptyState(adapter.getItemCount());
                            }
                        });
                    }
                }
        );
        // Each call starts a new thread; this method runs on bind and on every show, so each
        // showing rescans the folders.
        thread.start();
    }

    //==============================================================================================
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding turns the SD view off so the fragment shows local files when it returns.
        if (hidden) {
            sdCardButton.setSel(false);
            resetState();

        } else {
            // Showing rescans local folders and forces a new SD file request on the next SD
            // toggle.
            onFirstShow();
            needFreeCheck = true;//状态变化，重新检查

            updateSdCardState(manager.isLooping());
        }

        // Listeners are attached only while visible, so camera callbacks never update views of a
        // hidden fragment.
        manager.frameListListener = hidden ? null : this;
        manager.playerListener = hidden ? null : this;
        // -1 stops downloads while hidden. When visible, the mode follows the photo tab, as in
        // updateSdCardState.
        manager.setDownloadMode(hidden ? -1 : (photoTab.isChecked() ? 0 : 1));

        super.onHiddenChanged(hidden);
    }

    //==============================================================================================
    @Override
    public void onPause() {
        // Detaches from the manager while paused; onResume reattaches if the fragment is not
        // hidden.
        manager.frameListListener = null;
        manager.playerListener = null;
        super.onPause();
    }

    //==============================================================================================
    @Override
    public void onResume() {
        super.onResume();

        // These are the tap and send counters that the banner's click handler increments.
        int freeCount = (int) PrefsStore.get(hostActivity, KEY_FREE_COUNT, 0);
        int sendCount = (int) PrefsStore.get(hostActivity, KEY_FREE_SEND, 0);
        hideFreeBanner(!(freeBatteryButton.userData == 0 || freeCount >= MAX_FREE_COUNT || sendCount >= MAX_FREE_SEND_COUNT));
        //重新绑定
        if (!isHidden()) {
            // Reattaches only when visible, matching onHiddenChanged, and starts the manager if no
            // connection is open.
            manager.frameListListener = this;
            manager.playerListener = this;

            boolean connect = manager.isOpen();
            if (!connect) {
                manager.start();
            }
        }

        // Refreshes the SD button and reapplies the filter, since the connection may have changed
        // while paused.
        updateSdCardState(manager.isLooping());

        adapter.applyFilter(sdCardButton.getSel(), currentTab);
    }

    //==============================================================================================
    @Override
    public void onDestroyView() {
        // The adapter's refresh thread ends with the list it refreshes.
        if (adapter != null) adapter.running = false;
        super.onDestroyView();
    }

    //==================================================================================================================
    @Override
    public void onMainViewBound(ViewGroup viewParent) {
        // Portrait is taken to be the fragment at stack index 0; layout colors, icons and grid
        // columns all follow this flag.
        isPortrait = (indexOfStack == 0);
        needFreeCheck = true;
        parentView = viewParent;

        //top view======================
        {
            // Children are added in this order, and later ones draw on top: top bar, grid, bottom
            // bar, empty image, and finally the banner, which sits above the top bar.
            topBar = ViewFactory.addLayout(hostActivity, viewParent, 0);

            //recyclerView============================
            recyclerView = new RecyclerView(hostActivity);
            viewParent.addView(recyclerView);
            {
                // Portrait uses 4 columns and landscape 6. The header text color matches the
                // orientation's background.
                int spanCount = isPortrait ? 4 : 6;
                float spacing = 0.0f;
                adapter = new lxHfvAdapter(
                        hostActivity,
                        recyclerView,
                        spanCount,
                        spacing,
                        isPortrait ? 0xFF333333 : 0xFFFFFFFF,
                        this, this);
                recyclerView.setHasFixedSize(true);
                GridLayoutManager layoutManager = new GridLayoutManager(
                        hostActivity,
                        adapter.getSpanCount()
                );
                // SectionedSpanSizeLookup lets section headers span the whole row while items take
                // one column each.
                layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(adapter, layoutManager));
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
            }

            bottomBar = ViewFactory.addLayout(hostActivity, viewParent, 0);
            emptyView = ViewFactory.addImage(
                    hostActivity, viewParent,
                    R.mipmap.album_empty,
                    true);

            //layout button()
            backButton = ViewFactory.addButton(
                    hostActivity,
                    topBar,
                    false,
                    isPortrait ? R.mipmap.returnbtn_nor : R.mipmap.returnbtn_hig,
                    R.mipmap.returnbtn_sel, this);

            sdCardButton = ViewFactory.addButton(
                    hostActivity,
                    topBar,
                    false,
                    R.mipmap.albumsdcar_nor, R.mipmap.albumsdcar_sel, this);

            selectModeButton = ViewFactory.addButton(
                    hostActivity,
                    topBar,
                    false,
                    isPortrait ? R.mipmap.albummoder_nor : R.mipmap.albummoder_per,
                    R.mipmap.albummoder_sel, this);


            photoTab = ViewFactory.addLineButton(hostActivity, topBar, getString(R.string.actalbum_photo), this);
            videoTab = ViewFactory.addLineButton(hostActivity, topBar, getString(R.string.actalbum_video), this);

            //layout bottom button
            shareButton = ViewFactory.addButton(
                    hostActivity, bottomBar,
                    false,
                    isPortrait ? R.mipmap.albumshare_nor : R.mipmap.albumshare_pre,
                    R.mipmap.albumshare_sel, this);

            selectAllButton = ViewFactory.addButton(
                    hostActivity, bottomBar,
                    false,
                    isPortrait ? R.mipmap.albumallsel_nor : R.mipmap.albumallsel_pre,
                    R.mipmap.albumallsel_sel, this);

            deleteButton = ViewFactory.addButton(
                    hostActivity, bottomBar,
                    false,
                    isPortrait ? R.mipmap.albumdel_nor : R.mipmap.albumdel_pre,
                    R.mipmap.albumdel_sel, this);
            // Makes the bottom bar take touches, so taps between its buttons do not reach the grid
            // below.
            bottomBar.setClickable(true);

            // init
            sdCardButton.setVisibility(View.GONE);

            //free battery
            {
                // Picks the banner by system language: English, then German, and any other
                // language gets the Japanese image.
                boolean eng = false;
                boolean jap = false;
                boolean ger = false;
                String lan = Locale.getDefault().getLanguage();
                if (!TextUtils.isEmpty(lan)) {
                    eng = lan.startsWith(Locale.ENGLISH.getLanguage());
                }
                if (!TextUtils.isEmpty(lan)) {
                    ger = lan.startsWith(Locale.GERMAN.getLanguage());
                }
                if (!TextUtils.isEmpty(lan)) {
                    jap = lan.startsWith(Locale.JAPANESE.getLanguage());
                }

                int normal = eng
                        ? R.mipmap.freebattery_en_nor
                        : (ger ? R.mipmap.freebattery_de_nor : R.mipmap.freebattery_jp_nor);
                int active = eng
                        ? R.mipmap.freebattery_en_sel
                        : (ger ? R.mipmap.freebattery_de_sel : R.mipmap.freebattery_jp_sel);

                freeBatteryButton = ViewFactory.addButton(hostActivity, viewParent, false, normal, active, this);
                freeBatteryButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // userData selects the email text in onClick: 1 English, 2 Japanese, 3 German, and
                // 0 for any other language, which leaves all texts null.
                freeBatteryButton.userData = eng ? 1 : (jap ? 2 : (ger ? 3 : 0));
            }

            // Initial state: empty view from the current count, the photo tab selected, select
            // mode off, and then the first folder scan.
            updateEmptyState(adapter.getItemCount());
            selectTab(0);
            setSelectMode(false);
            onFirstShow();
        }
    }

    //==============================================================================================
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The superclass call runs first, then the two request codes this fragment starts are
        // handled.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PHOTO) {
            // A null intent passes null paths to the adapter.
            String[] paths = data != null ? data.getStringArrayExtra("DelPaths") : null;
            if (adapter != null)
            {
                adapter.removeItemsNamed(hostActivity, paths);
            }
        }

        else if (requestCode == REQUEST_CHOOSER) {
            // After the share chooser returns, selection mode ends whatever the result code was.
            setSelectMode(false);
        }

    }

    //==============================================================================================
    public int sendEmail(String address, String title, String text)
    {
        // Returns -1 if any argument is empty, 0 once the chooser starts, and -2 if building or
        // starting the intent throws.
        int r = -1;
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(text))
        {
            try
            {
                /* 创建Intent */
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                /* 设置邮件格式 */
                emailIntent.setType("plain/text");
                /* 设置邮件默认地址 */
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                /* 设置邮件默认标题 */
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                /* 设置要默认发送的内容 */
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                /* 调用系统的邮件系统 */
                startActivity(Intent.createChooser(emailIntent, "E-Mail"));
                // 0 only means the chooser was started; it does not mean the mail was sent.
                r = 0;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                r = -2;
            }
        }

        return r;
    }

    //==============================================================================================
    @Override
    public void onClick(View v) {
        // Back clears the download mode before finishing the host activity.
        if (v == backButton) {
            if (hostActivity != null) {
                manager.setDownloadMode(-1);
                resetState();
                hostActivity.finish();
            }


        } else if (v == sdCardButton) {
            // Each toggle flips the SD-view state; toggleSdCard decides whether the new state
            // sticks.
            toggleSdCard(!sdCardButton.getSel());

        } else if (v == selectModeButton) {
            setSelectMode(!selectModeButton.getSel());

        } else if (v == photoTab) {
            selectTab(0);

        } else if (v == videoTab) {
            selectTab(1);

        } else if (v == shareButton) {
            shareFile();

        } else if (v == selectAllButton) {
            // Selects or clears all, based on the button's current look, then recounts the
            // selection for the buttons.
            adapter.setAllSelected(!selectAllButton.getSel());
            updateButtons(adapter.countSelectedItems());

        } else if (v == deleteButton) {
            // Deleting always goes through a confirmation dialog. On Ok the adapter reloads its
            // items, the completion toast shows, and select mode ends.
            lxPromitView promitView = hostActivity.getPromitView();
            if (promitView != null) {
                promitView.show(
                        getString(R.string.promitview_title),
                        getString(R.string.promitview_MakeSureDelFile),
                        getString(R.string.promitview_cancel),
                        getString(R.string.promitview_determine),
                        0, new lxPromitView.OnPromitListener() {
                            @Override
                            public void onButtonClick(lxPromitView dialog, lxPromitView.ButtonType ret) {
                                if (ret == lxPromitView.ButtonType.Ok) {
                                    //删除文件
                                    adapter.reloadItems(hostActivity);
                                    dialog.dismiss();
                                    ViewUtils.showToast(hostActivity, getString(R.string.showMsg_delComplete));
                                    setSelectMode(false);
                                }
                            }

                            @Override
                            public void onTextViewCreated(final lxPromitView dialog, TextView tv) {
                            }
                        }
                );
            }
        } else if (v == freeBatteryButton) {
            // The texts come from the language code stored in userData at bind time.
            int type = freeBatteryButton.userData;
            String mail = null, title = null, content = null, message = null, cancel = null, ok = null;
            switch (type) {
                case 1:
                    mail = "battery@vendor.example";
                    message = "To CLAIM it,send \"Get $20 Refund\" to us";
                    cancel = "CANCEL";
                    ok = "OK";
                    title = "Get $20 Refund";
                    content = "We are glad that you choose our product. To Claim your $20 Gift Card please send this email to us!";
                    break;
                case 2:
                    mail = "battery-jp@vendor.example";
                    message = "メールを送信して、無料でバッテリーをもらう";
                    cancel = "いいえ";
                    ok = "はい";
                    title = "バッテリー無料";
                    content = "無料でバッテリーをもらう";
                    break;
                case 3:
                    mail = "battery@vendor.example";
                    message = "Um Rückerstattung zu erhalten, senden Sie uns bitte die Information 20€ Rückerstattung erhalten.";
                    cancel = "NEIN";
                    ok = "JA";
                    title = "20€ erhalten";
                    content = "Wir freuen uns sehr, dass Sie sich für unsere Produkte entscheiden. Um die Geschenkkarte im Wert von 20€ zu erhalten, senden Sie uns bitte diese E-Mail!";
                    break;
            }

            lxPromitView promitView = hostActivity.getPromitView();
            if (promitView != null) {
                // Each tap that shows the dialog adds one to the stored tap count; at
                // MAX_FREE_COUNT the banner is hidden.
                int freeCount = (int) PrefsStore.get(hostActivity, KEY_FREE_COUNT, 0);
                PrefsStore.put(hostActivity, KEY_FREE_COUNT, ++freeCount);
                if (freeCount >= MAX_FREE_COUNT) {
                    hideFreeBanner(false);
                }

                // The chosen texts are copied into final locals so the dialog listener can use
                // them.
                final String mailto = mail;
                final String titleMail = title;
                final String contentMail = content;
                promitView.show(
                        null,
                        message,
                        cancel, ok, -1, new lxPromitView.OnPromitListener() {
                            @Override
                            public void onButtonClick(lxPromitView dialog, lxPromitView.ButtonType ret) {
                                // Only Ok adds to the stored send count (the banner is hidden at
                                // MAX_FREE_SEND_COUNT), dismisses the dialog and starts the email
                                // chooser; cancel does nothing.
                                if (ret == lxPromitView.ButtonType.Ok) {//send
                                    int sendCount = (int) PrefsStore.get(hostActivity, KEY_FREE_SEND, 0);
                                    PrefsStore.put(hostActivity, KEY_FREE_SEND, ++sendCount);
                                    if (sendCount >= MAX_FREE_SEND_COUNT) {
                                        hideFreeBanner(false);
                                    }

                                    dialog.dismiss();
                                    //弹出邮件对话框
                                    sendEmail(mailto, titleMail, contentMail);
                                }
                            }

                            @Override
                            public void onTextViewCreated(final lxPromitView dialog, TextView tv) {
                            }
                        }
                );
            }
        }
    }

}
