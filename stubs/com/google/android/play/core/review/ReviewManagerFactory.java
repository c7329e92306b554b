// Stand-in for the Play review API, which is not served here: the review flow completes at once, successfully.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
