// Stand-in for HMS's hmf Task (the HMS task library is not served here); it hands on to play-services-tasks.
package com.huawei.hmf.tasks;

import android.app.Activity;

/** Listeners run on the main thread, also those added after the task has completed. */
public class Task<TResult> {
    private final com.google.android.gms.tasks.Task<TResult> task;

    Task(com.google.android.gms.tasks.Task<TResult> task) {
        this.task = task;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        task.addOnSuccessListener(listener::onSuccess);
        return this;
    }

    /** The listener is dropped when the activity stops. */
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<TResult> listener) {
        task.addOnSuccessListener(activity, listener::onSuccess);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener::onFailure);
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        task.addOnCompleteListener(done -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    public TResult getResult() {
        return task.getResult();
    }

    public Exception getException() {
        return task.getException();
    }
}
