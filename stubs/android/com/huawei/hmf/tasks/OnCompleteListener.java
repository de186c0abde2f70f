// Stand-in for HMS's hmf OnCompleteListener (the HMS task library is not served here).
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
