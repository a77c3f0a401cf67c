package com.google.android.play.core.tasks;

/** Stand-in for the store's in-app review service: called when a task fails. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
