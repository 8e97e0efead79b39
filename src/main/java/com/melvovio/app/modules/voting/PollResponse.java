/*
 * Wraps a poll list response from JSON: a numeric status, a list of PollObject under data and an
 * error string. It carries them across a Parcel in the order status, error, data.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PollResponse implements Parcelable{
	@Expose
	@SerializedName("status")
	private int status;
	@Expose
	@SerializedName("data")
	private List<PollObject> data = new ArrayList<PollObject>();
	@Expose
	@SerializedName("error")
	private String error;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(status);
		dest.writeValue(error);
		dest.writeList(data);
	}

	public static final Parcelable.Creator<PollResponse> CREATOR = new Creator<PollResponse>() {
		public PollResponse createFromParcel(Parcel in) {
			PollResponse instance = new PollResponse();
			// writeValue boxed status as an Integer, and the cast unboxes it back. The class
			// loader of int is null, so readValue falls back to its default loader.
			instance.status = ((Integer) in.readValue((int.class.getClassLoader())));
			instance.error = ((String) in.readValue((String.class.getClassLoader())));
			// readList appends into the empty list made by the field initializer, so data keeps
			// the unparceled order.
			in.readList(instance.data, (PollObject.class.getClassLoader()));
			return instance;
		}

		public PollResponse[] newArray(int size) {
			return (new PollResponse[size]);
		}

	};

}
