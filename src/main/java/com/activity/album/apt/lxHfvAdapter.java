/*
 * Shows media items in a grid grouped into sections, with a header and a footer per section, a
 * multi-select mode and filtering by item flags. The caller supplies two source lists, a default
 * one and a filtered one. applyFilter picks one of them and runs ItemFilter, which builds a result
 * list on a worker thread and then copies it into sections, the list the grid reads. Edits such as
 * removing items or deleting selected ones change the source list and then re-run the filter. A
 * polling thread started in the constructor posts refreshVisibleViews to the main thread, so items
 * that report themselves dirty are redrawn in place.
 */
package com.activity.album.apt;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mjx.mdrone.R;
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import unnamed.LogUtil;
import unnamed.MediaItem;
import unnamed.StorageVolume;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

/**
 * 分组显示媒体项的适配器，支持多选和按类型过滤
 */
public class lxHfvAdapter extends SectionedRecyclerViewAdapter<lxHfvAdapter.MyHeaderViewHolder,
        lxHfvAdapter.MyItemViewHolder, lxHfvAdapter.MyFooterViewHolder> implements Filterable
{
    public final static String TAG = "lxHfvAdapter";

    /**
     * Receives the number of sections shown, once after each filter result is published.
     */
    public static interface ResultCountListener
    {
        public void onResultCount(int count);
    }

    /**
     * 定义Item点击回调类
     */
    public static interface ItemClickListener
    {
        /**
         * Fires only for items whose isSelectable(selectMode) held at the last bind, because
         * bindItem detaches the click listener otherwise.
         */
        public void onItemClick(lxHfvAdapter ha, MyItemViewHolder vh, StorageVolume header, int headIndex, MediaItem item, int itemIndex);

        public void onHeaderClick(lxHfvAdapter ha, MyHeaderViewHolder vh, StorageVolume header, int headIndex);
    }

    /**
     * 定义Item中的内视图（Cell）类
     */
    public class MyItemViewHolder extends RecyclerView.ViewHolder
    {
        public SimpleDraweeView image;
        public TextView titleView;
        public FrameLayout mainView = null;
        /**
         * The MediaItem from the last bind; refreshVisibleViews reads it to find dirty items, and
         * rebind redraws from it.
         */
        public MediaItem item = null;
        public ImageView selectIcon = null;
        /**
         * Section, section index and item index are copied from the last onBindItemViewHolder
         * call; the click callback uses its own captured copies.
         */
        public StorageVolume section = null;
        public int sectionIndex = -1;
        public int itemIndex = -1;
        /**
         * Set on every bind, but attached to the image only while the item is selectable.
         */
        public View.OnClickListener clickListener = null;

        public MyItemViewHolder(View view, ViewGroup parent)
        {
            super(view);

            mainView = view.findViewById(R.id.main_view);
            image = view.findViewById(R.id.item_fresco);
            titleView = view.findViewById(R.id.item_tv_title);
            selectIcon = view.findViewById(R.id.item_sel_image);

            // The parent must already be laid out, because getWidth returns 0 before layout and
            // every size computed below would then be 0.
            int pageWidth = parent.getWidth();
            // Cell size comes from the parent width: ItemGap is the gap on each side of
            // a cell, and what remains is split across spanCount columns. With a width of 1080, an
            // itemSizeRatio of 0.01 and 4 columns, the gap is 10.8 and each cell is (1080 - 86.4)
            // / 4 = 248.4 square.
            float ItemGap = pageWidth * itemSizeRatio;
            float ItemWidth = (pageWidth - ItemGap * spanCount * 2) / spanCount;


            // The margin is 2.5% of the cell and the icon is 20% of it; for a 248.4 cell that
            // gives about 6.2 and 49.7. The title bar reuses the icon height.
            float iconMarginSize = ItemWidth * 0.025f;
            float iconSize = ItemWidth * 0.1f * 2;
            float textBoxHeight = iconSize;

            ViewFactory.setSize(ItemWidth, ItemWidth, view);
            // The image is inset by one margin on every side, so each of its sides is the cell
            // size minus two margins.
            ViewFactory.setBounds(
                    iconMarginSize,
                    iconMarginSize,
                    ItemWidth - 2 * iconMarginSize,
                    ItemWidth - 2 * iconMarginSize,
                    image
            );
            // The selection icon sits in the top-right corner with no margin.
            ViewFactory.setBounds(
                    ItemWidth - iconSize,
                    0,
                    iconSize,
                    iconSize,
                    selectIcon
            );

            // The title bar spans the inner width; its top is at cell minus icon minus margin, so
            // its bottom edge ends one margin above the bottom of the cell.
            ViewFactory.setBounds(
                    iconMarginSize,
                    (ItemWidth - iconSize - iconMarginSize),
                    ItemWidth - 2 * iconMarginSize,
                    textBoxHeight,
                    titleView
            );

        }

        /**
         * Called by refreshVisibleViews after consumeUpdate, so a changed item is redrawn without
         * a full adapter refresh.
         */
        public void rebind()
        {
            bindItem(item);
        }

        /**
         * Progress text, background and text colour come from the holder's item field, while the
         * selection icon and image path come from the argument; both callers pass that same stored
         * item. Local items get a transparent title background and all others get a translucent
         * black one.
         */
        public final void bindItem(final MediaItem stateItem)
        {
            MediaItem item = this.item;

            String state = item.getProgressText();
            titleView.setText(state);
            titleView.setBackgroundColor(item.local ? 0x0 : 0x88000000);
            titleView.setTextColor(item.getStateColor());

            selectIcon.setImageResource(stateItem.selected ? R.mipmap.agreeproject_sel : R.mipmap.agreeproject_nor);
            selectIcon.setVisibility(selectMode ? View.VISIBLE : View.GONE);

            Uri picUri = Uri.parse("file://" + stateItem.getPlayPath());

            // When resizeWidth is 0 the request is the plain URI's, and Fresco loads it at full
            // size. Otherwise the decode is capped at resizeWidth x resizeHeight.
            ImageRequest request = (resizeWidth != 0)
                    ? ImageRequestBuilder.newBuilderWithSource(picUri)
                    .setResizeOptions(new ResizeOptions((int) resizeWidth, (int) resizeHeight))
                    .build() : ImageRequest.fromUri(picUri);

            // Passing the old controller lets Fresco reuse it when a recycled holder is rebound;
            // animated images start playing on their own.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(picUri)
                    .setImageRequest(request)
                    .setOldController(image.getController())
                    .setAutoPlayAnimations(true)
                    .build();

            image.setController(controller);

            // Items that are not selectable in the current mode are dimmed to 30% and lose their
            // click listener.
            boolean ready = item.isSelectable(selectMode);

            mainView.setAlpha(ready ? 1.0f : 0.3f);
            image.setOnClickListener(ready ? clickListener : null);
        }

        /**
         * Only the item assignment is done under the holder's lock; the other fields are written
         * without it before the redraw.
         */
        public void bind(StorageVolume ep, MediaItem item, int section, int item_index, View.OnClickListener listener)
        {
            synchronized (this)
            {
                this.item = item;
            }
            this.section = ep;
            this.sectionIndex = section;
            this.itemIndex = item_index;
            this.clickListener = listener;
            bindItem(item);
        }

    }

    /**
     * 定义Header的内视图类
     */
    public class MyHeaderViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleView;

        public MyHeaderViewHolder(View view)
        {
            super(view);
            titleView = view.findViewById(R.id.item_header_title);
            // The colour is read once when the holder is built, so a holder created earlier keeps
            // the colour it got at that point.
            titleView.setTextColor(headerTextColor);
        }
    }

    /**
     * 定义Footer内视图类
     */
    public class MyFooterViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleView;

        public MyFooterViewHolder(View view)
        {
            super(view);
            titleView = view.findViewById(R.id.item_footer_title);
        }
    }

    /**
     * The list the grid reads. It is final so it can serve as a lock, and only publishResults
     * replaces its contents.
     */
    public final List<StorageVolume> sections = new ArrayList<>();
    /**
     * Source lists set by the caller. Either may be null, in which case selectSections returns
     * null and removeItemsNamed and reloadItems stop early.
     */
    public List<StorageVolume> defaultSections = null;
    public List<StorageVolume> filteredSections = null;
    public ItemClickListener listener = null;
    public RecyclerView recyclerView = null;
    public ResultCountListener resultListener;
    public Context context;
    /**
     * The polling thread loops while this is true; once it is false the thread ends after its
     * current 20 ms sleep.
     */
    public boolean running = true;

    /**
     * Built without a Looper argument, so it posts to the thread that constructs the adapter; the
     * adapter must be created on the main thread for the refresh to touch views safely.
     */
    public Handler mainHandler = new Handler();

    public int spanCount = 1; //一行的Cell个数

    public float itemSizeRatio = 0f;
    public int headerTextColor = 0xFF333333;
    /**
     * A resizeWidth of 0 makes bindItem request images at full size.
     */
    public float resizeWidth = 1080;
    public float resizeHeight = 300;
    public boolean selectMode = false;

    /**
     * -1 means no type filtering; ItemFilter gives 0 and 1 special meaning.
     */
    public int filterType = -1;
    public boolean filterMode = false;

    //创建新的Adapter
    public lxHfvAdapter(
            Context c,
                                RecyclerView rv,
                                int spnum,
                                float isRatio,
                                int hTextColor,
                                ResultCountListener resultListener,
                                ItemClickListener ls)
    {
        super();
        context = c;
        recyclerView = rv;
        this.resultListener = resultListener;
        // Clamped to at least 1, so the cell-size division by spanCount never divides by zero.
        spanCount = Math.max(spnum, 1);
        itemSizeRatio = isRatio;

        listener = ls;
        headerTextColor = hTextColor;

        // 后台线程定时在主线程刷新可见项
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The thread wakes every 20 ms but posts at most one refresh per 100 ms. Because
                // lastUpdateTime starts at 0, the first post happens after the first sleep. An
                // interrupt ends the thread.
                long lastUpdateTime = 0;
                while (running)
                {
                    try
                    {
                        Thread.sleep(20);
                    } catch (Exception e)
                    {
                        return;
                    }

                    long now = System.currentTimeMillis();

                    if(now - lastUpdateTime > 100)
                    {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshVisibleViews();
                            }
                        });
                        lastUpdateTime = now;
                    }

                }

            }
        }).start();
    }

    /**
     * Only attached children are walked, found through the tag that onCreateItemViewHolder sets.
     * consumeUpdate runs before rebind, so the next tick does not redraw the same item again.
     */
    public void refreshVisibleViews()
    {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child != null && child.getTag() instanceof MyItemViewHolder) {
                    MyItemViewHolder vh = (MyItemViewHolder) child.getTag();
                    if (vh.item != null && vh.item.isDirty()) {
                        vh.item.consumeUpdate();
                        vh.rebind();
                    }
                }

            }
        }
    }

    /**
     * Works on the source list for the current mode, not on the displayed copy, and then
     * re-filters so the grid picks up the change.
     */
    public void removeItemsNamed(@NonNull Context c, String[] names)
    {

        List<StorageVolume> secs = selectSections(filterMode);
        if (secs != null && names != null) synchronized (secs) {
            Iterator<StorageVolume> it = secs.iterator();
            while (it.hasNext()) {
                StorageVolume s = it.next();
                s.removeItems(c, names);
                // A section left with no items is dropped from the source list, so no empty header
                // remains.
                if (s.getItems().size() == 0) it.remove();
            }
        }
        else
        {
            // A null source list or a null name array returns without re-filtering.
            return;
        }

        applyFilter(filterMode, filterType);
    }

    public void reloadItems(@NonNull Context c)
    {
        List<StorageVolume> secs = selectSections(filterMode);
        if(secs == null) return;
        synchronized (secs) {
            for (StorageVolume s : secs) {
                List<StorageVolume> others = filteredSections;
                // The filtered list is passed as the extra argument, except when it is the very
                // list being walked, in which case null is passed.
                if (secs == others) others = null;
                s.deleteSelected(c, others);
            }
        }

        applyFilter(filterMode, filterType);
    }

    /**
     * Counts over the displayed sections, only items selectable under the current mode.
     */
    public int countVisibleItems()
    {
        int count = 0;
        Iterator<StorageVolume> it = sections.iterator();
        while (it.hasNext()) {
            StorageVolume s = it.next();
            for (MediaItem i : s.getItems())
                if (i.isSelectable(selectMode)) count++;
        }

        return count;
    }

    public int getSpanCount()
    {
        return spanCount;
    }


    public float getItemSizeRatio()
    {
        return itemSizeRatio;
    }

    public int countAllItems()
    {
        int count = 0;
        Iterator<StorageVolume> it = sections.iterator();
        while (it.hasNext()) {
            StorageVolume s = it.next();
            count += s.getItems().size();
        }

        return count;
    }

    /**
     * Built under the sections lock, so a publishResults running at the same time cannot clear the
     * list halfway through; with no sections it returns an empty array.
     */
    public String[] collectPaths()
    {
        List res = new ArrayList();
        synchronized (sections)
        {
            Iterator<StorageVolume> it = sections.iterator();
            while (it.hasNext()) {
                StorageVolume s = it.next();
                s.collectPaths(res);
            }
        }

        return (String[]) res.toArray(new String[0]);
    }

    /**
     * Unlike countVisibleItems, this counts every selected item whether or not it is selectable
     * now.
     */
    public int countSelectedItems()
    {
        int count = 0;
        Iterator<StorageVolume> it = sections.iterator();
        while (it.hasNext()) {
            StorageVolume s = it.next();
            for (MediaItem i : s.getItems())
                if (i.selected) count++;
        }

        return count;
    }

    public List<String> collectSelectedPaths()
    {
        ArrayList<String> paths = new ArrayList<String>();
        Iterator<StorageVolume> it = sections.iterator();
        while (it.hasNext()) {
            StorageVolume s = it.next();
            s.collectSelectedPaths(paths);
        }

        return paths;
    }

    /**
     * Returns the filtered source list when the mode is true and the default one otherwise.
     */
    public List<StorageVolume> selectSections(boolean filterMode)
    {
        return filterMode ? filteredSections : defaultSections;
    }

    public boolean isSelectMode() { return selectMode;}

    /**
     * Every section gets a footer, which shows the section's footer text.
     */
    @Override
    public boolean hasFooterInSection(int section)
    {
        return true;
    }

    /**
     * The section index must be valid for sections.
     */
    @Override
    public int getItemCountForSection(int section)
    {
        StorageVolume ep = sections.get(section);
        return ep.getItems().size();
    }

    @Override
    public int getSectionCount()
    {
        return sections.size();
    }

    @Override
    public MyHeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType)
    {
        // Headers span the full parent width at a fixed height of 100.
        View view = LayoutInflater.from(context).inflate(R.layout.item_rv_header, parent, false);
        ViewFactory.setBounds(
                0,
                0,
                parent.getWidth(),
                100,
                view
        );
        return new MyHeaderViewHolder(view);
    }

    @Override
    public MyItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.item_rv_content, parent, false);
        MyItemViewHolder vh = new MyItemViewHolder(view, parent);
        // The tag is what refreshVisibleViews uses to get back from a child view to its holder.
        view.setTag(vh);

        return vh;
    }

    @Override
    public MyFooterViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.item_rv_footer, parent, false);
        return new MyFooterViewHolder(view);
    }


    @Override
    public void onBindSectionHeaderViewHolder(final MyHeaderViewHolder holder, int sec)
    {
        // The header and its index are captured at bind time, so a click reports the values from
        // that bind.
        final StorageVolume header = sections.get(sec);
        if(header == null) return;
        final int headIndex = sec;
        holder.titleView.setText(header.getTitle());

        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null) listener.onHeaderClick(lxHfvAdapter.this, holder, header, headIndex);
            }
        });
    }

    @Override
    public void onBindSectionFooterViewHolder(MyFooterViewHolder holder, int section)
    {
        final StorageVolume header = sections.get(section);
        if(header == null) return;
        holder.titleView.setText(header.getFooterText());
    }

    @Override
    public void onBindItemViewHolder(final MyItemViewHolder holder, final int sec, final int itemPosition)
    {
        final StorageVolume headerSection = sections.get(sec);
        if(headerSection == null) return;
        final MediaItem item = headerSection.getItems().get(itemPosition);

        holder.bind(headerSection, item, sec, itemPosition,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                            listener.onItemClick(lxHfvAdapter.this, holder,headerSection,sec,item,itemPosition);
                    }
                });
    }

    /**
     * Entering select mode clears the selection of every selectable item, re-sorts and redraws;
     * leaving it only redraws and keeps the selected flags.
     */
    public void setSelectMode(boolean mode)
    {
        selectMode = mode;
        if(mode)
            setAllSelected(false);
        else
            notifyDataSetChanged();
    }

    public void setResultListener(ResultCountListener l)
    {
        resultListener = l;
    }

    public void setHeaderTextColor(int color)
    {
        headerTextColor = color;
        notifyDataSetChanged();
    }

    public void setDefaultSections(List<StorageVolume> sections)
    {
        this.defaultSections = sections;
    }

    public void setFilteredSections(List<StorageVolume> sections)
    {
        this.filteredSections = sections;
    }

    /**
     * Only items selectable under the current mode change. Sections and items are then re-sorted
     * before the redraw.
     */
    public void setAllSelected(boolean sel)
    {
        Iterator<StorageVolume> it = sections.iterator();
        while (it.hasNext()) {
            StorageVolume s = it.next();
            for(MediaItem item:s.getItems())
            {
                if(item.isSelectable(selectMode))
                item.selected = sel;
            }
        }
        sortSections();
        notifyDataSetChanged();
    }

    /**
     * Both lists are sorted in natural order, so StorageVolume and MediaItem must be Comparable;
     * the sections lock keeps publishResults from refilling the list during the sort.
     */
    public void sortSections()
    {
        synchronized (sections)
        {
            Collections.sort(sections);
            Iterator<StorageVolume> it = sections.iterator();
            while (it.hasNext()) {
                StorageVolume ss = it.next();
                Collections.sort(ss.getItems());
            }

        }
    }

    public ItemFilter filter = null;

    /**
     * Distinct bit values 1, 2, 16 and 32, so they can be combined with OR.
     */
    public final static int MODE_SELECTED = 1;
    public final static int MODE_FLAGGED = 1<<1;
    public final static int MODE_BIT_4 = 16;
    public final static int MODE_BIT_5 = 32;

    /**
     * Keys of the JSON constraint string that applyFilter builds and ItemFilter reads.
     */
    public static final String FILTER_TYPE_KEY = "FilterType";
    public static final String FILTER_MODE_KEY = "FilterMode";


    /**
     * Mode and type are stored before filtering, so later edits re-run the same filter. Filter
     * only takes a CharSequence, so both values are packed into one JSON string. The result
     * arrives later through publishResults; if building the JSON fails, the error is printed and
     * no filter runs.
     */
    public void applyFilter(boolean mode, int filterType)
    {
        filterMode = mode;
        this.filterType = filterType;
        try
        {
            JSONObject json = new JSONObject();
            json.put(FILTER_MODE_KEY, mode);
            json.put(FILTER_TYPE_KEY, filterType);
            getFilter().filter(json.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Filter getFilter()
    {
        // A single filter is created on first use and reused for every later request.
        if(filter==null) filter = new ItemFilter();
        return filter;
    }

    public class ItemFilter extends android.widget.Filter
    {
        @Override
        public FilterResults performFiltering(CharSequence constraint)
        {
            int ptFilterType = -1;
            boolean ptFilterMode;
            // If parsing fails the mode falls back to false; the type stays -1 unless it was read
            // before the failure.
            try {
                JSONObject json = new JSONObject(constraint.toString());
                ptFilterType = json.has(FILTER_TYPE_KEY) && !json.isNull(FILTER_TYPE_KEY) ? json.getInt(FILTER_TYPE_KEY) : -1;
                ptFilterMode = json.has(FILTER_MODE_KEY) && !json.isNull(FILTER_MODE_KEY) ? json.getBoolean(FILTER_MODE_KEY) : false;
            } catch (Exception e) {
                ptFilterMode = false;
            }


            List<StorageVolume> targetSections = selectSections(ptFilterMode);

            long startTime = System.currentTimeMillis();
            FilterResults filterResult = new FilterResults();
            List<StorageVolume> newSections = new ArrayList<StorageVolume>();
            try
            {
                // With no type, the result is the source list object itself rather than a copy;
                // publishResults copies its elements into sections.
                if(TextUtils.isEmpty(constraint) || ptFilterType == -1)
                {
                    newSections = targetSections;
                }
                else
                {
                    // Type 0 keeps items whose preferred state is 1, and type 1 keeps items whose
                    // preferred picture state is 1. Any other type keeps every item. Matching
                    // items go into new StorageVolume objects, so the source sections are left
                    // unchanged. Sections with no match are dropped.
                    // The source list's own lock keeps the UI thread's changes to it out until
                    // the pass is done.
                    if(targetSections != null) synchronized (targetSections) {
                        Iterator<StorageVolume> it = targetSections.iterator();
                        while (it.hasNext()) {
                            StorageVolume s = it.next();
                            // The new section keeps the title and footer text of its source.
                            StorageVolume ss = new StorageVolume(s.getTitle(), s.getFooterText());
                            for (MediaItem item : s.getItems()) {
                                if (ptFilterType == 0)
                                {
                                    if(item.getImageFlag() == 1) ss.getItems().add(item);
                                }
                                else if(ptFilterType == 1 )
                                {
                                    if(item.getVideoFlag() == 1) ss.getItems().add(item);
                                }
                                else
                                {
                                    ss.getItems().add(item);
                                }
                            }
                            if (ss.getItems().size() > 0) newSections.add(ss);
                        }
                    }

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The count is the number of sections kept, not the number of items.
            filterResult.values = newSections;
            filterResult.count = newSections.size();

             long endTime = System.currentTimeMillis();

            // Logs the kept and source section counts, the type, the raw constraint, the time
            // taken in ms and whether this ran on the main thread.
            LogUtil.e(TAG,"过滤出:" + filterResult.count+ "(" + (targetSections!=null?targetSections.size():0) + ")" + "   type:" + ptFilterType
                    + "   json:" + (constraint!=null?constraint.toString():"null") + "  dt:" + (endTime - startTime) + "  mainThread:" + ViewUtils.isMainThread());

            return filterResult;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results)
        {
            // Clearing and refilling under the sections lock stops collectPaths and sortSections
            // from seeing a half-filled list. When there are no results, the grid is left empty.
            synchronized (sections) {
                sections.clear();
                if (results != null && results.count > 0) sections.addAll((List<StorageVolume>) results.values);
                sortSections();
            }
            // The redraw runs after the lock is released.
            notifyDataSetChanged();

            int ptFilterType;
            boolean ptFilterMode;
            try {
                JSONObject json = new JSONObject(constraint.toString());
                ptFilterType = json.has(FILTER_TYPE_KEY) && !json.isNull(FILTER_TYPE_KEY) ? json.getInt(FILTER_TYPE_KEY) : -1;
                ptFilterMode = json.has(FILTER_MODE_KEY) && !json.isNull(FILTER_MODE_KEY) ? json.getBoolean(FILTER_MODE_KEY) : false;
            } catch (Exception e) {
                ptFilterType = -1;
                ptFilterMode = false;
            }

            List<StorageVolume> targetSections = selectSections(ptFilterMode);

            // The listener gets the number of sections shown, not the number of items.
            if (resultListener != null) {
                resultListener.onResultCount(sections.size());
            }
        }
    }
}
