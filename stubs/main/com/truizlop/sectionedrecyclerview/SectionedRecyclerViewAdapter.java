/*
 * Stand-in for the sectioned RecyclerView adapter library the album was built with (not served by
 * a registry, and written for the old support RecyclerView): a small replacement on androidx with
 * only what lxHfvAdapter and FrgmAlbum use. Each section shows a header row, its item rows and,
 * where hasFooterInSection says so, a footer row.
 */
package com.truizlop.sectionedrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder,
        VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static final int TYPE_HEADER = -1;
    public static final int TYPE_FOOTER = -2;
    public static final int TYPE_ITEM = -3;

    public abstract int getSectionCount();

    public abstract int getItemCountForSection(int section);

    public abstract boolean hasFooterInSection(int section);

    public abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindSectionHeaderViewHolder(H holder, int section);

    public abstract void onBindSectionFooterViewHolder(F holder, int section);

    public abstract void onBindItemViewHolder(VH holder, int section, int position);

    /**
     * Finds the row at an adapter position: {section, index}, where index is -1 for the header,
     * the item's index, or the item count for the footer. Null past the last row.
     */
    public int[] locate(int position)
    {
        // Rows are found by walking the section counts on every call, unlike the library, which
        // keeps per-position arrays and rebuilds them when its data observer sees a change.
        for (int s = 0; s < getSectionCount(); s++)
        {
            int rows = 1 + getItemCountForSection(s) + (hasFooterInSection(s) ? 1 : 0);
            if (position < rows) return new int[]{s, position - 1};
            position -= rows;
        }
        return null;
    }

    public boolean isSectionHeaderPosition(int position)
    {
        return getItemViewType(position) == TYPE_HEADER;
    }

    public boolean isSectionFooterPosition(int position)
    {
        return getItemViewType(position) == TYPE_FOOTER;
    }

    @Override
    public int getItemCount()
    {
        int count = 0;
        for (int s = 0; s < getSectionCount(); s++)
            count += 1 + getItemCountForSection(s) + (hasFooterInSection(s) ? 1 : 0);
        return count;
    }

    /**
     * Always one of the three fixed types, unlike the library, which takes them from
     * getSectionHeaderViewType, getSectionItemViewType and getSectionFooterViewType, hooks that a
     * subclass can override.
     */
    @Override
    public int getItemViewType(int position)
    {
        int[] at = locate(position);
        if (at == null || at[1] < 0) return TYPE_HEADER;
        return at[1] < getItemCountForSection(at[0]) ? TYPE_ITEM : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == TYPE_HEADER) return onCreateSectionHeaderViewHolder(parent, viewType);
        if (viewType == TYPE_FOOTER) return onCreateSectionFooterViewHolder(parent, viewType);
        return onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        int[] at = locate(position);
        if (at == null) return;
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) onBindSectionHeaderViewHolder((H) holder, at[0]);
        else if (type == TYPE_FOOTER) onBindSectionFooterViewHolder((F) holder, at[0]);
        else onBindItemViewHolder((VH) holder, at[0], at[1]);
    }
}
