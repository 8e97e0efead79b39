/*
 * A poll answer filled by Gson from the keys named on its fields and passed between components as
 * a Parcelable. Its id, name and sortOrder are written and read back in that order.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One answer of a poll question; the Gson names map straight to the JSON keys.
 */
public class Option implements Parcelable {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    /**
     * Has no getter here; it only travels through the parcel.
     */
    @SerializedName("sortorder")
    private String sortOrder;

    public Option() {
    }

    /**
     * The read order must stay the same as writeToParcel's, or the fields swap values.
     */
    protected Option(Parcel in) {
        id = in.readString();
        name = in.readString();
        sortOrder = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(sortOrder);
    }

    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };
}
