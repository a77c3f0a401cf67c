package com.google.android.play.core.tasks;

/** Stand-in for the store's in-app review service: called when a task completes. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
