package app.touch;

/**
 * An adapter whose rows can be moved and removed by touch. Positions are adapter positions.
 */
public interface ItemTouchAdapter {

    /**
     * Removes the row at position.
     */
    void removeItem(int position);

    /**
     * Moves the row at fromPosition to toPosition. Returns true when the move was made.
     */
    boolean moveItem(int fromPosition, int toPosition);
}
