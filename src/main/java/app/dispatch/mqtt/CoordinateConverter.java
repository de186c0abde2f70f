package app.dispatch.mqtt;

import android.content.Context;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts location information (latitude, longitude) from the Google Maps API to the Huawei Map API
 * and checks which mobile services are available on the device.
 */
public class CoordinateConverter {

    /**
     * This method takes the Google location instance representing latitude and longitude and
     * convert it to a Huawei LatLng object.
     * @param latLng Google Location Instance
     * @return Huawei LatLng Instance
     */
    public static LatLng toHuaweiLatLng(com.google.android.gms.maps.model.LatLng latLng) {
        LatLng huaweiLatLng;
        // Only latitude and longitude are copied; latLng must be non-null.
        huaweiLatLng = new LatLng(latLng.latitude, latLng.longitude);
        return huaweiLatLng;
    }

    /**
     * This method takes the a list of Google location instances representing latitude and longitude and
     * convert it to a list of Huawei LatLng objects.
     * @param gmsLatLngs GMS LatLng Instances
     * @return Huawei LatLng Instances
     */
    public static List<LatLng> toHuaweiLatLngList(List<com.google.android.gms.maps.model.LatLng> gmsLatLngs) {
        // The result keeps the input order and size, so an empty input gives an empty list.
        List<LatLng> ret = new ArrayList<LatLng>();
        for (int i = 0; i < gmsLatLngs.size(); i++) {
            com.google.android.gms.maps.model.LatLng gmsLatLng = gmsLatLngs.get(i);
            ret.add(new LatLng(gmsLatLng.latitude, gmsLatLng.longitude));
        }
        return ret;
    }

    /**
     * This method checks whether the device has GMS capability installed.
     * @param context Application Context
     * @return if device is GMS capable return true, else false
     */
    public static boolean isGmsAvailable(Context context) {
        // A null context reports GMS as not available instead of throwing.
        if (context == null) {
            return false;
        } else {
            int result = (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context));
            return result == com.google.android.gms.common.ConnectionResult.SUCCESS;
        }
    }

    /**
     * This method checks whether the device has only HMS capabilities.
     * @param context Application Context
     * @return if device is only HMS capable return true, else false
     */
    public static boolean isHmsOnlyAvailable(Context context) {
        boolean isHmsAvailable = false ;
        if (context != null){
            int result = (HuaweiApiAvailability.getInstance()).isHuaweiMobileServicesAvailable(context);
            isHmsAvailable = result == ConnectionResult.SUCCESS;
        }
        // True only when HMS reports 0 and the GMS check fails, so a null context always gives
        // false.
        return !(isGmsAvailable(context)) && (isHmsAvailable);
    }
}
