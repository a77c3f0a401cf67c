package com.google.android.play.core.review;

/** Stand-in for the store's in-app review service: the token that a review flow is launched with. */
public class ReviewInfo {
}
