/*
 * Abstract editor screen that shows a subclass's item list in a RecyclerView with buttons to add,
 * rename, reorder, shuffle, sort, run extra actions and confirm a selection. onViewCreated builds
 * a ListAdapter whose listener is this fragment, plus an ItemTouchHelper. From then on, every list
 * change goes through getItems followed by an adapter notification and onItemsChanged. The
 * adapter's selection and locked flag are the state shared between the buttons and the rows. The
 * public flags are read only in onViewCreated, so they must be set before the view is created.
 */
package app.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.weatherproof.R;

import app.prefs.SettingsFragment;
import app.settings.BooleanCallback;
import app.settings.SettingsHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ListEditorFragment extends SettingsFragment implements app.touch.DragListener, ListCallbacks {

    private ItemTouchHelper itemTouchHelper;
    ListAdapter adapter;
    RecyclerView recyclerView;

    app.touch.TouchCallback touchCallback;

    Button extraButton;
    Button extraButton2;
    Button selectButton;
    Button sortButton;
    Button editButton;

    //Settings whether the buttons are shown and how items are selected
    public boolean nameEnabled = true;
    public boolean extraEnabled = false;
    public boolean extra2Enabled = false;
    public boolean sortEnabled = false;
    public boolean selectEnabled = false;
    public boolean shuffleEnabled = true;
    public boolean editEnabled = true;
    public boolean multiSelection = false;

    /**
     * Runs the action at once. Overriding this lets a subclass step in before the sort runs.
     */
    public void chooseAction(app.util.Action action){
        action.run();
    }

    public String getSortLabel(){
        return context.getString(R.string.sort);
    }


    /**
     * Appends the item, redraws only the new last row, and returns its index. Example: with 3
     * items the new index is 3. With selection requested and single selection in force, any
     * earlier selection is replaced.
     */
    public int addItem(Object item, boolean selected){
        getItems().add(item);
        int i = getItems().size() - 1;
        adapter.notifyItemInserted(i);
        onItemsChanged();

        if(selected){
            adapter.toggleSelection(i);
            onSelectionChanged(i, true);
        }

        recyclerView.scrollToPosition(i);
        return i;
    }

    /**
     * Clearing first makes updateButtons show a count of 0 before all rows are rebound
     * unhighlighted.
     */
    public void reloadList(){
        adapter.clearSelection();
        updateButtons();
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike ListAdapter.removeItem, this neither checks the index nor shifts stored selection
     * positions.
     */
    public void removeItem(int position){
        getItems().remove(position);
        adapter.notifyItemRemoved(position);
        onItemsChanged();
    }

    /**
     * Uses the buttons found in onViewCreated, so calling it earlier fails on null fields. Example
     * label: use_selection text followed by " (2)", with the button disabled at 0.
     */
    public void updateButtons(){
        extraButton.setText(getExtraLabel());
        extraButton2.setText(getExtra2Label());
        sortButton.setText(getSortLabel());
        selectButton.setText(context.getString(R.string.use_selection) + " (" + adapter.getSelected().size() + ")");
        selectButton.setEnabled(adapter.getSelected().size() > 0);
    }

    /**
     * Opens a yes/no confirmation dialog.
     * @param callback Called with the user's choice
     */
    @Override
    public void confirm(final BooleanCallback callback){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.are_you_sure);
        // Dismissing with back or an outside tap calls neither listener, so the callback may never
        // run.
        builder.setCancelable(true);


        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onValue(true);
                    }
                });

        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onValue(false);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        //Find components
        recyclerView =  v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        //Setup adapter
        adapter = new ListAdapter(context, this);
        adapter.listener = this;
        // Copied once. Changing multiSelection later does not reach the adapter.
        adapter.multiSelection = multiSelection;

        recyclerView.setAdapter(adapter);

        //Touch-callback
        touchCallback = new app.touch.TouchCallback(adapter);
        itemTouchHelper  = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        ((Button) v.findViewById(R.id.addListButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  addNewItem();
            }
        });

        editButton = (Button) v.findViewById(R.id.editListButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same flag drives row binding and drag enabling, so the two always switch
                // together.
                adapter.locked = !adapter.locked;
                touchCallback.dragEnabled = adapter.locked;
                String postfix = "";
                if(adapter.locked){
                    postfix = "*";
                    // Selection is dropped on entering the locked mode, because rows there have no
                    // click handler to change it.
                    adapter.clearSelection();
                }

                editButton.setText(context.getString(R.string.move) + postfix );
                // Rebinding every row applies the new click handlers and handle visibility.
                adapter.notifyDataSetChanged();
            }
        });

        Button nameButton = (Button) v.findViewById(R.id.nameButton);
        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText input = new EditText(context);
                input.setText(getListName());
                // Not cancelable, so only OK or Cancel closes it. OK stores the name and reports a
                // change.
                new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setView(input)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setListName(input.getText().toString());
                                onItemsChanged();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        }).show();
            }
        });

        extraButton = (Button) v.findViewById(R.id.extraButton);
        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExtraAction();
            }
        });

        extraButton2 = (Button) v.findViewById(R.id.extraButton2);
        extraButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExtra2Action();
            }
        });

        selectButton = (Button) v.findViewById(R.id.selectButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands over the adapter's live selection list and then ends the whole activity.
                onSelectionConfirmed(adapter.getSelected());
                activity.finish();
            }
        });

        SettingsHelper.setVisibleOrGone(nameButton, nameEnabled);
        SettingsHelper.setVisibleOrGone(extraButton, extraEnabled);
        SettingsHelper.setVisibleOrGone(extraButton2, extra2Enabled);
        SettingsHelper.setVisibleOrGone(selectButton, selectEnabled);
        SettingsHelper.setVisibleOrGone(editButton, editEnabled);

        Button shuffleButton = (Button) v.findViewById(R.id.shuffleButton);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Old positions no longer match their items after the shuffle, so the selection is
                // cleared.
                Collections.shuffle(getItems());
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
                onItemsChanged();
            }
        });

        SettingsHelper.setVisibleOrGone(shuffleButton, shuffleEnabled);

        sortButton = (Button) v.findViewById(R.id.sortButton);
        sortButton.setOnClickListener(new View.OnClickListener() {

            // reloadList calls updateButtons again after clearing the selection, so the first call
            // only refreshes the labels before the reset.
            private void applySort(){
                sortItems();
                updateButtons();
                recyclerView.scrollToPosition(0);
                reloadList();
                onItemsChanged();
            }

            @Override
            public void onClick(View view) {
                chooseAction(() -> applySort());
            }
        });
        SettingsHelper.setVisibleOrGone(sortButton, sortEnabled);

        updateButtons();
    }

    /**
     * The raw Comparator hands every comparison to the subclass's compareItems.
     */
    public void sortItems(){
        Collections.sort(getItems(), new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareItems(a,b);
            }
        });
    }

    /**
     * Begins a drag on the given holder.
     *
     * @param viewHolder The holder to start a drag from.
     */
    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter's drag handle on press-down.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onSelectionChanged(int position, boolean add){
        updateButtons();
    }

    /**
     * Empty hooks for subclasses; by default neither one does anything.
     */
    @Override
    public void refreshState(){

    }

    public void onSelectionConfirmed(List<Integer> selection){

    }

    /**
     * Subclasses create the item, typically through addItem so that the view and the selection
     * stay in step.
     */
    public abstract void addNewItem();

    @Override
    public abstract List getItems();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain every id that onViewCreated looks up.
        return inflater.inflate(R.layout.create_list_fragment, container, false);
    }
}
