/*
 * Extension helpers that attach state to Android views through keyed tags. Each view gets a
 * DisposableHolder under the holder tag key the first time it is asked for one. disposeViewTree
 * and disposeChildren fetch or create that holder for each view they visit and call disposeAll on
 * it. setViewFlag stores a boolean under a separate flag key.
 */
package view.tags;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.ViewKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public final class ViewExtensionsKt {
    private static final int flagTagKey;
    private static final int holderTagKey;

    static {
        holderTagKey = ViewTagIds.holderTagId;
        flagTagKey = ViewTagIds.flagTagId;
    }

    public static final void setViewFlag(View $this$viewFlag, boolean b) {
        Intrinsics.checkNotNullParameter($this$viewFlag, "<this>");
        $this$viewFlag.setTag(flagTagKey, b);
    }

    public static final void disposeViewTree(View $this$disposeViewTree) {
        Intrinsics.checkNotNullParameter($this$disposeViewTree, "<this>");
        // getAllViews yields the view itself and all of its descendants, whereas disposeChildren
        // visits only the direct children.
        Iterator iterator = ViewKt.getAllViews($this$disposeViewTree).iterator();
        while (iterator.hasNext()) {
            getHolder((View) iterator.next()).disposeAll();
        }
    }

    public static final void disposeChildren(ViewGroup $this$disposeChildren) {
        Intrinsics.checkNotNullParameter($this$disposeChildren, "<this>");
        Iterator iterator = ViewGroupKt.getChildren($this$disposeChildren).iterator();
        while (iterator.hasNext()) {
            getHolder((View) iterator.next()).disposeAll();
        }
    }

    /**
     * A view with no holder gets a new, empty one stored on it, so its disposeAll call does
     * nothing.
     */
    private static final DisposableHolder getHolder(View $this$holder) {
        int holderKey = holderTagKey;
        Object hodl = $this$holder.getTag(holderKey);
        if (hodl == null) {
            hodl = new DisposableHolder();
            $this$holder.setTag(holderKey, hodl);
        }
        return (DisposableHolder) hodl;
    }
}
