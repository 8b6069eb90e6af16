package app.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts a drag when the user touches a row's drag handle.
 */
public interface DragListener {

    /**
     * Begins a drag on the given holder.
     */
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
