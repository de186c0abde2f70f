/*
 * Models one ride offer or trip parsed from a server JSON object: ids, times, service, note,
 * status, distances, price, origin and destination places, a decoded route polyline and payment.
 * The JSON constructor swallows any failure, so a bad field leaves that field and all later ones
 * at their defaults. The Parcel pair carries a subset of the fields in a fixed order, nesting
 * Place and PaymentInfo as Parcelables and the route as a list of LatLng.
 */
package com.telbeno.drvpartner.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import app.route.PolylineDecoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class RideInfo implements Parcelable {

    public String rideId, pickTime, serviceName, rideNote, rideStatus, colorTag;

    public Date pickUpTime;

    public int rideDistance;

    public float pickUpDistance, ridePrice, discount;

    public Place origin, destination;

    /**
     * Starts as an empty list so that it stays non-null if JSON parsing fails before the route is
     * decoded.
     */
    public List<LatLng> routePoints = new ArrayList<>();

    public PaymentInfo payment;

    public int rideRadius;

    public int rideEta;

    public static final Parcelable.Creator<RideInfo> CREATOR = new Parcelable.Creator() {
        public RideInfo createFromParcel(Parcel source) {
            return new RideInfo(source);
        }

        public RideInfo[] newArray(int size) {
            return new RideInfo[size];
        }
    };

    /**
     * Each key except rideID and routePath is optional. A missing rideID throws at once and leaves
     * every field at its default, while a missing routePath leaves routePoints empty and payment
     * and colorTag null.
     */
    public RideInfo(JSONObject source) {
        try {
            this.rideId = source.getString("rideID");
            this.pickTime = source.has("pickTime") ? source.getString("pickTime") : null;
            // The server time is in seconds and Date wants milliseconds, so 90 becomes 90000.
            this.pickUpTime = source.has("pickUpTime") ? new Date(source.getLong("pickUpTime") * 1000) : null;
            this.serviceName = source.has("svcName") ? source.getString("svcName") : null;
            // An empty note becomes null, so callers can test for null alone.
            this.rideNote = source.has("rideNote") && !TextUtils.isEmpty(source.getString("rideNote")) ? source.getString("rideNote") : null;
            this.rideStatus = source.has("rideStatus") ? source.getString("rideStatus") : null;
            // -1 marks an unknown distance, ETA or radius, which tells it apart from a real 0;
            // price and discount default to 0 instead.
            this.rideDistance = source.has("rideDistance") ? source.getInt("rideDistance") : -1;
            this.pickUpDistance = source.has("pickUpDistance") ? (float) source.getDouble("pickUpDistance") : -1;
            this.ridePrice = source.has("ridePrice") ? (float) source.getDouble("ridePrice") : 0;
            this.discount = source.has("rDiscount") ? (float) source.getDouble("rDiscount") : 0;
            this.origin = source.has("origin") ? new Place(source.getJSONObject("origin")) : null;
            this.destination = source.has("dest") ? new Place(source.getJSONObject("dest")) : null;
            this.rideEta = source.has("rideETA") ? source.getInt("rideETA") : -1;
            this.rideRadius = source.has("rideRadius") ? source.getInt("rideRadius") : -1;

            // Collapse doubled backslashes before decoding the route
            PolylineDecoder decoder = new PolylineDecoder();
            // In Java source "\\\\" is two backslash characters, so each doubled backslash in the
            // path becomes a single one before decoding.
            this.routePoints = decoder.decodePolyline(
                    source.getString("routePath")
                            .replace("\\\\", "\\")
            );

            this.payment = source.has("paymentInfo") ? new PaymentInfo(source.getJSONObject("paymentInfo")) : new PaymentInfo(0, "Cash", true);
            this.colorTag = source.has("colorTag") && !source.isNull("colorTag") ? source.getString("colorTag") : null;
        } catch (Exception e) {
            // The exception is only logged, so the caller always gets an object, possibly half
            // filled.
            Log.d("rideInfo>", "Cast Failure : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Values above 1000 are shown in km, so 1500 gives "1.50 km", while exactly 1000 stays
     * "1000.00 m" and -1 gives "-1.00 m". The decimal mark follows the default locale.
     */
    public String formatPickUpDistance() {
        float value = this.pickUpDistance;
        String unit = "m";
        if (value > 1000) {
            value /= 1000;
            unit = "km";
        }

        return (String.format("%.2f %s", value, unit));
    }

    public String toString() {
        return "rideInfo{" +
                "rideID='" + this.rideId + '\'' +
                ", pickTime='" + this.pickTime + '\'' +
                ", svcName='" + this.serviceName + '\'' +
                ", rideNote='" + this.rideNote + '\'' +
                ", mOrigin=" + this.origin +
                ", mDest=" + this.destination +
                ", rPrice=" + this.ridePrice +
                ", rideDistance=" + this.rideDistance +
                ", pickUpDistance=" + this.pickUpDistance +
                '}';
    }

    /**
     * pickUpTime and colorTag are not written, so after a parcel round trip they are null. The
     * order here must match the Parcel constructor field for field.
     */
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(this.rideId);
        dest.writeString(this.pickTime);
        dest.writeString(this.serviceName);
        dest.writeString(this.rideNote);
        dest.writeString(this.rideStatus);
        dest.writeInt(this.rideDistance);
        dest.writeFloat(this.pickUpDistance);
        dest.writeFloat(this.ridePrice);
        dest.writeFloat(this.discount);
        dest.writeInt(this.rideRadius);
        dest.writeInt(this.rideEta);
        // Each LatLng in the list is written as a Parcelable, so reading uses LatLng's class
        // loader to rebuild them.
        dest.writeList(this.routePoints);
        dest.writeParcelable(this.origin, flag);
        dest.writeParcelable(this.destination, flag);
        dest.writeParcelable(this.payment, flag);
    }

    public RideInfo(Parcel source) {
        this.rideId = source.readString();
        this.pickTime = source.readString();
        this.serviceName = source.readString();
        this.rideNote = source.readString();
        this.rideStatus = source.readString();
        this.rideDistance = source.readInt();
        this.pickUpDistance = source.readFloat();
        this.ridePrice = source.readFloat();
        this.discount = source.readFloat();
        this.rideRadius = source.readInt();
        this.rideEta = source.readInt();
        this.routePoints = source.readArrayList(LatLng.class.getClassLoader() );
        this.origin = source.readParcelable(Place.class.getClassLoader());
        this.destination = source.readParcelable(Place.class.getClassLoader());
        this.payment = source.readParcelable(PaymentInfo.class.getClassLoader());
    }
}
