/*
 * Staggered-grid counterpart: its constructor takes the same span count and orientation as
 * StaggeredGridLayoutManager. During layout it catches IndexOutOfBoundsException and prints it,
 * abandoning the rest of that pass instead of crashing.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom.layoutmanager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
