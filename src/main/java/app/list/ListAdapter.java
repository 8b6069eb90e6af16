/*
 * Binds rows of a list owned by its ListCallbacks listener into a RecyclerView and keeps the row
 * positions that are selected. Each bound row gets a drag handle that asks the DragListener host
 * to start a drag and a remove handle that deletes through a confirmation. While not locked, it
 * also gets a click handler that toggles selection and reports it back. removeItem and moveItem
 * shift the stored selection positions to match the list before they notify the view and the
 * listener.
 */
package app.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list adapter
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemHolder> implements app.touch.ItemTouchAdapter {

    /**
     * Flipped by the fragment's edit button. When true, rows get no click handler, and the
     * visibility of the drag and remove handles follows this flag.
     */
    public boolean locked = false;

    /**
     * Holds row positions, not items, as boxed Integers, so removing one by value needs an Integer
     * cast.
     */
    private List<Integer> selected = new ArrayList<>();

    private final app.touch.DragListener host;
    /**
     * Must be set before the adapter is attached, because getItemCount and binding read the items
     * through it.
     */
    public ListCallbacks listener;

    /**
     * When false, at most one position is kept, and selecting a second row drops the first.
     */
    public boolean multiSelection;

    public ListAdapter(Context context, app.touch.DragListener dragListener) {
        this.host = dragListener;
    }

    /**
     * The highlight uses the same light gray that onBindViewHolder gives a selected row.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder implements app.touch.SelectableHolder {
        public final TextView label;

        public final ImageView dragHandle;
        public final ImageView removeHandle;

        public ItemHolder(View v) {
            super(v);
            label =  (TextView) v.findViewById(R.id.text);
            dragHandle = (ImageView) v.findViewById(R.id.move);
            removeHandle = (ImageView) v.findViewById(R.id.remove);
        }

        @Override
        public void clearHighlight() {
            itemView.setBackgroundColor(Color.TRANSPARENT);

        }

        @Override
        public void highlight() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_main, viewGroup, false);
        ItemHolder vh = new ItemHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(final ListAdapter.ItemHolder holder, final int position) {

        holder.label.setText(listener.getItemLabel(position));

        // A press-down on the handle starts the drag at once, without a long press. Returning
        // false keeps the event flowing.
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    host.startDrag(holder);
                }
                return false;
            }
        });

        holder.removeHandle.setOnTouchListener(new DeleteTouchListener(this, holder));

        if(!locked) {
            holder.itemView.setTag(holder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean selectedNow = toggleSelection(holder.getBindingAdapterPosition());

                    // The tag set above is this same holder, so this position is the one just
                    // toggled.
                    RecyclerView.ViewHolder holderl = (RecyclerView.ViewHolder) view.getTag();
                    int position = holderl.getBindingAdapterPosition();
                    listener.onSelectionChanged(position, selectedNow);
                }
            });
        }
        else{
            holder.itemView.setOnClickListener(null);
        }

        SettingsHelper.setVisibleOrGone(holder.dragHandle, locked);
        SettingsHelper.setVisibleOrGone(holder.removeHandle, locked);

        // Both branches set a colour, because a recycled view would otherwise keep the colour of
        // its previous row.
        if(selected.contains(position)){
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        }
        else{
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Returns true when the position ends up selected. Example with single selection and
     * selected=[2]: toggling 5 drops 2, redraws row 2, and leaves [5], returning true. Toggling 5
     * again leaves [] and returns false.
     */
    public boolean toggleSelection(int position){

        boolean ret = false;
        if(selected.contains(position)){
            selected.remove((Integer)position);
        }
        else{

            if(!multiSelection && selected.size() > 0){
                int positionToUnselect = selected.get(0);
                selected.remove(0);
                notifyItemChanged(positionToUnselect);
                }

            selected.add(position);
            ret = true;

        }

        notifyItemChanged(position);

        return ret;

    }

    @Override
    public void removeItem(int position) {
        // Also rejects -1, the value getBindingAdapterPosition gives for a holder no longer bound,
        // which makes a late confirmation harmless.
        if(position < 0 || position >= listener.getItems().size()){
            return;
        }
        listener.getItems().remove(position);
        selected.remove((Integer) position);
        // Positions after the removed row move up by one. Example: selected [1,4], remove 2,
        // giving [1,3].
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i) > position) {
                selected.set(i, selected.get(i) - 1);
            }
        }
        notifyItemRemoved(position);
        listener.onItemsChanged();
    }

    @Override
    public boolean moveItem(int oldPosition, int newPosition) {
        // The values are swapped rather than the item being moved, so this matches a move only for
        // neighbouring positions, as one drag step gives. Selection follows, so selected [3] after
        // moving 3 to 4 becomes [4].
        Collections.swap(listener.getItems(), oldPosition, newPosition);
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i) == oldPosition) {
                selected.set(i, newPosition);
            } else if (selected.get(i) == newPosition) {
                selected.set(i, oldPosition);
            }
        }
        notifyItemMoved(oldPosition, newPosition);
        listener.onItemsChanged();
        return true;
    }

    @Override
    public int getItemCount() {

        return listener.getItems().size();
    }

    public void clearSelection() {
        selected.clear();
    }

    /**
     * Returns the internal list itself, so callers see later changes and can change it.
     */
    public List<Integer> getSelected() {
        return selected;
    }
}
