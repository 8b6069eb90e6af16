/*
 * ItemTouchHelper calls these hooks during a touch. getMovementFlags and isLongPressDragEnabled
 * allow a drag only while dragEnabled is set. onMove forwards each swap to the adapter.
 * onSelectedChanged and clearView switch the holder's highlight on and off around the drag.
 * Besides dragEnabled and the adapter, the callback keeps no state.
 */
package app.touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets rows be dragged up and down while dragEnabled is set, and passes each step of a drag to
 * the adapter. Rows are not swiped away: removal goes through the adapter's own confirmation.
 */
public class TouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;

    /**
     * Off by default. While false no row can be dragged, neither by long press nor from a handle.
     */
    public boolean dragEnabled = false;

    public TouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // This is read on every touch, so a change to dragEnabled takes effect on the next long
        // press.
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only vertical drags are allowed and there are no swipe flags. With dragEnabled false
        // both flag sets are 0, so ItemTouchHelper starts no movement for the row.
        int dragFlags = dragEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        return makeMovementFlags(dragFlags, 0);
    }

    /**
     * Called once per neighbour passed, so the adapter moves the row one step at a time.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Rows of different view types never trade places; returning false leaves the dragged row
        // where it is.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The adapter's answer becomes the result, so a move the adapter refuses also stops the
        // swap on screen.
        return adapter.moveItem(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.removeItem(viewHolder.getBindingAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // When a drag ends the state is idle and viewHolder may be null; instanceof is false for
        // null, so nothing is cast or highlighted.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof SelectableHolder) {
            ((SelectableHolder) viewHolder).highlight();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs first so the view's drag state is reset; then the holder drops its highlight.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SelectableHolder) {
            ((SelectableHolder) viewHolder).clearHighlight();
        }
    }
}
