/*
 * Removes the row its DeleteTouchListener belongs to once the user answers yes; a no answer
 * changes nothing.
 */
package app.list;

import app.settings.BooleanCallback;

class ConfirmResultListener implements BooleanCallback {
    final DeleteTouchListener deleteTouchListener;

    ConfirmResultListener( DeleteTouchListener deleteTouchListener) {
        this.deleteTouchListener = deleteTouchListener;
    }

    @Override
    public void onValue(boolean result) {
        if(result) {
            DeleteTouchListener l = deleteTouchListener;
            // The position is read when the answer arrives, so it matches the row's place after
            // any moves made while the dialog was open.
            l.adapter.removeItem(l.holder.getBindingAdapterPosition());
        }
    }
}
