/*
 * Spaces RecyclerView items by setting per-item offsets from a horizontal and a vertical spacing,
 * choosing the edges from the orientation of the parent's LinearLayoutManager.
 */
package com.activity.album.apt;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration
{
    public int horizontalSpacing;
    public int verticalSpacing;

    public SpaceItemDecoration(int horizontalSpacing, int verticalSpacing)
    {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // The cast requires a LinearLayoutManager or a subclass; any other layout manager throws
        // ClassCastException.
        LinearLayoutManager layoutManager = ((LinearLayoutManager) parent.getLayoutManager());
        if (layoutManager.getOrientation() == RecyclerView.VERTICAL)
        {
            // Each item gets a top gap, so only the last item also adds a bottom gap; with 8 px
            // and 3 items the gaps run 8, 8, 8, 8.
            if (parent.getChildAdapterPosition(view) == layoutManager.getItemCount() - 1)
                outRect.bottom = verticalSpacing;
            outRect.top = verticalSpacing;
            outRect.left = outRect.right = horizontalSpacing;
        }
        else
        {
            // Each item gets a left gap, so only the last item adds a right gap to close the row.
            if (parent.getChildAdapterPosition(view) == layoutManager.getItemCount() - 1)
                outRect.right = horizontalSpacing;
            outRect.top = verticalSpacing;
            outRect.left = horizontalSpacing;
            outRect.bottom = verticalSpacing;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        super.onDraw(c, parent, state);
    }
}
