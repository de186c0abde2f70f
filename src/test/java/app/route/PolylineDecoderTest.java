/*
 * Plain JUnit tests for PolylineDecoder. A known encoded string must give three points matching
 * the asserted values to within 1e-9, and a cut-off string must give an empty list rather than
 * throw.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;

public class PolylineDecoderTest {
    @Test
    public void decodesKnownPolyline() {
        List<LatLng> points = new PolylineDecoder().decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).latitude, 1e-9);
        assertEquals(-120.2, points.get(0).longitude, 1e-9);
        assertEquals(43.252, points.get(2).latitude, 1e-9);
        assertEquals(-126.453, points.get(2).longitude, 1e-9);
    }

    @Test
    public void malformedPolylineGivesEmptyList() {
        // The input ends partway through the encoding, and the whole result is expected to be
        // empty.
        assertTrue(new PolylineDecoder().decodePolyline("_p~iF~ps|U_ulL").isEmpty());
    }
}
