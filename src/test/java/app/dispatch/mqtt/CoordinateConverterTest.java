/*
 * Robolectric tests for CoordinateConverter. The list conversion must keep element order and
 * values. isHmsOnlyAvailable must be true when the hms.available system property is set while GMS
 * reports unavailable, and false for a null context.
 */
package app.dispatch.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoordinateConverterTest {
    @After
    public void clearHms() {
        // The property is JVM-wide, so it is cleared after each test to keep it from leaking into
        // the others.
        System.clearProperty("hms.available");
    }

    @Test
    public void convertsListInOrder() {
        List<com.huawei.hms.maps.model.LatLng> list = CoordinateConverter.toHuaweiLatLngList(Arrays.asList(
                new com.google.android.gms.maps.model.LatLng(3.1, 101.6), new com.google.android.gms.maps.model.LatLng(2.9, 101.7)));
        assertEquals(Arrays.asList(new com.huawei.hms.maps.model.LatLng(3.1, 101.6), new com.huawei.hms.maps.model.LatLng(2.9, 101.7)), list);
    }

    @Test
    public void hmsOnlyWhenHmsAnswersAndGmsDoesNot() {
        Context context = RuntimeEnvironment.getApplication();
        // Under Robolectric, GMS is expected to be absent, so the HMS property alone decides the
        // answer.
        assertFalse(CoordinateConverter.isGmsAvailable(context));
        assertFalse(CoordinateConverter.isHmsOnlyAvailable(context));
        System.setProperty("hms.available", "true");
        assertTrue(CoordinateConverter.isHmsOnlyAvailable(context));
        assertFalse(CoordinateConverter.isHmsOnlyAvailable(null));
    }
}
