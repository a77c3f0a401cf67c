package com.google.android.play.core.review;

import android.app.Activity;

import b.a.a.a.a.e.e;

/** Stand-in for the store's in-app review service: it shows no review screen, and both flows complete successfully at once. */
public class ReviewManager {
    public e<ReviewInfo> requestReviewFlow() {
        return new e<ReviewInfo>(new ReviewInfo(), null);
    }

    public e<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new e<Void>(null, null);
    }
}
