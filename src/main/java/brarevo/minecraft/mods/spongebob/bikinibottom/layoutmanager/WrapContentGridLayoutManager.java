/*
 * Grid layout manager for RecyclerView that acts like GridLayoutManager, except that an
 * IndexOutOfBoundsException thrown while laying out children is caught and printed. The rest of
 * that layout pass is skipped instead of crashing the app.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentGridLayoutManager extends GridLayoutManager {
    /**
     * spanCount is passed on to GridLayoutManager unchanged.
     */
    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is caught; other exceptions still propagate.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
