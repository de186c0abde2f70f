// Stand-in for HMS's hmf OnSuccessListener (the HMS task library is not served here).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
