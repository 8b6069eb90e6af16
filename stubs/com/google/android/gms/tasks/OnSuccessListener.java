// Stand-in for GMS Tasks' OnSuccessListener (not served by a registry).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
