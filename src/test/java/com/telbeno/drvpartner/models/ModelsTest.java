/*
 * Checks how the ride, driver, place and passenger models read JSON and Parcels: defaults for
 * missing or empty fields, the route decoded from an encoded polyline, and fields kept through a
 * Parcel write and a read back through CREATOR. Each Parcel round trip resets the data position to
 * 0 between writing and reading, since reading starts where the last write left off.
 */
package com.telbeno.drvpartner.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    /**
     * lat is given as a string and lng as a number, so Place has to accept both forms.
     */
    static final String PLACE = "{\"id\":\"p1\",\"name\":\"KLCC\",\"lat\":\"3.1579\",\"lng\":101.7116,\"addr\":\"Jalan Ampang\"}";

    @Test
    public void rideFromJsonKeepsDefaultsDecodesRouteAndSurvivesParcel() throws Exception {
        RideInfo ride = new RideInfo(new JSONObject("{\"rideID\":\"R9\",\"ridePrice\":12.5,\"rideNote\":\"\","
                + "\"origin\":" + PLACE + ",\"routePath\":\"_p~iF~ps|U_ulLnnqC\"}"));
        assertEquals("R9", ride.rideId);
        // An empty rideNote comes back as null, and missing distance and ETA default to -1 rather
        // than 0.
        assertNull(ride.rideNote);
        assertEquals(-1, ride.rideDistance);
        assertEquals(-1, ride.rideEta);
        assertEquals(0f, ride.discount, 0);
        assertEquals(2, ride.routePoints.size());
        assertEquals(40.7, ride.routePoints.get(1).latitude, 1e-9);
        // With no payment in the JSON, the ride defaults to a collectable Cash payment.
        assertEquals("Cash", ride.payment.name);
        assertTrue(ride.payment.isCollectable);

        Parcel parcel = Parcel.obtain();
        ride.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RideInfo back = RideInfo.CREATOR.createFromParcel(parcel);
        assertEquals("R9", back.rideId);
        assertEquals(12.5f, back.ridePrice, 0);
        assertEquals(ride.routePoints, back.routePoints);
        assertEquals("Jalan Ampang", back.origin.address);
        assertEquals(101.7116, back.origin.location.longitude, 1e-9);
        assertEquals("Cash", back.payment.name);
    }

    @Test
    public void driverWithoutAPhotoSurvivesParcel() {
        // Reading from a fresh, empty Parcel leaves every field at its default, so photoUrl stays
        // null through the round trip and both writer and reader must handle a null string.
        DriverInfo driver = DriverInfo.CREATOR.createFromParcel(Parcel.obtain());
        driver.driverName = "Aiman";
        Parcel parcel = Parcel.obtain();
        driver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DriverInfo back = DriverInfo.CREATOR.createFromParcel(parcel);
        assertEquals("Aiman", back.driverName);
        assertNull(back.photoUrl);
    }

    @Test
    public void placeAddressIsOptional() throws Exception {
        assertEquals("Jalan Ampang", new Place(new JSONObject(PLACE)).address);
        // An explicit JSON null and a missing addr both give a null address.
        assertNull(new Place(new JSONObject("{\"id\":\"p2\",\"name\":\"X\",\"lat\":1,\"lng\":2,\"addr\":null}")).address);
        assertNull(new Place(new JSONObject("{\"id\":\"p2\",\"name\":\"X\",\"lat\":1,\"lng\":2}")).address);
    }

    @Test
    public void passengerDefaults() throws Exception {
        // From an empty object, the name and contact default to empty strings, while imageUrl and
        // phone stay null.
        PassengerInfo passenger = new PassengerInfo(new JSONObject("{}"));
        assertEquals("", passenger.passengerName);
        assertEquals("", passenger.passengerContact);
        assertNull(passenger.imageUrl);
        assertNull(passenger.phone);
        assertFalse(passenger.isLatest);
    }
}
