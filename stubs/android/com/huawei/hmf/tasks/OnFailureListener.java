// Stand-in for HMS's hmf OnFailureListener (the HMS task library is not served here).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
