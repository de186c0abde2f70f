/*
 * Holds one notification (id, title, body and a numeric date) built from a server JSON object, and
 * lets it pass between screens as a Parcelable. writeToParcel and the Parcel constructor use the
 * same order: int, two strings, then long.
 */
package com.telbeno.drvpartner.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMessage implements Parcelable {

    public int id;

    public String title;

    public String body;

    public long date;

    public static final Parcelable.Creator<NotificationMessage> CREATOR = new Parcelable.Creator()
    {
        public NotificationMessage createFromParcel(Parcel source)
        {
            return new NotificationMessage(source);
        }

        public NotificationMessage[] newArray(int size)
        {
            return new NotificationMessage[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    /**
     * All four keys are required; a missing key or a value of the wrong type throws JSONException.
     */
    public NotificationMessage(JSONObject source) throws JSONException {

        this.id = source.getInt("id");
        this.title = source.getString("title");
        this.body = source.getString("body");
        this.date = source.getLong("date");
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeLong(this.date);
    }

    public NotificationMessage(Parcel in)
    {
        this.id = in.readInt();
        this.title = in.readString();
        this.body = in.readString();
        this.date = in.readLong();
    }
}
