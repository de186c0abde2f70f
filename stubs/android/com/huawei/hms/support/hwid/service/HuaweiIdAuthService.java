// Stand-in for HMS Account Kit's HuaweiIdAuthService (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public interface HuaweiIdAuthService {
    Intent getSignInIntent();

    Task<AuthHuaweiId> silentSignIn();

    Task<Void> signOut();

    Task<Void> cancelAuthorization();
}
