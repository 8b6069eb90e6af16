package app.touch;

/**
 * A row holder that shows when it is picked up for a drag.
 */
public interface SelectableHolder {

    /**
     * Called when a drag of this row starts.
     */
    void highlight();

    /**
     * Called when the drag ends and the row is dropped.
     */
    void clearHighlight();
}
