/*
 * Holds a list of Disposable objects for one view; disposeAll walks it from the last index down to
 * zero.
 */
package view.tags;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

final class DisposableHolder {
    private final ArrayList<Disposable> disposables = new ArrayList<>();

    public DisposableHolder() {
    }

    // disposes in reverse order of registration
    public final void disposeAll() {
        // getLastIndex is size minus one, so an empty list starts at -1 and the loop body never
        // runs.
        for (int i = CollectionsKt.getLastIndex(this.disposables); -1 < i; i = i - 1) {
            ((Disposable) this.disposables.get(i)).dispose();
        }
    }
}
