/*
 * Describes a passenger, built from a server JSON object or rebuilt from a Parcel. The JSON
 * constructor fills defaults for missing keys. The Parcel pair writes and reads id, name, contact,
 * phone, the latest flag as one byte and the image URL as a string, in that order.
 */
package com.telbeno.drvpartner.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerInfo implements Parcelable {

    /**
     * A malformed image URL in the parcel makes the constructor throw; the creator prints it and
     * returns null rather than a partial object.
     */
    public static final Creator<PassengerInfo> CREATOR = new Creator(){
        @Override
        public PassengerInfo createFromParcel(Parcel source){
            PassengerInfo result = null;
           try {
               result = new PassengerInfo(source);
           }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public PassengerInfo[] newArray(int size) {
            return new PassengerInfo[size];
        }
    };

    public String passengerId;

    public String passengerName;

    public String passengerContact;

    public String phone;

    public Boolean isLatest;

    public URL imageUrl;


    /**
     * Every key is optional. A missing id, name or contact becomes an empty string, a missing
     * phone or image becomes null, and a missing vLatest becomes false, so isLatest is never null
     * after this constructor.
     */
    public PassengerInfo(JSONObject source) throws JSONException, MalformedURLException {

        this.passengerId = source.has("passengerID")? source.getString("passengerID") : "";
        this.passengerName = source.has("passengerName")? source.getString("passengerName") : "";
        this.passengerContact = source.has("passengerCtcNo")? source.getString("passengerCtcNo") : "";
        // A present but unparsable imageURL throws MalformedURLException out of the constructor
        // instead of falling back to null.
        this.imageUrl = source.has("imageURL")? new URL(source.getString("imageURL")) : null;
        this.phone = source.has("vPhone") ? source.getString("vPhone") : null;
        this.isLatest = source.has("vLatest") ? source.getBoolean("vLatest") : false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag){

        dest.writeString(this.passengerId);
        dest.writeString(this.passengerName);
        dest.writeString(this.passengerContact);
        dest.writeString(this.phone);
        // The Boolean is unboxed here; both constructors always give it a value, and the Parcel
        // constructor reads any non-zero byte as true.
        dest.writeByte((byte) (this.isLatest? 1 : 0));
        // A missing image URL is written as null so that it reads back as null
        dest.writeString(this.imageUrl != null ? String.valueOf(this.imageUrl) : null);
    }

    public PassengerInfo(Parcel source) throws MalformedURLException
    {
        this.passengerId = source.readString();
        this.passengerName = source.readString();
        this.passengerContact = source.readString();
        this.phone = source.readString();
        this.isLatest = source.readByte() != 0;
        String imageUrl = source.readString();
        this.imageUrl = imageUrl != null ? new URL(imageUrl) : null;
    }
}
