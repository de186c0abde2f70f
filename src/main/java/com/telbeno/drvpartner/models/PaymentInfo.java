/*
 * Names a payment method and whether its amount is collected. It is built from a JSON object, from
 * explicit values, or from a Parcel. The Parcel form is an int, a string, and the flag stored as
 * one byte.
 */
package com.telbeno.drvpartner.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInfo implements Parcelable {

    public int id;

    public String name;

    public boolean isCollectable;

    public static final Parcelable.Creator<PaymentInfo> CREATOR = new Creator<PaymentInfo>() {

        @Override
        public PaymentInfo createFromParcel(Parcel parcel)
        {
            return new PaymentInfo(parcel);
        }

        @Override
        public PaymentInfo[] newArray(int size)
        {
            return new PaymentInfo[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    /**
     * RideInfo uses this constructor for its default payment of id 0, "Cash", collectable, when a
     * ride has no paymentInfo.
     */
    public PaymentInfo(int id, String name, boolean isCollectable)
    {
        this.id = id;
        this.name = name;
        this.isCollectable = isCollectable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        // Parcel has no boolean writer here, so the flag travels as 1 or 0 and is read back as
        // true for any non-zero byte.
        dest.writeByte((byte) (this.isCollectable ? 1 : 0));
    }

    /**
     * The keys id, name and isCollectable are all required; any missing one throws JSONException.
     */
    public PaymentInfo(JSONObject object) throws JSONException
    {
        this.id = object.getInt("id");
        this.name = object.getString("name");
        this.isCollectable = object.getBoolean("isCollectable");
    }

    public PaymentInfo(Parcel in)
    {
        this.id = in.readInt();
        this.name = in.readString();
        this.isCollectable = in.readByte() != 0;
    }
}
