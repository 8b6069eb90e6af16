// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks (not served by a registry): builds
// long links locally and reads a pending link from the Intent's data URI; no server is asked.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * Succeeds with the data URI's "link" parameter, or the data URI itself when it has none, or
     * with null when the Intent carries no data URI.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        Uri link = data;
        if (data.isHierarchical()) {
            String param = data.getQueryParameter("link");
            if (param != null && !param.isEmpty()) {
                link = Uri.parse(param);
            }
        }
        return Tasks.forResult(new PendingDynamicLinkData(link));
    }
}
