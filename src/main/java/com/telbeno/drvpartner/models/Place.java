/*
 * Represents a named place with coordinates and an optional address. It is parsed from server
 * JSON, passed as a Parcelable, and can be handed to the Huawei map SDK through
 * CoordinateConverter. The stored location is a Google Maps LatLng, and toHuaweiLatLng derives the
 * other form on each call.
 */
package com.telbeno.drvpartner.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import app.dispatch.mqtt.CoordinateConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Parcelable {

    public String placeId;

    public String placeName;

    public String address;

    public LatLng location;

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator() {
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * id, name, lat and lng are required. The coordinates are read as strings and parsed, so "1.5"
     * works, and a non-numeric value throws NumberFormatException, which is not a JSONException.
     */
    public Place(JSONObject source) throws JSONException {
        this.placeId = source.getString("id");
        this.placeName = source.getString("name");

        double lat = Double.parseDouble(source.getString("lat"));
        double lng = Double.parseDouble(source.getString("lng"));
        this.location = new LatLng(lat, lng);

        // The address is null both when the key is absent and when it holds JSON null, so null
        // never becomes the text "null".
        this.address = source.has("addr") && !source.isNull("addr") ? source.getString("addr") : null;
    }

    /**
     * Builds a new Huawei LatLng from the stored location on every call; nothing is cached.
     */
    public com.huawei.hms.maps.model.LatLng toHuaweiLatLng()
    {
       return CoordinateConverter.toHuaweiLatLng(this.location);
    }

    @Override
    public String toString() {
        return "Place{" +
                "placeID='" + this.placeId + '\'' +
                ", placeName='" + this.placeName + '\'' +
                ", placeLoc=" + this.location +
                '}';
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.placeId);
        dest.writeString(this.placeName);
        dest.writeString(this.address);
        // LatLng is itself Parcelable, so it is nested here and read back with its own class
        // loader in the Parcel constructor.
        dest.writeParcelable(this.location, flags);
    }

    public Place(Parcel source)
    {
        this.placeId = source.readString();
        this.placeName = source.readString();
        this.address = source.readString();
        this.location = source.readParcelable(LatLng.class.getClassLoader());
    }
}
