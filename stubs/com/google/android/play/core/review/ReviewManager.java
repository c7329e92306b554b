// Stand-in for the Play review API, which is not served here: the review flow completes at once, successfully.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        // Succeeds at once here; the real request goes to Google Play and can fail.
        return new Task<>(new ReviewInfo());
    }

    /** Shows nothing: logs the review flow as launched. */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("ReviewManager", "review flow launched");
        return new Task<>(null);
    }
}
