// Stand-in for GMS Tasks' OnFailureListener (not served by a registry).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
