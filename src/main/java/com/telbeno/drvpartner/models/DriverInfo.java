/*
 * Carries a driver's id, name, phone, photo URL, rating and position between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order: three strings, the photo URL as a string, then latitude, longitude and rating.
 */
package com.telbeno.drvpartner.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

public class DriverInfo implements Parcelable {

    public String driverId, driverName, driverPhone;

    public URL photoUrl;

    public float rating = 0.0f;

    public float latitude = 0.0f;

    public float longitude = 0.0f;

    /**
     * If the stored photo string is not a valid URL, the constructor throws and this creator
     * prints the trace and returns null, so readers must allow a null DriverInfo.
     */
    public static final Parcelable.Creator<DriverInfo> CREATOR = new Creator() {
        public DriverInfo createFromParcel(Parcel source) {
            DriverInfo driverInfo = null;

            try {
                driverInfo = new DriverInfo(source);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

            return driverInfo;
        }

        public DriverInfo[] newArray(int size) {
            return new DriverInfo[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(this.driverId);
        dest.writeString(this.driverName);
        dest.writeString(this.driverPhone);
        // A null URL is written as a null string, and the constructor turns it back into a null
        // URL instead of parsing it.
        dest.writeString(this.photoUrl == null ? null : this.photoUrl.toString());
        dest.writeFloat(this.latitude);
        dest.writeFloat(this.longitude);
        dest.writeFloat(this.rating);
    }

    public DriverInfo(Parcel source) throws MalformedURLException
    {
        this.driverId = source.readString();
        this.driverName = source.readString();
        this.driverPhone = source.readString();
        String photo = source.readString();
        // A non-null but malformed string throws MalformedURLException here, which the CREATOR
        // catches.
        this.photoUrl = photo == null ? null : new URL(photo);
        this.latitude = source.readFloat();
        this.longitude = source.readFloat();
        this.rating = source.readFloat();
    }
}
