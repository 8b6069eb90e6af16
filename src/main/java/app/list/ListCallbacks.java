/*
 * Contract between the list adapter and its owner: the item list and labels, confirmation dialogs,
 * change and selection notices, item ordering, and the two extra buttons.
 */
package app.list;

import app.settings.BooleanCallback;

import java.util.List;

public interface ListCallbacks {
    List getItems();
    String getItemLabel(int position);
    void setListName(String listName);
    String getListName();
    void confirm(BooleanCallback callback);
    void onItemsChanged();
    void onSelectionChanged(int position, boolean selected);
    int compareItems(Object a, Object b);
    String getExtraLabel();
    String getExtra2Label();
    void onExtraAction();
    void onExtra2Action();

}
