package com.google.android.play.core.review;

import android.content.Context;

/** Stand-in for the store's in-app review service: makes the review manager. */
public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
