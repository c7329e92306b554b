// Stand-in for the Play review API, which is not served here: the review flow completes at once, successfully.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
