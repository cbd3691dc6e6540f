/*
 * Stand-in for the sectioned RecyclerView library's span lookup (see SectionedRecyclerViewAdapter
 * here): section headers and footers take the full row of the grid, items one span each.
 */
package com.truizlop.sectionedrecyclerview;

import androidx.recyclerview.widget.GridLayoutManager;

public class SectionedSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
{
    public final SectionedRecyclerViewAdapter<?, ?, ?> adapter;
    public final GridLayoutManager layoutManager;

    public SectionedSpanSizeLookup(SectionedRecyclerViewAdapter<?, ?, ?> adapter, GridLayoutManager layoutManager)
    {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position)
    {
        boolean fullRow = adapter.isSectionHeaderPosition(position) || adapter.isSectionFooterPosition(position);
        return fullRow ? layoutManager.getSpanCount() : 1;
    }
}
