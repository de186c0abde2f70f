/*
 * Fetches an HMS push token on its own thread. It reads the app id from the AppGallery Connect
 * config, stores the token in Ride0PreAuth.deviceToken and then starts DriverSyncTask on the
 * activity.
 */
package app.ui.listeners;

import android.util.Log;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.telbeno.drvpartner.Ride0PreAuth;

public class TokenFetchThread extends Thread{

    public final Ride0PreAuth.TokenManager owner;

    public TokenFetchThread(Ride0PreAuth.TokenManager tokenManager) {
        this.owner = tokenManager;
    }

    @Override
    public void run() {
        super.run();
        try{
            String appId = AGConnectServicesConfig.fromContext(owner.activity).getString("client/app_id");
            // getToken is a blocking call, which is why it runs in this thread.
            Ride0PreAuth.deviceToken = HmsInstanceId.getInstance(owner.activity).getToken(appId, "HCM");

            Log.d("MainActivity>", "deviceToken received");
            owner.activity.new DriverSyncTask().execute();
        }catch (ApiException apiException){
            apiException.printStackTrace();
        }
    }
}
