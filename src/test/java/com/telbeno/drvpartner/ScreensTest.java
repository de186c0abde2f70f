/*
 * Smoke test that every activity in the manifest can be created and shows a layout. Each activity
 * gets one intent carrying every extra any screen reads. The same parsed RideInfo goes in as both
 * rideSession and rideDetail, next to a driver bundle, a passenger and a message.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import com.telbeno.drvpartner.models.NotificationMessage;
import com.telbeno.drvpartner.models.PassengerInfo;
import com.telbeno.drvpartner.models.RideInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * One ride with origin, destination and a route string; rideID is a string, the other values
     * are JSON numbers.
     */
    static final String RIDE = "{\"rideID\":\"9101\",\"ridePrice\":12.5,\"rideDistance\":5200,\"rideETA\":620,\"rideRadius\":4900,"
            + "\"origin\":{\"id\":\"p1\",\"name\":\"KLCC\",\"lat\":3.1579,\"lng\":101.7123,\"addr\":\"Jalan Ampang\"},"
            + "\"dest\":{\"id\":\"p2\",\"name\":\"Mid Valley\",\"lat\":3.1185,\"lng\":101.677},\"routePath\":\"_p~iF~ps|U_ulLnnqC\"}";

    /** Every activity of the manifest comes up with its layout, given the extras its callers hand it. */
    @Test
    public void everyScreenInflatesItsLayout() throws Exception {
        // Built only for the set-up its constructor does; the object is not kept.
        new AppHost();
        RideInfo ride = new RideInfo(new JSONObject(RIDE));
        PassengerInfo passenger = new PassengerInfo(new JSONObject("{\"passengerName\":\"Nurul\",\"passengerCtcNo\":\"60123\"}"));
        NotificationMessage message = new NotificationMessage(new JSONObject("{\"id\":1,\"title\":\"Hi\",\"body\":\"<p>Hi</p>\",\"date\":0}"));
        Bundle driver = new Bundle();
        driver.putString("driverID", "101");
        // Without GET_ACTIVITIES the activities array is not filled.
        for (ActivityInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_ACTIVITIES).activities) {
            Intent intent = new Intent().putExtra("rideSession", ride).putExtra("rideDetail", ride).putExtra("driverInfo", driver)
                    .putExtra("passengerInfo", passenger).putExtra("messageInfo", message);
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(info.name), intent).create().get();
            ViewGroup content = screen.findViewById(android.R.id.content);
            // The class name is the message, naming the screen whose content stayed empty.
            assertTrue(info.name, content.getChildCount() > 0);
        }
    }
}
