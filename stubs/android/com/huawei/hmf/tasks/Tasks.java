// Stand-in for HMS's hmf Tasks (the HMS task library is not served here): completed tasks.
package com.huawei.hmf.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> fromResult(TResult result) {
        return new Task<>(com.google.android.gms.tasks.Tasks.forResult(result));
    }

    public static <TResult> Task<TResult> fromException(Exception e) {
        return new Task<>(com.google.android.gms.tasks.Tasks.forException(e));
    }
}
