package com.telbeno.drvpartner;

import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateManager;

import app.route.RouteItem;

import java.util.ArrayList;
import java.util.List;

// SKELETON: members only, so that the other files compile; the launcher's flow is written later.
public class Ride0PreAuth extends AppCompatActivity {
    public static String userToken;
    public static long lastCheckTime;
    public static String deviceToken;
    public static List<RouteItem> cancellationReasons = new ArrayList<>();

    public AppUpdateManager appUpdateManager;

    public static void completeUpdate(Ride0PreAuth activity) {
    }

    public void startSignIn() {
    }

    public class TokenManager {
        public Ride0PreAuth activity = Ride0PreAuth.this;
    }

    public class DriverSyncTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] objects) {
            return null;
        }
    }
}
