/*
 * Watches the remove icon of one row and, on each press-down, asks the list's callbacks for a
 * confirmation that ConfirmResultListener acts on.
 */
package app.list;

import android.view.MotionEvent;
import android.view.View;

class DeleteTouchListener implements View.OnTouchListener {
    final ListAdapter adapter;
    final ListAdapter.ItemHolder holder;
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            adapter.listener.confirm(new ConfirmResultListener(this));
        }
        // Returning false leaves the touch unconsumed, so the event still continues to the view's
        // other handlers.
        return false;
    }

    DeleteTouchListener(ListAdapter adapter, ListAdapter.ItemHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }
}
