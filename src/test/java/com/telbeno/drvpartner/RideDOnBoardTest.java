/*
 * Covers the on-board screen from pick-up to drop-off. It checks what the screen shows, what it
 * stores for location publishing, the toll screen, the payment dialog and the finish request,
 * navigation to the destination and the live map. Tests start from RideTrip.onBoard, add tolls
 * with addToll, then tap the drop button and the dialog's Yes, and finally check the backend ride,
 * including its final fare and toll list. RideTrip.backendDown and the static locationUpdates list
 * stage a finish that gets no answer and a fix that arrives after the screen has closed. The
 * Huawei test sets hms.available, which the @After method clears.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.telbeno.drvpartner.RideTrip.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;
import com.huawei.hms.maps.HuaweiMap;

import app.data.local.prefs.store.AuthHeaderProvider;

import example.backend.State;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RideDOnBoardTest {
    /**
     * Cleared after every test so that a Huawei run does not leave the next test on the Huawei map
     * path.
     */
    @After
    public void googleAgain() {
        System.clearProperty("hms.available");
    }

    /** On the toll screen: "Add toll", the location and amount typed, "Add Toll". */
    static void addToll(RideDToll tolls, String location, String amount) {
        // The toll dialog is a DialogFragment tagged addToll, so the helper finds it through the
        // fragment manager and waits until it exists before filling it in.
        StartApp.perform(tolls, "tap:Add toll");
        AppHost.until("the toll dialog", () -> tolls.getSupportFragmentManager().findFragmentByTag("addToll") != null, 2000);
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) ((DialogFragment) tolls.getSupportFragmentManager().findFragmentByTag("addToll")).getDialog();
        ((TextView) dialog.findViewById(R.id.rideDTollLoc)).setText(location);
        ((TextView) dialog.findViewById(R.id.rideDTollAmount)).setText(amount);
        // Waiting for the fragment to disappear confirms the toll was accepted and keeps a
        // following call from finding the old dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.until("the toll added", () -> tolls.getSupportFragmentManager().findFragmentByTag("addToll") == null, 2000);
    }

    @Test
    public void onBoardTheRideIsFinishedWithItsTolls() throws Exception {
        AppHost host = new AppHost();
        RideDOnBoard onBoard = RideTrip.onBoard(host);
        assertEquals("#9101", text(onBoard, R.id.rideAcceptRideID));
        // This screen shows only the address lines, where the pick-up screen showed the place
        // names.
        assertEquals("Jalan Ampang, Kuala Lumpur", text(onBoard, R.id.rideAcceptOriginTxt));
        assertEquals("Lingkaran Syed Putra, Kuala Lumpur", text(onBoard, R.id.rideAcceptDestText));
        assertEquals("Passenger 9101", text(onBoard, R.id.rideAcceptPassengerName));
        assertEquals("RM 12.50", text(onBoard, R.id.rideOnBoardPrice));
        SharedPreferences prefs = AuthHeaderProvider.prefs(host.app);
        // The topic and broker switch to the on-board pair, and RIDE_STATUS now holds 4 where the
        // pick-up stage stored 2.
        assertEquals("dispatch/ride/9101/onboard", prefs.getString("PUB_TOPIC", null));
        assertEquals("ssl://onboard.broker.example:8883", prefs.getString("MQ_ADDRESS", null));
        assertEquals(4, prefs.getInt("RIDE_STATUS", 0));
        // The stored distance is the ride's own rideDistance, and the target moves to the
        // destination at latitude 3.1185.
        assertEquals(onBoard.rideInfo.rideDistance, prefs.getInt("RIDE_DISTANCE", 0));
        assertEquals(3.1185, AuthHeaderProvider.getTargetLocation(host.app).getLatitude(), 1e-9);

        StartApp.perform(onBoard, "tap:Tolls");
        RideDToll tolls = host.follow(RideDToll.class, 5000);
        addToll(tolls, "Sungai Besi", "1.30");
        // Amounts typed as "1.30" and "6" add up to a toll total of 7.30.
        addToll(tolls, "Batu Tiga", "6");
        tolls.onBackPressed();
        // Back from the tolls returns to the same on-board instance, not to a recreated one.
        assertTrue(host.follow(RideDOnBoard.class, 5000) == onBoard);

        onBoard.findViewById(R.id.xtvtDDropBtn).performClick();
        // The drop button builds paymentDialog straight away, so it can be read without waiting.
        AlertDialog payment = onBoard.paymentDialog;
        assertEquals(": RM 12.50", ((TextView) payment.findViewById(R.id.rideDFareTv)).getText().toString());
        assertEquals(": RM 0.00", ((TextView) payment.findViewById(R.id.rideDDiscountTv)).getText().toString());
        assertEquals(": RM 7.30", ((TextView) payment.findViewById(R.id.rideDTollTv)).getText().toString());
        // The fare of 12.50 plus tolls of 7.30, with no discount, gives the total of 19.80.
        assertEquals(": RM 19.80", ((TextView) payment.findViewById(R.id.rideDTotalTv)).getText().toString());
        TextView payBy = payment.findViewById(R.id.rideDPayByTv);
        assertEquals("Cash", payBy.getText().toString());
        assertTrue(payBy.getCurrentTextColor() != Color.parseColor("#00FF00"));   // collected from the passenger
        payment.findViewById(R.id.rideDYes).performClick();
        host.follow(RideAMain.class, 10000);
        State.Ride ride = AppHost.backend.state.rides.get(9101);
        // The finish stores the completed status and the total as finalFare.
        assertEquals("complete", ride.status);
        assertEquals(19.80, ride.finalFare, 1e-4);
        // Tolls are stored as a JSON array in the order they were added, with ids starting at "1",
        // so the second entry is the toll typed second.
        JSONObject second = ride.tolls.getJSONObject(1);
        assertEquals("2", second.getString("id"));
        assertEquals("Batu Tiga", second.getString("location"));
        assertEquals(6.0, second.getDouble("fare"), 1e-6);
        // The static tollItems list is emptied on finish, so the next ride starts with no tolls.
        assertTrue(RideDOnBoard.tollItems.isEmpty());
    }

    @Test
    public void finishThatGetsNoAnswerUnlocksTheScreenForAnotherTry() throws Exception {
        AppHost host = new AppHost();
        RideDOnBoard onBoard = RideTrip.onBoard(host);
        onBoard.findViewById(R.id.xtvtDDropBtn).performClick();
        // The Yes view is taken before the failure so that the same button can be tapped again
        // afterwards.
        View yes = onBoard.paymentDialog.findViewById(R.id.rideDYes);
        RideTrip.backendDown(() -> {
            yes.performClick();
            // The tap is made while the backend gives no answer, and the test waits for the
            // progress layout to be hidden again.
            AppHost.until("the screen unlocked", () -> onBoard.progressLayout.getVisibility() == View.GONE, 15000);
        });
        // Both the screen's window and the dialog's window must have lost FLAG_NOT_TOUCHABLE, or
        // the retry tap could not land.
        assertEquals(0, onBoard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(0, onBoard.paymentDialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        yes.performClick();
        host.follow(RideAMain.class, 10000);
        assertEquals("complete", AppHost.backend.state.rides.get(9101).status);
    }

    /** While the finish runs the payment dialog takes no second tap; once closed, the screen no longer moves its car. */
    @Test
    public void finishBlocksThePaymentDialogThenTheClosedScreenNoLongerMovesItsCar() throws Exception {
        AppHost host = new AppHost();
        RideDOnBoard onBoard = RideTrip.onBoard(host);
        onBoard.findViewById(R.id.xtvtDDropBtn).performClick();
        onBoard.paymentDialog.findViewById(R.id.rideDYes).performClick();
        // Right after Yes the dialog window carries FLAG_NOT_TOUCHABLE, so a second tap cannot
        // send the finish twice.
        assertTrue((onBoard.paymentDialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        host.follow(RideAMain.class, 10000);
        Location fix = new Location("gps");
        fix.setLatitude(3.1400);
        fix.setLongitude(101.6950);
        // The fix is added to the static locationUpdates after the screen has closed, and idling
        // the main looper runs anything it posts; the car marker must stay null.
        RideDOnBoard.locationUpdates.add(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, onBoard.carMarker);
    }

    @Test
    public void passengerVersionNavigationAndLiveDistanceToTheDestination() throws Exception {
        AppHost host = new AppHost();
        // Marking the passenger's app as not the latest makes the version label red and makes a
        // tap on it show the outdated dialog.
        AppHost.backend.state.rides.get(9101).passenger.put("vLatest", false);
        RideDOnBoard onBoard = RideTrip.onBoard(host);
        TextView version = onBoard.findViewById(R.id.actDTvPsgrVersion);
        assertEquals("3.35", version.getText().toString());
        assertEquals(Color.parseColor("#FF0000"), version.getCurrentTextColor());
        version.performClick();
        assertEquals("Passenger App Version Outdated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        onBoard.mapLa(null);
        Intent navigation = shadowOf(host.app).getNextStartedActivity();
        // Navigation targets the destination, with its longitude printed as 101.677.
        assertEquals("google.navigation:q=3.1185,101.677", navigation.getDataString());
        onBoard.wazeLa(null);
        assertEquals("waze://?ll=3.1185,101.677&navigate=yes", shadowOf(host.app).getNextStartedActivity().getDataString());

        // A fix at 3.14, 101.695 is far enough from the destination for the distance to show in
        // km(s) and the time in min(s).
        RideTrip.fix(host, 3.1400, 101.6950);
        AppHost.until("the distance", () -> text(onBoard, R.id.actDDistance).endsWith("km(s)"), 5000);
        assertTrue(text(onBoard, R.id.actDDuration).endsWith("min(s)"));
        AppHost.until("the car", () -> onBoard.carMarker != null, 5000);
        assertEquals(new LatLng(3.1400, 101.6950), onBoard.carMarker.getPosition());
        // the map: the route and its two pins, gestures off
        assertEquals(onBoard.routePoints, onBoard.googleMap.getPolylines().get(0).getPoints());
        assertEquals("Destination", onBoard.googleMap.getMarkers().get(1).getTitle());
        assertFalse(onBoard.googleMap.getUiSettings().isZoomGesturesEnabled());
        // The camera box reaches west as far as the destination's longitude of 101.677.
        assertEquals(101.677, onBoard.googleMap.getLastCameraUpdate().bounds.southwest.longitude, 1e-5);   // fitted to the route
    }

    @Test
    public void huaweiPathShowsTheRideOnTheHuaweiMap() throws Exception {
        System.setProperty("hms.available", "true");
        AppHost host = new AppHost();
        RideDOnBoard onBoard = RideTrip.onBoard(host);
        AppHost.until("the Huawei map", () -> onBoard.huaweiMap != null, 5000);
        HuaweiMap map = onBoard.huaweiMap;
        assertEquals("Origin", map.getMarkers().get(0).getTitle());
        assertEquals("Destination", map.getMarkers().get(1).getTitle());
        assertEquals(onBoard.routePoints.size(), map.getPolylines().get(0).getPoints().size());
        // As on the Google path, the destination forms the south-west corner of the camera box.
        assertEquals(3.1185, map.getCameraBounds().southwest.latitude, 1e-5);
        assertFalse(map.getUiSettings().isRotateGesturesEnabled());
        RideTrip.fix(host, 3.1400, 101.6950);
        AppHost.until("the car", () -> onBoard.huaweiCarMarker != null, 5000);
        // The car is the third Huawei marker, after origin and destination.
        assertEquals(R.drawable.car_icon, map.getMarkers().get(2).getIconResourceId());
        RideTrip.fix(host, 3.1300, 101.6850);
        AppHost.until("the car moved", () -> onBoard.huaweiCarMarker.getPosition().longitude == 101.6850, 5000);
        // A second fix moves the same car marker, and the count staying at three shows that no new
        // marker was added.
        assertEquals(3, map.getMarkers().size());
        onBoard.findViewById(R.id.xtvtDDropBtn).performClick();
        onBoard.paymentDialog.findViewById(R.id.rideDYes).performClick();
        host.follow(RideAMain.class, 10000);
        assertEquals("complete", AppHost.backend.state.rides.get(9101).status);
    }
}
