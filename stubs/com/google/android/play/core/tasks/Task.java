// Stand-in for the Play review API, which is not served here: the review flow completes at once, successfully.
package com.google.android.play.core.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        // Always true in this stub; a real Task returns false when it failed.
        return true;
    }

    public T getResult() {
        return result;
    }
}
