package com.google.android.play.core.tasks;

/** Stand-in for the store's in-app review service: called with a successful task's result. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
