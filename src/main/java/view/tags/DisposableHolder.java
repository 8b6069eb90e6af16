package view.tags;

import java.util.ArrayList;

import r9.g_2;

final class DisposableHolder {
    /**
     * disposeAll never clears this list, so calling it twice disposes the same entries again.
     */
    private final ArrayList<Disposable> disposables = new ArrayList<>();

    public DisposableHolder() {
    }

    // disposes in reverse order of registration
    public final void disposeAll() {
        for (int i = g_2.c(this.disposables); -1 < i; i = i - 1) {
            ((Disposable) this.disposables.get(i)).dispose();
        }
    }
}
